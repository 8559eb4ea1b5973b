/*
 * Exposes one integer identifier, styleId, set by the static initializer.
 */
package app.theme.resources;

public abstract class ThemeStyle {
	public static int styleId;
	
	static {
		styleId = 2131887356;
	}
}
