/*
 * Fixed load-failure reasons, each pairing a code with a message that the getters return
 * unchanged.
 */
package me.elrania.baseadlibrary.exception.data;

/**
 * Reasons a load fails.
 */
public enum LoadError {
    /**
     * Codes run from 1001 to 1005, apart from the 2000s used by PlayError, so the code alone tells
     * a load failure from a play failure.
     */
    AD_IS_NOT_INIT(1001, "ad is not init"),
    AD_IS_LOADING(1002, "ad is loading"),
    AD_LOAD_FAILED(1003, "ad load failed"),
    AD_LOAD_TIMEOUT(1004, "ad load timeout"),
    AD_LOAD_EXCEED_LIMIT_TIMES(1005, "ad load exceeds the limit times");

    private final int errorCode;
    private final String errorMsg;

    LoadError(int errorCode, String errorMsg) {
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
