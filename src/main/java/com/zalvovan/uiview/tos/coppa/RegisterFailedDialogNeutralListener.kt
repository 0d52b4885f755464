package com.zalvovan.uiview.tos.coppa

import android.content.DialogInterface

internal object RegisterFailedDialogNeutralListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
