// Stand-in for XPopup's BasePopupView, served by no registry here: a popup on an Android dialog
package com.lxj.xpopup.core

import android.app.Dialog

open class BasePopupView(private val makeDialog: () -> Dialog) {
    private var dialog: Dialog? = null

    fun show() = (dialog ?: makeDialog().also { dialog = it }).show()

    fun dismiss() = dialog?.dismiss()
}
