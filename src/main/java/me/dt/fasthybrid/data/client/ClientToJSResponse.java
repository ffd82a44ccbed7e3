package me.dt.fasthybrid.data.client;

import android.net.Uri;

import me.dt.fasthybrid.util.JsonConverter;

/**
 * 简单的返回给 H5 调用的消息
 *
 */

public class ClientToJSResponse {

    /** 默认成功的错误码 */
    private static final int CODE_200 = 200;
    /** 不支持接口自定义的 错误码 */
    private static final int CODE_404 = 404;
    /** 失败的错误码，比如反馈失败等 */
    private static final int CODE_500 = 500;

    private ClientToJSBaseData data;
    private String msg;
    private int code;


    /**
     * 返回成功
     *
     * @param data data
     * @return json string
     */
    public String sendResponseSuccess(ClientToJSBaseData data) {
        return sendResponse(data, "", CODE_200);
    }

    /**
     * 返回成功
     *
     * @return json string
     */
    public String sendResponseSuccess() {
        // With default Gson settings, the null data field is left out of the JSON.
        return sendResponse(null, "", CODE_200);
    }

    /**
     * 返回失败
     *
     * @param msg 失败原因
     * @return json string
     */
    public String sendResponseFail(String msg) {
        return sendResponse(null, msg, CODE_500);
    }

    /**
     * 目前接口不支持
     *
     * @return json string
     */
    public String sendResponseNoSupport() {
        // Same as the one-argument form with an empty message.
        return sendResponseNoSupport("");
    }

    /**
     * 目前接口不支持
     *
     * @param msg msg
     * @return json string
     */
    public String sendResponseNoSupport(String msg) {
        return sendResponse(null, msg, CODE_404);
    }

    /**
     * Overwrites data, msg and code on this instance, serializes the object itself, and
     * percent-escapes the JSON with Uri.encode.
     */
    public String sendResponse(ClientToJSBaseData data, String msg, int code) {
        this.data = data;
        this.msg = msg;
        this.code = code;
        return Uri.encode(JsonConverter.toJsonElement(this).toString());
    }

}
