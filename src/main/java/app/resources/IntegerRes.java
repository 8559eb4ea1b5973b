/*
 * Holds three integer identifiers as static int fields, assigned once in the static initializer.
 */
package app.resources;

public abstract class IntegerRes {
	public static int integer7f0a0002;
	public static int integer7f0a0031;
	public static int integer7f0a003d;
	
	static {
		integer7f0a0002 = 2131361794;
		integer7f0a0031 = 2131361841;
		integer7f0a003d = 2131361853;
	}
}
