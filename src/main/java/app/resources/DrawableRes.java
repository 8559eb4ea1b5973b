/*
 * Holds ten integer identifiers as public static int fields, set in the static initializer when
 * the class first loads.
 */
package app.resources;

public abstract class DrawableRes {
	public static int drawable7f0801d0;
	public static int drawable7f08021b;
	public static int drawable7f08021d;
	public static int drawable7f080225;
	public static int drawable7f080226;
	public static int drawable7f080227;
	public static int drawable7f080230;
	public static int drawable7f080233;
	public static int drawable7f080239;
	public static int drawable7f080249;
	
	static {
		// 2131231184 is 0x7f0801d0, the same hex that appears in the field name.
		drawable7f0801d0 = 2131231184;
		drawable7f08021b = 2131231259;
		drawable7f08021d = 2131231261;
		drawable7f080225 = 2131231269;
		drawable7f080226 = 2131231270;
		drawable7f080227 = 2131231271;
		drawable7f080230 = 2131231280;
		drawable7f080233 = 2131231283;
		drawable7f080239 = 2131231289;
		drawable7f080249 = 2131231305;
	}
}
