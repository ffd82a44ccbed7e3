/*
 * Shows the settings screen as a vertical list of two SettingItem rows, built from 0 and 1, which
 * SettingAdapter binds and handles taps for. onCreate creates the adapter inside the RecyclerView
 * setup and stores it in the field before any items are added, so addAll has to come after that
 * block or the adapter?. call does nothing. The back arrow just finishes the activity, and start
 * launches the screen from any Context.
 */
package net.veldedor.videodownloaderapp.setting

import android.content.Intent
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_language.*
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.model.setting.SettingItem

class SettingActivity : BaseActivity() {

    private var adapter: SettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        tv_title.setText(R.string.title_setting)
        MyApplication.get()
        btn_title_menu.visibility = View.GONE
        iv_back.setOnClickListener(BackClickListener(this))

        rv_language.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = SettingAdapter(context).apply {
                // Inside run, a bare adapter means the RecyclerView's own property, so the
                // qualified this is needed to fill the activity's field as well.
                this@SettingActivity.adapter = this
            }
        }

        val settingItems = arrayOf(SettingItem(0), SettingItem(1))
        adapter?.addAll(settingItems.asList())
    }

    private class BackClickListener(val activity: SettingActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}
