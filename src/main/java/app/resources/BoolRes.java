/*
 * Holds six integer identifiers as public static int fields, all assigned once by the static
 * initializer when the class is first used; no logic lives here.
 */
package app.resources;

public abstract class BoolRes {
	public static int bool7f06005d;
	public static int bool7f060377;
	public static int bool7f060390;
	public static int bool7f0603ab;
	public static int bool7f0603ac;
	public static int bool7f0603af;
	
	static {
		bool7f06005d = 2131099741;
		bool7f060377 = 2131100535;
		bool7f060390 = 2131100560;
		bool7f0603ab = 2131100587;
		bool7f0603ac = 2131100588;
		bool7f0603af = 2131100591;
	}
}
