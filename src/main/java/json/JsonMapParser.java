package json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a JSON object into a map of its top-level names and their values as text.
 */
public class JsonMapParser {

    /**
     * Keeps the order of the names. A nested object or array is kept as its JSON text, and a JSON
     * null becomes an empty string.
     */
    public static Map<String, String> parse(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        Map<String, String> map = new LinkedHashMap<>();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value == JSONObject.NULL ? "" : value.toString());
        }

        return map;
    }
}
