/*
 * Edits a bookmark handed over through a static companion field instead of the intent. onCreate
 * reads it, fills a name field and a URL field from it, and Save checks the URL, builds a copy
 * with the new values and swaps the stored row on the IO dispatcher. The field is cleared after
 * the write returns. A missing bookmark closes the screen at once.
 */
package net.veldedor.videodownloaderapp.bookmark.edit

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository
import net.veldedor.videodownloaderapp.util.UrlFilter

/** Edits the name and URL of the bookmark handed over in [bookmark]; Save stores it and closes. */
class WebSiteBookMarkEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once into a local, so later changes to the shared field do not affect this screen.
        val original = bookmark
        if (original == null) {
            finish()
            return
        }
        val nameInput = EditText(this).apply { setText(original.name) }
        val urlInput = EditText(this).apply { setText(original.url) }
        val save = Button(this).apply {
            setText(R.string.confirm)
            setOnClickListener {
                val url = urlInput.text.toString().trim()
                // An invalid URL shows the parse-error toast and leaves the screen open for
                // another try.
                if (!UrlFilter.isValidUrl(url)) {
                    ToastUtils.showToast(this@WebSiteBookMarkEditActivity, getString(R.string.home_tiktok_link_parse_url_error))
                    return@setOnClickListener
                }
                // copy keeps uid and picUrl from the original and takes the trimmed url and name.
                val edited = original.copy(url = url, name = nameInput.text.toString().trim())
                // The coroutine belongs to the screen's scope and stops with it.
                launch {
                    withContext(Dispatchers.IO) {
                        // The URL is part of the bookmark's key, so the old row goes first.
                        WebBrowserRepository.getInstance().deleteBookMark(original)
                        // Rows are keyed by uid and url. With the url unchanged, the delete and
                        // insert rewrite the same key with the new name.
                        WebBrowserRepository.getInstance().saveBookMark(edited)
                    }
                    // Cleared on the main thread after the IO block returns, so the next caller
                    // does not meet this bookmark.
                    bookmark = null
                    finish()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameInput)
            addView(urlInput)
            addView(save)
        })
    }

    /**
     * A companion field lives as long as the process, not as long as the screen.
     */
    companion object {
        /** The bookmark to edit, set by the caller before it starts this screen. */
        var bookmark: BookMark? = null
    }
}
