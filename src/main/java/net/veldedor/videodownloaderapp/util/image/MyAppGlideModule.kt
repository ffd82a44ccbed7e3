/*
 * Registers a Glide module that prepends AudioCoverModelLoaderFactory for String-to-ByteBuffer
 * loads, so Glide tries it before its built-in loaders for those same model and data types.
 */
package net.veldedor.videodownloaderapp.util.image

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import me.vd.lib.log.glog.GLog
import java.nio.ByteBuffer

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, builder: Glide, registry: Registry) {
        GLog.d("registerComponents")
        registry.prepend(
            String::class.java, ByteBuffer::class.java, AudioCoverModelLoaderFactory()
        )
    }
}
