/*
 * Fixed play-failure reasons, each pairing a code with a message that the getters return
 * unchanged.
 */
package me.elrania.baseadlibrary.exception.data;

/**
 * Reasons a play fails.
 */
public enum PlayError {
    /**
     * Same name as in LoadError but a different code, 2001, so codes stay distinct between the two
     * enums.
     */
    AD_IS_NOT_INIT(2001, "ad is not init"),
    AD_DO_NOT_LOADED(2002, "ad is not loaded"),
    AD_PLAY_FAILED(2003, "ad play failed"),
    AD_PLAY_EXCEED_LIMIT_TIMES(2004, "ad play exceeds the limit times");

    private final int errorCode;
    private final String errorMsg;

    PlayError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
