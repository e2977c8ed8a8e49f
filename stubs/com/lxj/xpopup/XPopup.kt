// Stand-in for XPopup (com.lxj.xpopup), served by no registry here: confirm and loading popups on Android dialogs
package com.lxj.xpopup

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar
import com.lxj.xpopup.core.BasePopupView

class XPopup {
    class Builder(private val context: Context) {

        fun asConfirm(title: CharSequence?, content: CharSequence?, listener: (() -> Unit)?) = BasePopupView {
            AlertDialog.Builder(context).setTitle(title).setMessage(content)
                .setPositiveButton("确定") { _, _ -> listener?.invoke() }
                .setNegativeButton("取消", null)
                .create()
        }

        fun asLoading() = BasePopupView {
            AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).create()
        }
    }
}
