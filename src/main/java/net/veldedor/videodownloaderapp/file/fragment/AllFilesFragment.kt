/*
 * Shows the combined media list, file type 0, through BaseFileFragment, which fills it with the
 * downloading list followed by all stored media. It tints the list background and supplies the
 * loader that the base class calls from onViewCreated for type 0.
 */
package net.veldedor.videodownloaderapp.file.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.fragment_base_file.*
import net.veldedor.videodownloaderapp.file.FileManager

class AllFilesFragment : BaseFileFragment() {

    override fun getFileType(): Int {
        return 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the base setup, so it only tints a list that already has its adapter and
        // decorations.
        recyclerView.setBackgroundColor(0x445522)
    }

    override fun loadData() {
        // Loads audios, pictures and videos unless FileManager reports index 3 as loaded; the cast
        // throws if the host is not an AppCompatActivity.
        if (!FileManager.getInstance().isLoaded(3)) {
            FileManager.getInstance().loadAudios(activity as AppCompatActivity)
            FileManager.getInstance().loadPictures(activity as AppCompatActivity)
            FileManager.getInstance().loadVideos(activity as AppCompatActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
