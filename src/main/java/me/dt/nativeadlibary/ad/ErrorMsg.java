/*
 * Immutable holder of one failure value; toString gives e.g. ErrorMsg{no fill}.
 */
package me.dt.nativeadlibary.ad;

/**
 * Why a native ad load failed; msg is usually the network's error text.
 */
public class ErrorMsg<T> {
    public final T msg;

    public ErrorMsg(T msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "ErrorMsg{" + msg + '}';
    }
}
