/*
 * Opens and closes the soft keyboard for a given view through the input method service, and does
 * nothing for a null view.
 */
package net.shared.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes through the window token, so any view in the same window will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Focuses the view and opens the soft keyboard for it. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus comes first so the keyboard request is aimed at this view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
