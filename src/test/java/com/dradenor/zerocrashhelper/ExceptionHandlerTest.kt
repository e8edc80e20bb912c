/*
 * Robolectric tests for ExceptionHandler installed as the default uncaught-exception handler. Each
 * test crashes a fresh thread through crash() and then checks one or more of: the Crashlytics log
 * entry, the alert dialog that appears on the main looper, and the exit status. The thread's name
 * matters here, because a thread named "main" is expected to get the closing message or an exit,
 * while "worker" is not.
 */
package com.dradenor.zerocrashhelper

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import java.security.Permission
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExceptionHandlerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Runs before() and then throws on a new thread with the given name. The 10 s join cap stops a
     * stuck looper from hanging the test, and the thread is returned so callers can check isAlive.
     */
    private fun crash(name: String, before: () -> Unit = {}) =
        Thread({ before(); throw IllegalStateException("boom") }, name).apply { start(); join(10000) }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun callerTitleAndMessageAreCopiedAtBuild() {
        val builder = ExceptionHandler.Builder(activity).setTitle("Oops").setMessage("Sorry")
        Thread.setDefaultUncaughtExceptionHandler(builder.build())
        // Changing the builder after build() must not affect the dialog, which shows that the
        // title and message are copied at build time.
        builder.setTitle("Later").setMessage("Later")
        crash("worker")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Oops", shadowOf(latestDialog()).title)
        assertEquals("Sorry", shadowOf(latestDialog()).message)
    }

    @Test
    fun backgroundCrashIsRecordedThenPostedToMainLooper() {
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.Builder(activity).build())
        crash("worker")
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").size)
        // The dialog is posted to the main looper, so it only exists after the looper is idled.
        assertNull(latestDialog())
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()!!
        assertEquals("ZEROCRASH", shadowOf(dialog).title)
        assertEquals("System crashed due to an error. We have informed the author of the app" +
            "\nError:\njava.lang.IllegalStateException: boom", shadowOf(dialog).message)
        // Clicking the positive button is expected to dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun mainThreadCrashShowsDialogInPlaceWhileLooperRuns() {
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.Builder(activity).build())
        var shown = false
        var message: CharSequence? = null
        // The crashing thread prepares its own looper, so the handler can show the dialog in
        // place; the posted check then quits the looper so that join() returns.
        crash("main") {
            Looper.prepare()
            Handler(Looper.myLooper()!!).post {
                shown = latestDialog()!!.isShowing
                message = shadowOf(latestDialog()).message
                Looper.myLooper()!!.quit()
            }
        }
        assertTrue(shown)
        assertEquals("System crashed due to an error. So the app will be closed. We have informed the " +
            "author of the app\nError:\njava.lang.IllegalStateException: boom", message)
    }

    @Test
    fun dialogFailureIsLoggedThenMainThreadEndsProcess() {
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.Builder(activity).build())
        var status: Int? = null
        // Exit is turned into a SecurityException, which records the status and keeps the JVM
        // alive; the empty checkPermission allows the later setSecurityManager(null).
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) { status = code; throw SecurityException() }
        })
        // A "main" thread with no looper cannot build the dialog.
        try { assertFalse(crash("main").isAlive) } finally { System.setSecurityManager(null) }
        assertEquals(1, ShadowLog.getLogsForTag(TAG).size)
        assertEquals(1, status)
    }
}
