/*
 * Binds SettingItem rows to the holder_setting layout and acts on taps by item type. Type 0 shows
 * the storage download location, and tapping it opens a dialog repeating that text. Type 1 opens a
 * privacy policy page in SimpleWebViewActivity. Click listeners are attached again on each bind,
 * and they reach showDialog and the Context through the adapter they hold.
 */
package net.veldedor.videodownloaderapp.setting

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.holder_setting.view.*
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.godap.lib.storage.StorageManager
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.setting.SettingItem

class SettingAdapter(private val context: Context): EasyRecyclerAdapter<Any>(null) {

    override fun onBindData(holder: EasyViewHolder<*>, data: Any, position: Int) {
        // Every item is taken to be a SettingItem, so any other data type makes this cast throw
        // ClassCastException.
        val item = data as SettingItem
        holder.run {
            itemView.tv_title.setText(item.itemTitle)
            // Zero means the item has no content string resource, and the text view is then left
            // as it is.
            if (item.itemContent != 0) {
                itemView.tv_content.setText(item.itemContent)
            }
            // For type 0 this replaces any resource text just set with the current download
            // location.
            if (item.itemType == 0) {
                itemView.tv_content.text = StorageManager.getInstance().getDownloadLocation()
            }
            itemView.setOnClickListener(ItemClickListener(this@SettingAdapter, item, this))
        }
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_setting, parent, false)
    }

    private class ItemClickListener(
        val adapter: SettingAdapter, val item: SettingItem,
        val holder: EasyViewHolder<*>
    ): View.OnClickListener{
        override fun onClick(v: View?) {
            when(item.itemType) {
                0 -> {
                    holder.run {
                        // The dialog reads the text back from the row, so it matches what the row
                        // displays.
                        val content = itemView.tv_content.text.toString()
                        adapter.showDialog(content)
                    }
                }
                1 -> {
                    SimpleWebViewActivity.start(adapter.context,
                        "https://docs.example/Guide/PrivacyPolicy",
                        adapter.context.getString(R.string.title_privacy_policy))
                }
            }
        }
    }

    private fun showDialog(message: String) {
        AlertDialog.Builder(context, R.style.AlertDialogButtonAppearance)
            .setTitle(context.getString(R.string.setting_download_location))
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.ok), DialogDismissListener)
            .create()
            .show()

    }

    private object DialogDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }
}
