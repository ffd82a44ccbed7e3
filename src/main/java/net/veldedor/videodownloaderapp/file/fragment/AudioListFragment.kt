/*
 * Shows audio files, file type 3, through BaseFileFragment, which then reads FileManager's audio
 * list and refreshes it on onAudioChanged. It tints the list background and can ask FileManager to
 * load audios.
 */
package net.veldedor.videodownloaderapp.file.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.fragment_base_file.*
import net.veldedor.videodownloaderapp.file.FileManager

class AudioListFragment : BaseFileFragment() {

    override fun getFileType(): Int {
        return 3
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.setBackgroundColor(0x990011)
    }

    override fun loadData() {
        // isLoaded takes its own index, 2 here, which is not the file type returned above.
        if (!FileManager.getInstance().isLoaded(2)) {
            FileManager.getInstance().loadAudios(activity as AppCompatActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
