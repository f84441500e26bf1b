/*
 * Stand-in for the app's sync server (not the real one): small JSON helpers over Gson for the
 * stand-in server's classes.
 */
package com.telnovex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

final class Json {
    private Json() {
    }

    /** Parses an object; an empty body counts as {}. */
    static JsonObject parse(String text) {
        if (text == null || text.isBlank()) return new JsonObject();
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) throw new IllegalArgumentException("需要 JSON 对象");
        return element.getAsJsonObject();
    }

    /** Builds an object from key/value pairs; values go through {@link #of}. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) object.add((String) pairs[i], of(pairs[i + 1]));
        return object;
    }

    static JsonElement of(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) array.add(of(item));
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    /** The member as text: "" when missing or null, numbers and booleans as written. */
    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive()) return value.getAsString();
        return value.toString();
    }

    static long num(JsonObject object, String key, long fallback) {
        String text = str(object, key).trim();
        if (text.isEmpty()) return fallback;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }

    static boolean bool(JsonObject object, String key, boolean fallback) {
        String text = str(object, key);
        if (text.isEmpty()) return fallback;
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    static JsonObject objOf(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** The member itself, or JSON null when missing. */
    static JsonElement raw(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null ? JsonNull.INSTANCE : value;
    }
}
