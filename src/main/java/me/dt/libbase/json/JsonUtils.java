package me.dt.libbase.json;

import com.google.gson.Gson;

public final class JsonUtils {

    /**
     * Json 字符串转对象
     *
     * @param json     json 字符串
     * @param classOfT 对象类型 class
     * @param <T>      对象类型
     * @return 具体的对象
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // A new Gson is built per call; Gson returns null for null or empty input.
        Gson gson = new Gson();
        return gson.fromJson(json, classOfT);
    }

    /**
     * 对象转 Json 字符串
     *
     * @param object 待渲染的对象
     * @return Json 字符串
     */
    public static String toJson(Object object) {
        // A null object becomes the string "null".
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
