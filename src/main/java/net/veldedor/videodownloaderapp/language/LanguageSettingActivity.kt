/*
 * Screen for picking the app language. onCreate sets up a vertical list backed by LanguageAdapter,
 * preselects the current language and then loads LanguageManager.languageCodes. The title menu
 * button confirms. Because the selection is set before the listener is attached, the first
 * selection notifies nobody; only a later, different pick runs MenuEnableCallback, which enables
 * the button. Confirming calls applyLanguage, which sets the locale, saves the code, relaunches
 * the app in a fresh task and kills the current process.
 */
package net.veldedor.videodownloaderapp.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import kotlin.system.exitProcess

class LanguageSettingActivity : BaseActivity() {
    private var languageAdapter: LanguageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        findViewById<TextView>(R.id.tv_title).setText(R.string.title_app_languages_settings)
        // The confirm button reuses the file_delete_confirm string as its label.
        findViewById<TextView>(R.id.btn_title_menu).setText(R.string.file_delete_confirm)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener (BackClickListener(this))
        findViewById<TextView>(R.id.btn_title_menu).setOnClickListener (MenuClickListener(this))

        findViewById<RecyclerView>(R.id.rv_language).layoutManager =
            LinearLayoutManager(
                findViewById<RecyclerView>(R.id.rv_language).context,
                LinearLayoutManager.VERTICAL,
                false
            )

        languageAdapter = LanguageAdapter(findViewById<RecyclerView>(R.id.rv_language).context)
        // Must run before setSelectionListener so the initial selection does not enable the
        // confirm button.
        languageAdapter?.setSelectedLanguage(LanguageManager.instance.getCurrentLanguage())
        languageAdapter?.setSelectionListener(MenuEnableCallback(this))
        findViewById<RecyclerView>(R.id.rv_language).adapter = languageAdapter
        // Rows appear in languageCodes order.
        languageAdapter?.addAll(LanguageManager.languageCodes.asList())

    }
    internal class BackClickListener(private val activity:LanguageSettingActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }
    internal class MenuClickListener(private val activity:LanguageSettingActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val selected = activity.languageAdapter?.getSelectedLanguage()
            // Nothing is applied while no code is selected; the clicked view's context receives
            // the new locale.
            if(selected!=null) {
                applyLanguage(selected, v!!.context)
                activity.finish()
            }
        }
    }
    internal class MenuEnableCallback(private val activity:LanguageSettingActivity) : LanguageAdapter.SelectionListener {
        override fun onLanguageChanged() {
            val tv=activity.findViewById<TextView>(R.id.btn_title_menu)
            tv.setEnabled(true)
        }
    }

    companion object{
        fun start(context: Context) {
            context.startActivity(Intent(context, LanguageSettingActivity::class.java))
        }

        /**
         * The saved code is what getCurrentLanguage returns after the relaunch, since it must
         * happen before the process is killed below; setLocale only affects the passed context
         * until then.
         */
        fun applyLanguage(lang:String, context: Context){

            LanguageManager.instance.setLocale(lang, context)
            MmkvManager.getInstance().put("KEY_LANGUAGE_SELECTED",lang)
            // Relaunch the app and end the current process
            val application = MyApplication.getInstance()
            val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
            // CLEAR_TASK with NEW_TASK starts the launcher activity in an empty new task, so no
            // old activity survives the restart.
            intent!!.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            application.startActivity(intent)
            // The process is killed right after starting the relaunch; exitProcess follows as a
            // second way to end it.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)

        }

    }
}
