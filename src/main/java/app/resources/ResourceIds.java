package app.resources;

/**
 * Resource identifiers referenced by layouts and code; each value must match the packaged resource
 * table.
 */
public abstract class ResourceIds {
    public static final int firstId=0x7f0900d3;
    public static final int secondId=0x7f0901b6;
    public static final int thirdId=0x7f09021b;
}
