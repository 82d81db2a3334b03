/*
 * Holds seven fixed integer resource identifiers as static constants in an abstract class that
 * cannot itself be instantiated.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int firstId=0x7f0900d3;
    public static final int secondId=0x7f0901b6;
    public static final int thirdId=0x7f09021b;
    public static final int textOne = 2131886086;
    public static final int textTwo = 2131886513;
    public static final int textThree = 2131886525;
    public static final int textFour = 2131886526;
}
