/*
 * Supplies group labels by adapter position for LabelDecoration.
 */
package net.veldedor.videodownloaderapp.widget.decoration.label

/** The date label of the row at a position; rows with the same label form one group. */
interface DateLabelProvider {
    fun getDateLabel(position: Int): String
}
