/*
 * Asks the DAO for a live list of the current user's bookmarks and subscribes the given observer
 * for the owner's lifetime, all during construction.
 */
package net.veldedor.videodownloaderapp.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.model.db.BookMarkDao
import net.veldedor.videodownloaderapp.user.CurrentUserHelper

class BookMarkListViewModel(
    private val bookMarkDao: BookMarkDao,
    owner: LifecycleOwner,
    observer: Observer<List<BookMark>>,
) : ViewModel() {

    private val bookMarks
        : LiveData<List<BookMark>>

    init {
        // The user id is read once here, so a later change of user is not followed by this list.
        bookMarks = bookMarkDao.observeBookMarks(CurrentUserHelper.getInstance().userId)
        bookMarks.observe(owner, observer)
    }


}
