package com.dradenor.zerocrashhelper

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.system.exitProcess

const val TAG = "ZEROCRASH"
class ExceptionHandler private constructor(builder: Builder) : Thread.UncaughtExceptionHandler {
    private val mContext: Context
    private val mTitle: String?
    private val mMsg: String?
    init{
        mContext = builder.context
        mTitle = builder.title
        mMsg = builder.message
    }
    class Builder(val context: Context) {
        private var mTitle: String? = null
        private var mMsg: String? = null

        val title:String?
            get() = mTitle

        fun setTitle(title:String) = apply {
            this.mTitle = title
        }

        val message: String?
            get() = mMsg

        fun setMessage(msg:String) = apply {
            this.mMsg = msg
        }
        /**
         * The title and message are copied at build time, so later setter calls do not affect this
         * handler.
         */
        fun build() = ExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val handler = Handler(Looper.getMainLooper())
            val threadName = Thread.currentThread().name
            val crashlytics = FirebaseCrashlytics.getInstance()
            // The exception is recorded before any dialog work, so a failed dialog still leaves a
            // report.
            crashlytics.recordException(e)
            // The thread that ran this callback decides the path. For a background thread, the
            // dialog is posted to the main looper and the process keeps running. For the main
            // thread, the dialog is shown in place and the process ends when OK is tapped.
            if (threadName != "main"){
                handler.post(
                    {
                        var title = "ZEROCRASH"
                        if (mTitle != null) {
                            title = mTitle
                        }
                        var msg = "System crashed due to an error. "
                        msg += "We have informed the author of the app"
                        msg += "\nError:\n$e"
                        if (mMsg != null) {
                            // A custom message replaces the whole default text, including the
                            // error.
                            msg = mMsg
                        }
                        AlertDialog.Builder(mContext)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("OK") { _, _ -> }
                            .show()
                    })
            }else{
                var title = "ZEROCRASH"
                if (mTitle != null) {
                    title = mTitle
                }
                var msg = "System crashed due to an error. So the app will be closed. "
                msg += "We have informed the author of the app"
                msg += "\nError:\n$e"
                if (mMsg != null) {
                    msg = mMsg
                }
                AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK") { _, _ -> exitProcess(0) }
                    .show()
                // Keep the crashed main thread processing messages so the dialog can be shown
                Looper.loop()
            }
        } catch (ex: Exception) {
            // Failures are logged; on the main thread the process then ends.
            Log.e(TAG, ex.toString())
            if (Thread.currentThread().name == "main") exitProcess(1)
        }
    }
}
