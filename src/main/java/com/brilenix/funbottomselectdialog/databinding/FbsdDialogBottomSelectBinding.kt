package com.brilenix.funbottomselectdialog.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilenix.funbottomselectdialog.R

/**
 * View binding of fbsd_dialog_bottom_select.xml, written by hand in place of the one that the
 * Android Gradle plugin generates, with just the members that FunBottomSelectDialog reads.
 */
class FbsdDialogBottomSelectBinding private constructor(
    val root: View,
    val tvTitle: TextView,
    val ivClose: ImageView,
    val rvList: RecyclerView
) {

    companion object {
        fun inflate(inflater: LayoutInflater): FbsdDialogBottomSelectBinding {
            val root = inflater.inflate(R.layout.fbsd_dialog_bottom_select, null, false)
            return FbsdDialogBottomSelectBinding(
                root,
                root.findViewById(R.id.tvTitle),
                root.findViewById(R.id.ivClose),
                root.findViewById(R.id.rvList)
            )
        }
    }
}
