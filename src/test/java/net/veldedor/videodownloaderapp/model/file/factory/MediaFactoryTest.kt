/*
 * Checks MediaFactory.createMedia on tasks differing only in download type: type 1 and 3 yield
 * VideoModel, 2 PictureModel, 4 AudioModel, with matching mediaType, and an .m3u8 URL marks the
 * video as HLS.
 */
package net.veldedor.videodownloaderapp.model.file.factory

import me.vd.lib.download.DownloadTask
import me.vd.lib.download.model.task.AbstractDownloadTask
import net.veldedor.videodownloaderapp.model.file.VideoModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Models the file lists build for download tasks: the download type decides class and media type alike. */
@RunWith(RobolectricTestRunner::class)
class MediaFactoryTest {

    /**
     * Every task shares the same fixed fields; only the download type and URL vary.
     */
    private fun media(type: Int, url: String = "http://127.0.0.1/x.bin") = MediaFactory().createMedia(AbstractDownloadTask.create(
        DownloadTask(7L, url, "", "", "/d/x", "x", "", 4, type, Date(5), 10, 10, 0, "")))

    @Test
    fun downloadTypePicksTheModelAndItsMediaType() {
        assertEquals(
            listOf("VideoModel TYPE_MEDIA_VIDEO", "PictureModel TYPE_MEDIA_PICTURE", "AudioModel TYPE_MEDIA_AUDIO", "VideoModel TYPE_MEDIA_VIDEO"),
            listOf(1, 2, 4, 3).map { media(it).let { m -> m.javaClass.simpleName + " " + m.mediaType } })
        assertTrue((media(1, "http://127.0.0.1/live/index.m3u8") as VideoModel).isHLSVideo)
    }
}
