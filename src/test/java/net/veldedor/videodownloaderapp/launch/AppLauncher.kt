/*
 * Boots the app through Robolectric and records what its first screen looks like. It resolves the
 * activity from the launch.activity property or the manifest's launcher intent. It serves the
 * app's config from a local ApiServer whose data comes from stubs/data, stores its base URL under
 * KEY_HOST, and grants the app's permissions before building anything, so startup code sees both.
 * After the activity is built it follows at most one activity started on its own. Finally it draws
 * the decor view into screen.png and writes an indented view-tree dump to views.txt under the
 * output directory.
 */
package net.veldedor.videodownloaderapp.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Not a behaviour test: boots the app the way Android would (Application from the manifest,
 * then the launcher activity), then writes a PNG of the window and a dump of the view tree.
 * Run with: mvn -Plaunch test   (or scripts/launch.sh). Output: target/launch/.
 * -Dlaunch.activity=fully.qualified.Activity launches another activity instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launch.out property overrides the output directory, which is created if missing.
        val out = File(System.getProperty("launch.out", "target/launch")).apply { mkdirs() }
        // A blank property counts as unset, falling back to the launcher intent.
        val requested = System.getProperty("launch.activity")?.takeIf { it.isNotBlank() }
        val intent = if (requested != null) {
            Intent().setClassName(app.packageName, requested)
        } else {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no MAIN/LAUNCHER activity in the manifest")
        }
        // asSubclass throws ClassCastException right away if the named class is not an Activity.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("LAUNCH: application=${app.javaClass.name} activity=${cls.name}")

        // the maker's API server stand-in, on 127.0.0.1, serves the app's config
        val data = File(app.cacheDir, "api").also { File("stubs/data").copyRecursively(it, overwrite = true) }
        // The server reads from the copy under the app's cache dir; overwrite=true refreshes that
        // copy from stubs/data on every run.
        val server = apiserver.ApiServer(data)
        // Stored before any activity is created, so code reading KEY_HOST at startup already gets
        // the local server's URL.
        me.dt.libbase.mmkv.MmkvManager.getInstance().put("KEY_HOST", server.baseUrl())
        shadowOf(app).grantPermissions(*net.veldedor.videodownloaderapp.util.PermissionUtil.getPermissions())

        var controller = Robolectric.buildActivity(cls, intent).setup()
        // follow what the screen opens by itself (the splash opens main after its delay)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // Only one hop is followed; a further activity started by the second screen is not built.
        shadowOf(controller.get()).nextStartedActivity?.let { next ->
            println("LAUNCH: then ${next.component?.className}")
            controller = Robolectric.buildActivity(
                Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
        }
        // About 2 s of real time in 50 ms steps, idling the looper each round so results posted
        // from background threads get applied.
        for (i in 0 until 40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = controller.get().window.decorView
        // An unlaid-out window has zero size, and createBitmap rejects a zero width or height. The
        // view is laid out at display size instead: the w360dp-h640dp-xhdpi qualifiers at 2x
        // density give 720x1280 pixels.
        if (root.width == 0 || root.height == 0) {
            val dm = app.resources.displayMetrics
            root.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY)
            )
            root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(out, "screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val tree = StringBuilder()
        dump(root, 0, tree)
        File(out, "views.txt").writeText(tree.toString())
        println("LAUNCH: wrote ${png.absolutePath} (${bmp.width}x${bmp.height}) and views.txt")
        server.stop()
    }

    /**
     * Appends one line per view, depth first: two spaces per level of depth, the class name, the
     * resource name or hex id, bounds relative to the parent, a visibility letter and any TextView
     * text.
     */
    private fun dump(v: View, depth: Int, sb: StringBuilder) {
        val id = if (v.id != View.NO_ID) {
            // Ids with no resource entry make getResourceName throw, so those fall back to the raw
            // hex value.
            try { v.resources.getResourceName(v.id) } catch (e: Exception) { "#" + Integer.toHexString(v.id) }
        } else ""
        val text = (v as? TextView)?.text?.let { " text=\"$it\"" } ?: ""
        // GONE and any other value both print as "G".
        val vis = when (v.visibility) { View.VISIBLE -> "V"; View.INVISIBLE -> "I"; else -> "G" }
        sb.append("  ".repeat(depth)).append(v.javaClass.name).append(' ').append(id)
            .append(" [${v.left},${v.top}-${v.right},${v.bottom}] $vis").append(text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, sb)
    }
}
