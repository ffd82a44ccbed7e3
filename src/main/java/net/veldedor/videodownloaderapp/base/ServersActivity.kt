/*
 * The editor starts from the stored host or DEFAULT_HOST. Save trims the text, makes sure it ends
 * with a slash, stores it under KEY_HOST and closes the screen. The check page reads the same key
 * and default.
 */
package net.veldedor.videodownloaderapp.base

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import me.dt.libbase.mmkv.MmkvManager
import net.shared.util.ToastUtils

/**
 * The server switch (router page base/HostActivity): shows the API host in KEY_HOST and saves an
 * edited one; the app uses it from its next start.
 */
class ServersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hostInput = EditText(this).apply {
            setText(MmkvManager.getInstance().getString(KEY_HOST, DEFAULT_HOST))
        }
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener {
                // The text is trimmed first; an empty field is stored as "/".
                val host = hostInput.text.toString().trim()
                // Retrofit needs a base URL that ends with "/".
                MmkvManager.getInstance().put(KEY_HOST, if (host.endsWith("/")) host else "$host/")
                ToastUtils.showToast(this@ServersActivity, "Saved; restart the app to use it")
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(hostInput)
            addView(save)
        })
    }

    companion object {
        const val KEY_HOST = "KEY_HOST"
        /**
         * Shared with the check page as its fallback value.
         */
        const val DEFAULT_HOST = "https://cdn.example/vu/"
    }
}
