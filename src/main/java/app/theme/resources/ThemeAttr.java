/*
 * Exposes one integer identifier, attrId, set by the static initializer.
 */
package app.theme.resources;

public abstract class ThemeAttr {
	public static int attrId;
	
	static {
		attrId = 2130968957;
	}
}
