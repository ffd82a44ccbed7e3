/*
 * A reply envelope with no setters, whose accessors tolerate missing values.
 */
package net.veldedor.videodownloaderapp.model;

/**
 * The server's answer: {@code result} 0 means success, {@code msg} says why not, {@code data} is
 * the payload.
 */
public class BaseResponse<T> {

    private Integer result;
    private String msg = "";
    private T data;

    public boolean isSuccess() {
        // A missing result counts as failure, and the null check avoids unboxing a null Integer.
        return result != null && result == 0;
    }

    public Integer getResult() {
        return result;
    }

    public String getMsg() {
        // Never null, so callers can show it directly.
        return msg == null ? "" : msg;
    }

    public T getData() {
        return data;
    }
}
