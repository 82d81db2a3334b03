package app.resources2;

/**
 * Fixed integer ids kept as plain constants. They must be changed by hand whenever the values they
 * refer to change.
 */
public abstract class ResourceIds
{
	public static final int textOne = 2131886086;
	public static final int textTwo = 2131886513;
	public static final int textThree = 2131886525;
	public static final int textFour = 2131886526;
	
}
