/*
 * Only onDeleteAllHistory has a default empty body, so implementers may omit it but must supply
 * the other six.
 */
package me.vd.lib.search.history;

/**
 * What the search-history view reports back to its screen: a keyword tapped, the edit-mode and
 * delete actions, and the delete-all dialog's buttons.
 */
public interface SearchHistoryCallback {

    void onSearch(String content, int position);

    void onClickDialogCancel();

    void onClickCancel();

    void onClickDialogDelete();

    void onClickItemDelete(String content);

    void onDeleteHistory();

    /** All keywords were deleted. */
    default void onDeleteAllHistory() {
    }
}
