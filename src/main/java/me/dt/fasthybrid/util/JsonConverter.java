package me.dt.fasthybrid.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class JsonConverter {

    public static JsonElement toJsonElement(Object data) {
        // A new Gson is built on every call; its JSON string is what the parser receives.
        String json = new Gson().toJson(data);
        return JsonParser.parseString(json).getAsJsonObject();
    }

}
