package me.dt.fasthybrid.util;

import com.google.gson.Gson;
import com.google.gson.j;
import com.google.gson.k;

public final class JsonConverter {

    public static j toJsonElement(Object data) {
        // A new Gson is built on every call; its JSON string is what k receives.
        String json = new Gson().toJson(data);
        return new k().a(json).g();
    }

}
