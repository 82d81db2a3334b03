/*
 * Holds integer attribute arrays next to small index constants, all as static final fields of an
 * abstract class. The arrays are final references only, so code holding one can still change its
 * elements.
 */
package app.resources;

public abstract class StyleableIds {
    public static final int[] attrsFirst={
 16843173,16843551,16844359,2130968622,2130969077};
    /**
     * indexZero, indexOne and indexTwo are 0, 1 and 2, all valid positions in the five-entry
     * attrsFirst declared just above.
     */
    public static final int indexZero=0;
    public static final int indexOne=1;
    public static final int indexTwo=2;
    public static final int[] attrsSecond={
 2130968986,2130968987,2130968988,2130968989,2130968990,2130968991,2130968992};
    public static final int[] attrsThird={
 16844082,16844083,16844095,16844143,16844144,2130968984,2130968993,2130968994,2130968995,2130969592};
    public static final int[] attrsFourth={
 16842755,16842960,16842961};
    public static final int valueZero=0;
    public static final int valueOne=1;
    public static final int[] attrsFifth={
 16842755,16842961};
    public static final int[] attrsSixth={
 16843165,16843166,16843169,16843170,16843171,16843172,16843265,16843275,16844048,16844049,16844050,16844051};
    public static final int[] attrsSeventh={
 16843173,16844052};
}
