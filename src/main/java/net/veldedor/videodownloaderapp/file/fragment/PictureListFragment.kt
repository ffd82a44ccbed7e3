/*
 * Shows pictures, file type 2, through BaseFileFragment, which then reads FileManager's picture
 * list and refreshes it on onPictureChanged. It tints the list background and can ask FileManager
 * to load pictures.
 */
package net.veldedor.videodownloaderapp.file.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.fragment_base_file.*
import net.veldedor.videodownloaderapp.file.FileManager

class PictureListFragment : BaseFileFragment() {

    override fun getFileType(): Int {
        return 2
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.setBackgroundColor(0x228877)
    }

    override fun loadData() {
        // isLoaded takes its own index, 1 here, which is not the file type returned above.
        if (!FileManager.getInstance().isLoaded(1)) {
            FileManager.getInstance().loadPictures(activity as AppCompatActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
