/*
 * Insertion-ordered map of string keys and values that reads and writes itself as delimited text.
 * Example: with "=" and ";" as delimiters, "a=1;b=2" parses to a→1 and b→2 and serializes back as
 * "a=1;b=2;". The getters turn missing or non-numeric values into "" or 0.
 */
package app.raltenix.support;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DelimitedMap<K, V> extends LinkedHashMap<K, V> {
    private String pairDelimiter;
    private String entryDelimiter;

    /**
     * Both are StringTokenizer delimiter sets, so each character counts on its own rather than the
     * whole string.
     */
    public DelimitedMap(String pairDelimiter, String entryDelimiter) {
        this.pairDelimiter = pairDelimiter;
        this.entryDelimiter = entryDelimiter;
    }

    public String getString(String name) {
        String val = (String) this.get(name);
        if (val == null)
            val = "";
        return val;
    }

    /**
     * A missing key or non-numeric text prints a stack trace and returns 0, which cannot be told
     * apart from a stored "0".
     */
    public int getInt(String name) {
        try {
            return Integer.parseInt((String) this.get(name));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * StringTokenizer skips empty tokens, and a pair that does not split into exactly two tokens,
     * such as "a" or "a=b=c", is dropped; a repeated key takes its last value but keeps its first
     * position.
     */
    public void parse(String str) {
        if (str == null)
            return;
        StringTokenizer pairTokenizer = new StringTokenizer(str, entryDelimiter);
        while (pairTokenizer.hasMoreTokens()) {
            String pairStr = pairTokenizer.nextToken();
            StringTokenizer st = new StringTokenizer(pairStr, pairDelimiter);
            if (st.countTokens() == 2)
                put((K) st.nextToken(), (V) st.nextToken());
        }
    }

    public void putInt(String name, int value) {
        super.put((K) name, (V) Integer.toString(value));
    }

    /**
     * Every entry, the last one included, is followed by entryDelimiter.
     */
    public String serialize() {
        String result = "";
        Set<Map.Entry<K, V>> entries = entrySet();
        for (Map.Entry<K, V> entry : entries)
            result += entry.getKey() + pairDelimiter + entry.getValue() + entryDelimiter;
        return result;
    }

    public String toString() {
        String result = "";
        Set<Map.Entry<K, V>> entries = entrySet();
        for (Map.Entry<K, V> entry : entries)
            result += entry.getKey() + " = " + entry.getValue() + "\n";
        return result;
    }
}
