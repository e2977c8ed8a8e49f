// Stand-in for XPopup's BasePopupView, served by no registry here: shown and dismissed from any thread
package com.lxj.xpopup.core

import android.app.Dialog
import android.os.Handler
import android.os.Looper

open class BasePopupView(private val makeDialog: () -> Dialog) {
    private var dialog: Dialog? = null

    fun show() = onMainThread { (dialog ?: makeDialog().also { dialog = it }).show() }

    fun dismiss() = onMainThread { dialog?.dismiss() }

    private fun onMainThread(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) work() else Handler(Looper.getMainLooper()).post(work)
    }
}
