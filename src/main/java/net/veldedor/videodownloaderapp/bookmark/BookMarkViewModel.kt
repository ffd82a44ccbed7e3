/*
 * Holds one bookmark in LiveData, and its observer is attached for the owner's lifetime as soon as
 * the view model is built.
 */
package net.veldedor.videodownloaderapp.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository

class BookMarkViewModel(owner: LifecycleOwner, observer: Observer<BookMark>) : ViewModel() {

    val mark: MutableLiveData<BookMark> = MutableLiveData()

    init {
        mark.observe(owner, observer)
    }


    /**
     * Deletes the held bookmark through the repository, then clears the value so observers treat
     * the bookmark as removed.
     */
    class DeleteBookMarkCoroutine(private val viewModel: BookMarkViewModel) {
        suspend fun run() {
            var bookMark = viewModel.mark.value
            if (bookMark != null) {
                WebBrowserRepository.getInstance().deleteBookMark(bookMark)
            }
            // postValue allows this to run off the main thread, and null is posted even when no
            // bookmark was held.
            viewModel.mark.postValue(null)
        }
    }

}
