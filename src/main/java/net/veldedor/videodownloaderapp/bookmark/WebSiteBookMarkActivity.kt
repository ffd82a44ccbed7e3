/*
 * Hosts WebSiteBookMarkFragment in vgContainer, adding it only on first creation so recreation
 * does not stack a second copy, and offers start to open the screen from any Context.
 */
package net.veldedor.videodownloaderapp.bookmark

import android.content.Intent
import android.content.Context
import android.os.Bundle
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity

class WebSiteBookMarkActivity : BaseActivity() {

    /**
     * Set only on first creation; after recreation it stays null because the restored fragment is
     * not looked up.
     */
    private var fragment: WebSiteBookMarkFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        // After recreation the fragment manager restores the fragment added below.
        if (savedInstanceState != null) return

        fragment = WebSiteBookMarkFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.vgContainer, fragment!!, "TAG_BOOK_MARK")
            .commitAllowingStateLoss()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WebSiteBookMarkActivity::class.java))
        }
    }
}
