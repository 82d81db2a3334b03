/*
 * Holds a fixed table of alert categories and static per-category on/off flags. Each category key
 * maps to a label string resource, a short code, and text and background color resources. The
 * lookup methods read the table by key and fall back to the unknown label, code "U" or color 0 for
 * keys not in it. alertTypeKeys drives both getKeyNames and getLabels, so the two arrays share one
 * order and line up index by index. setFlag and resetServices mark the flags as changed, and
 * callers poll isChanged and reset it with clearChanged.
 */
package app.raltenix.support;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.talvavan.raltenix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class AlertCategories {

    /**
     * Display data for one category: every field is a resource id except code, which is the short
     * text shown for the category.
     */
    private static class CategoryInfo {
        public CategoryInfo(int name, String code, int textColor, int backgroundColor) {
            this.nameRes = name;
            this.code = code;
            this.textColorRes = textColor;
            this.backgroundColorRes = backgroundColor;
        }
        public Integer nameRes;
        public String code;
        public Integer textColorRes;
        public Integer backgroundColorRes;
    }

    /**
     * Category key to Boolean; a key that is absent counts as enabled, as isEnabled shows.
     */
    private static Map flags = new HashMap();
    /**
     * Set by every flag write and cleared only by clearChanged, so a reader can tell whether flags
     * moved since it last looked.
     */
    private static boolean changed = false;
    /**
     * Letter to word of the NATO phonetic alphabet, keyed only by the upper-case letters A to Z.
     */
    public static final Map phoneticAlphabet = new HashMap();

    static {
        phoneticAlphabet.put("A", "Alfa");
        phoneticAlphabet.put("B", "Bravo");
        phoneticAlphabet.put("C", "Charlie");
        phoneticAlphabet.put("D", "Delta");
        phoneticAlphabet.put("E", "Echo");
        phoneticAlphabet.put("F", "Foxtrot");
        phoneticAlphabet.put("G", "Golf");
        phoneticAlphabet.put("H", "Hotel");
        phoneticAlphabet.put("I", "India");
        phoneticAlphabet.put("J", "Juliet");
        phoneticAlphabet.put("K", "Kilo");
        phoneticAlphabet.put("L", "Lima");
        phoneticAlphabet.put("M", "Mike");
        phoneticAlphabet.put("N", "November");
        phoneticAlphabet.put("O", "Oscar");
        phoneticAlphabet.put("P", "Papa");
        phoneticAlphabet.put("Q", "Quebec");
        phoneticAlphabet.put("R", "Romeo");
        phoneticAlphabet.put("S", "Sierra");
        phoneticAlphabet.put("T", "Tango");
        phoneticAlphabet.put("U", "Uniform");
        phoneticAlphabet.put("V", "Victor");
        phoneticAlphabet.put("W", "Whiskey");
        phoneticAlphabet.put("X", "X-ray");
        phoneticAlphabet.put("Y", "Yankee");
        phoneticAlphabet.put("Z", "Zulu");
    }


    /**
     * Sorted by key, so it cannot give display order; alertTypeKeys keeps that order, while
     * lookups here work for every entry, including ones absent from alertTypeKeys.
     */
    private final static Map alertTypes = new TreeMap();
    /**
     * Keys in the order they are added below; each one is also put in alertTypes, so getLabels
     * resolves a real label for it.
     */
    private final static ArrayList alertTypeKeys = new ArrayList();
    static {
        alertTypes.put("LAPSEDPOLICYLIST",        new CategoryInfo(R.string.lapsedpolicy, "A", R.color.white, R.color.red));
        alertTypeKeys.add("LAPSEDPOLICYLIST");
        alertTypes.put("LAPSEDREVISION",          new CategoryInfo(R.string.lapsedrevision,  "R", R.color.yellowver, R.color.red));
        alertTypeKeys.add("LAPSEDREVISION");
        alertTypes.put("STOLENLIST",              new CategoryInfo(R.string.stolenlist, "F", R.color.standingcar, R.color.silver));
        alertTypeKeys.add("STOLENLIST");
        alertTypes.put("SCNTT_A1",                new CategoryInfo(R.string.notticatt_a1,  "A1",R.color.standingcar, R.color.silver));
        alertTypeKeys.add("SCNTT_A1");
        alertTypes.put("SCNTT_A2",                new CategoryInfo(R.string.notticatt_a2, "A2", R.color.white, R.color.red));
        alertTypeKeys.add("SCNTT_A2");
        alertTypes.put("SCNTT_C",                 new CategoryInfo(R.string.notticatt_c, "C", R.color.black, R.color.silver));
        alertTypeKeys.add("SCNTT_C");
        alertTypes.put("LOSTCARPLATELIST",        new CategoryInfo(R.string.lostcardplate, "L", R.color.stolengreen, R.color.silver));
        alertTypeKeys.add("LOSTCARPLATELIST");
        alertTypes.put("BLACKLIST",               new CategoryInfo(R.string.blacklist, "B", R.color.red, R.color.silver));
        alertTypeKeys.add("BLACKLIST");
        alertTypes.put("WHITELIST",               new CategoryInfo(R.string.whitelist, "W", R.color.whitever, R.color.red));
        alertTypeKeys.add("WHITELIST");
        alertTypes.put("NOLIST",                  new CategoryInfo(R.string.nolist, "N", R.color.nicegreen, R.color.silver));
        alertTypeKeys.add("NOLIST");
        alertTypes.put("UNREAD",                  new CategoryInfo(R.string.unread, "U",R.color.yellow, R.color.silver));
        alertTypeKeys.add("UNREAD");
        alertTypes.put("UNKNOWN",                 new CategoryInfo(R.string.unknown, "R", R.color.cyan, R.color.silver));
        alertTypeKeys.add("UNKNOWN");
        alertTypes.put("VISURA_OCR",              new CategoryInfo(R.string.visuraocr, "V", R.color.stolenblue, R.color.red));
        alertTypeKeys.add("VISURA_OCR");
        alertTypes.put("STRUCKVEHICLE",           new CategoryInfo(R.string.structckvehicle, "RD", 2131099869, R.color.silver));
        alertTypeKeys.add("STRUCKVEHICLE");
        alertTypes.put("DUMMY",                   new CategoryInfo(R.string.dummy, "P", R.color.red, R.color.silver));
        alertTypeKeys.add("DUMMY");
        alertTypes.put("TUTOR",                   new CategoryInfo(R.string.tutor, "T",R.color.white, R.color.red));
        alertTypeKeys.add("TUTOR");

        /* L'entry qui sotto non è tra le chiavi, è solo usata per type->label */
        alertTypes.put("LAPSEDPOLICYLIST_LAPSEDREVISION", new CategoryInfo(R.string.lapsedpolicy_lapsedrevision, "A/R",R.color.standingcar, R.color.silver));
    }

    /**
     * Stores the value and marks the flags changed, even when the value equals the one already
     * stored.
     */
    public static void setFlag(String category, boolean value) {
        changed = true;
        flags.put(category, value);
    }

    public static void resetServices() {
        // Forgets every flag, so each category is enabled again.
        changed = true;
        flags.clear();
    }

    public static boolean areServicesLocked() {
        // Nothing locks the service flags: a refresh always reads them from the server.
        return false;
    }

    /**
     * Example: with no setFlag call for "BLACKLIST" this returns true; after setFlag("BLACKLIST",
     * false) it returns false until resetServices clears the map.
     */
    public static boolean isEnabled(String category) {
        if (! flags.containsKey(category))
            return true; // Default enabled
        return ((Boolean) flags.get(category)).booleanValue();
    }

    /**
     * A key not in the table reads the R.string.unknown text instead of failing, so "FOO" gets the
     * same label as "UNKNOWN".
     */
    public static String getLabel(Context context, String category) {
        CategoryInfo categoryInfo = (CategoryInfo) alertTypes.get(category);
        Integer category_id = (categoryInfo != null) ? categoryInfo.nameRes : R.string.unknown;
        return context.getResources().getString(category_id);
    }

    /**
     * Returns the keys in alertTypeKeys order, leaving out the combined entry that exists only in
     * alertTypes; index i matches index i of getLabels.
     */
    public static CharSequence[] getKeyNames() {
        return (CharSequence[]) alertTypeKeys.toArray(new String[alertTypeKeys.size()]);
    }

    /**
     * Builds one localized label per key in the same order as getKeyNames, so a list built from
     * these labels maps each position back to a key.
     */
    public static CharSequence[] getLabels(Context context) {
        ArrayList alertLabels = new ArrayList();
        for (String key : (ArrayList<String>) alertTypeKeys)
            alertLabels.add(getLabel(context, key));
        return (CharSequence[]) alertLabels.toArray(new String[alertLabels.size()]);
    }

    /**
     * Returns a resolved color int, not a resource id; an unknown key gives 0, which as an ARGB
     * value is fully transparent.
     */
    public static int getTextColor(Context context, String category) {
        CategoryInfo categoryInfo = (CategoryInfo) alertTypes.get(category);
        if (categoryInfo == null)
            return 0;
        return  ContextCompat.getColor(context, categoryInfo.textColorRes.intValue());
    }

    /**
     * Unknown keys get "U", the same code the UNREAD entry uses.
     */
    public static String getCode(String category) {
        CategoryInfo categoryInfo = (CategoryInfo)alertTypes.get(category);
        return categoryInfo != null ? categoryInfo.code : "U";
    }

    /**
     * Same lookup and 0 fallback as getTextColor, using the background resource instead.
     */
    public static int getBackgroundColor(Context context, String category) {
        CategoryInfo categoryInfo = (CategoryInfo)alertTypes.get(category);
        if (categoryInfo == null)
            return 0;
        return ContextCompat.getColor(context, categoryInfo.backgroundColorRes.intValue());
    }

    /**
     * True after any setFlag or resetServices call since the last clearChanged.
     */
    public static boolean isChanged() {
        return changed;
    }

    public static void clearChanged() {
        changed = false;
    }

}
