package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public final class JsonUtils {

    /**
     * Copies all the properties of {@code source} JSON object into {@code destination} JSON object.
     *
     * @param source      the source.
     * @param destination the destination.
     */
    public static void copyProperties(@NonNull JsonObject source, @NonNull JsonObject destination) {
        // A key already present in destination is replaced by the source value. The source object
        // is only read.
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            destination.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks whether the given JSON object is empty.
     *
     * @param jsonObject the object.
     * @return {@code true} if the JSON is empty, {@code false} otherwise.
     */
    public static boolean isEmpty(@NonNull JsonObject jsonObject) {
        // Members whose value is JSON null still count, so such an object is not empty.
        return jsonObject.size() == 0;
    }

    /**
     * Clears all properties inside {@code jsonObject}.
     *
     * @param jsonObject the object.
     */
    public static void clearProperties(@NonNull JsonObject jsonObject) {
        Set<String> keySet = CollectionUtils.toSet(jsonObject.keySet());
        // Keys are removed one by one from the set built above. Afterwards the object has no
        // properties.
        for (String key : keySet) {
            jsonObject.remove(key);
        }
    }
}
