/*
 * Builds the reply string sent back to JS after client-side business handling. Each overload
 * stores data, message and result code on this instance, serializes the whole object to JSON
 * through JsonConverter, and percent-encodes it with Uri.encode.
 */
package me.dt.fasthybrid.data.client;

import android.net.Uri;

import me.dt.fasthybrid.data.js.JSToClientData;
import me.dt.fasthybrid.util.JsonConverter;

/**
 * Client 与 JS 交互时的自己Client业务相关处理后的返回
 */

public class ClientToJSBusinessResponse {

    /** 默认成功的错误码 */
    private static final int RESULT_SUCCESS = 0;

    private JSToClientData data;
    private String msg;
    private int result;

    public String sendResponseSuccess(JSToClientData data) {
        return sendResponse(data, "", RESULT_SUCCESS);
    }

    public String sendResponse(JSToClientData data, int result) {
        return sendResponse(data, "", result);
    }

    /**
     * Every call overwrites all three fields, so an instance only ever holds the last reply; the
     * two shorter overloads pass an empty message, and a result of 0 means success.
     */
    public String sendResponse(JSToClientData data, String msg, int result) {
        this.data = data;
        this.msg = msg;
        this.result = result;
        return Uri.encode(JsonConverter.toJsonElement(this).toString());
    }


}
