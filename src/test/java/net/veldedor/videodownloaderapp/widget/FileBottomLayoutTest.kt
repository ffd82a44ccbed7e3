/*
 * Builds a FileBottomLayout from a Robolectric attribute set and checks that each action reads its
 * own attribute. The share and delete icons become the backgrounds of their image views, and
 * fbMoveShow set to false hides the move item while delete stays visible.
 */
package net.veldedor.videodownloaderapp.widget

import android.app.Activity
import android.view.View
import android.widget.ImageView
import net.veldedor.videodownloaderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileBottomLayoutTest {

    @Test
    fun eachItemTakesItsOwnIconAndShowFlagFromTheLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fbShareIcon, "@drawable/ph_send")
            .addAttribute(R.attr.fbDeleteIcon, "@drawable/ph_delete")
            .addAttribute(R.attr.fbMoveShow, "false")
            .build()
        val layout = FileBottomLayout(activity, attrs)

        // Drawables from the same resource share one ConstantState, so assertSame on it shows
        // which resource became each background without comparing pixels.
        val expectedDelete = activity.getDrawable(R.drawable.ph_delete)!!.constantState
        val expectedShare = activity.getDrawable(R.drawable.ph_send)!!.constantState
        assertSame(expectedDelete, layout.findViewById<ImageView>(R.id.img_delete).background.constantState)
        assertSame(expectedShare, layout.findViewById<ImageView>(R.id.img_share).background.constantState)
        assertEquals(View.GONE, layout.findViewById<View>(R.id.ll_move_file).visibility)
        assertEquals(View.VISIBLE, layout.findViewById<View>(R.id.ll_delete).visibility)
    }
}
