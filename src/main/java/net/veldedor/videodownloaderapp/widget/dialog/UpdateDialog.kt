/*
 * Presents an app update prompt whose texts, logo and dismissability come from an
 * UpdateDialogProvider set before the view is built. The close and action clicks share one handler
 * that logs a tracking event, then either notifies cancellation or starts the download URL through
 * the router. The cancelable flag decides whether the close icon shows, whether outside touches
 * and back dismiss, and whether the action button closes the dialog. With no provider, each of
 * these defaults to allowing dismissal.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import me.dt.imageloader.ImageLoader
import me.vd.android.lib_router.Router
import me.vd.lib.log.api.IDataTracker
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.ServiceLocator

public class UpdateDialog : BaseFragmentDialog() {

    public var updateInfo : UpdateDialogProvider? = null
    public var listener: UpdateActionListener? = null



    private val clickListener: View.OnClickListener = object: View.OnClickListener{
        override fun onClick(v: View) {
            when(v.id){
                R.id.ivDialogClose -> {
                    ServiceLocator.get(IDataTracker::class.java)?.logEvent("update_cancel", null)
                    listener?.onUpdateCancelled()
                    dismiss()

                }
                R.id.btnDialogAction ->{
                    ServiceLocator.get(IDataTracker::class.java)?.logEvent("update_confirm", null)
                    val url = updateInfo?.downloadUrl

                    Router.task().start(url)

                    // A non-cancelable update keeps the dialog showing after the download starts,
                    // while a null provider counts as cancelable.
                    if (updateInfo?.cancelable ?: true){
                        dismiss()
                    }
                }
            }
        }
    }
    override fun createContentView(): View {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_update,null)


        contentView.findViewById<ImageView>(R.id.ivDialogClose).setOnClickListener(clickListener)
        contentView.findViewById<TextView>(R.id.btnDialogAction).setOnClickListener(clickListener)

        val info = updateInfo


        // Click handlers are attached before this check, so even without a provider both buttons
        // respond, while the texts and logo stay as inflated.
        if (info == null){
            return contentView
        }

        contentView.findViewById<TextView>(R.id.btnDialogAction).let {
            it.text = info.actionText
        }

        contentView.findViewById<TextView>(R.id.tvDialogTitle).let {
            it.text = info.title
        }

        // An empty subtitle hides its view entirely so it takes no space; otherwise the view is
        // made visible before its text is set.
        if (info.subTitle.isEmpty()){
            contentView.findViewById<TextView>(R.id.tvDialogSubTitle).let {
                it.visibility = View.GONE
            }
        }else{
            contentView.findViewById<TextView>(R.id.tvDialogSubTitle).let {
                it.visibility = View.VISIBLE
            }
            contentView.findViewById<TextView>(R.id.tvDialogSubTitle).let {
                it.text = info.subTitle
            }
        }

        contentView.findViewById<TextView>(R.id.tvDialogContent).let {
            it.text = info.content
        }

        ImageLoader.load(context,info.logoUrl,contentView.findViewById<ImageView>(R.id.ivDialogLogo),null)


        contentView.findViewById<ImageView>(R.id.ivDialogClose).let {
            it.visibility = if (info.cancelable){View.VISIBLE}else{View.GONE}
        }

        return contentView
    }

    override fun isCanceledOnTouchOutside(): Boolean {
        return updateInfo?.cancelable ?: run { true }
    }

    override fun shouldDismissOnBack(): Boolean {
        return updateInfo?.cancelable ?: run { true }
    }

    /**
     * Reports confirmation to the listener every time the fragment detaches, before the base class
     * finishes detaching.
     */
    override fun onDetach() {
        listener?.onUpdateConfirmed()
        super.onDetach()
    }

    interface UpdateActionListener{
        public fun onUpdateCancelled()
        public fun onUpdateConfirmed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
