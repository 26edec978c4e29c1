/*
 * Rows in the dialog need a settable checked flag and a title.
 */
package com.brilenix.funbottomselectdialog

interface ISelection {
    var isItemChecked: Boolean
    fun getItemTitle(): String
}
