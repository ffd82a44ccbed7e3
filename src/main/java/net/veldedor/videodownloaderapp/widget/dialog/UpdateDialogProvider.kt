/*
 * Lets the dialog read properties while implementers write only the functions.
 */
package net.veldedor.videodownloaderapp.widget.dialog

/**
 * What the update dialog shows, from the server's version info. The properties are the dialog's
 * names for the same values: its button runs the router task [buttonTask], and it can be closed
 * while [isVisible] (the update is not forced or the server asks to show the close button).
 */
interface UpdateDialogProvider {
    fun subTitle(): String
    fun isVisible(): Boolean
    fun icon(): String
    fun title(): String
    fun content(): String
    fun buttonText(): String
    fun buttonTask(): String

    /**
     * Each property forwards to its function on every read, so nothing is stored. logoUrl comes
     * from icon, actionText from buttonText and cancelable from isVisible.
     */
    val subTitle: String get() = subTitle()
    val title: String get() = title()
    val content: String get() = content()
    val actionText: String get() = buttonText()
    val logoUrl: String get() = icon()
    val downloadUrl: String get() = buttonTask()
    val cancelable: Boolean get() = isVisible()
}
