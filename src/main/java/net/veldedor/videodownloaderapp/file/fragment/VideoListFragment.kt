/*
 * Shows videos, file type 1, through BaseFileFragment, which then reads FileManager's video list
 * and refreshes it on onVideoChanged. It tints the list background and can ask FileManager to load
 * videos.
 */
package net.veldedor.videodownloaderapp.file.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.fragment_base_file.*
import net.veldedor.videodownloaderapp.file.FileManager

class VideoListFragment : BaseFileFragment() {

    override fun getFileType(): Int {
        return 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.setBackgroundColor(0x887722)
    }

    override fun loadData() {
        // isLoaded takes its own index, 0 here, which is not the file type returned above.
        if (!FileManager.getInstance().isLoaded(0)) {
            FileManager.getInstance().loadVideos(activity as AppCompatActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
