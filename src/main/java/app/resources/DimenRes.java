/*
 * Holds integer identifiers as public static int fields, all filled in once by the static
 * initializer when the class is first loaded. Nothing here computes or reads the values; other
 * code reads a field and passes the number on. Declarations and assignments use the same
 * interleaved order of low and high numbers. Adding an entry needs both a field and an assignment
 * line, or the field stays at its default.
 */
package app.resources;

/**
 * Abstract and without methods, so it serves only as a namespace. The fields are not final, so
 * they are not compile-time constants and cannot be used as switch case labels. Any assignment
 * made elsewhere changes the value for every reader.
 */
public abstract class DimenRes {
	/**
	 * Each field reads 0 until the static initializer runs. In Java, the first read of one of
	 * these fields from outside the class triggers that initializer, so outside readers get the
	 * assigned number.
	 */
	public static int dimen7f0701c6;
	public static int dimen7f07027c;
	public static int dimen7f070283;
	public static int dimen7f070286;
	public static int dimen7f070328;
	public static int dimen7f070329;
	public static int dimen7f07032a;
	public static int dimen7f070330;
	public static int dimen7f070333;
	public static int dimen7f070338;
	public static int dimen7f070339;
	public static int dimen7f07033a;
	public static int dimen7f07033b;
	public static int dimen7f07033c;
	public static int dimen7f07033d;
	public static int dimen7f07033e;
	public static int dimen7f07033f;
	public static int dimen7f070340;
	public static int dimen7f070341;
	public static int dimen7f070346;
	public static int dimen7f070347;
	public static int dimen7f07034d;
	public static int dimen7f07034e;
	public static int dimen7f070350;
	public static int dimen7f070376;
	public static int dimen7f070377;
	public static int dimen7f07005f;
	public static int dimen7f070379;
	public static int dimen7f070060;
	public static int dimen7f07037d;
	public static int dimen7f070061;
	public static int dimen7f07037e;
	public static int dimen7f070062;
	public static int dimen7f07037f;
	public static int dimen7f070063;
	public static int dimen7f07038b;
	public static int dimen7f070068;
	public static int dimen7f07038c;
	public static int dimen7f070069;
	public static int dimen7f07038d;
	public static int dimen7f07006b;
	public static int dimen7f07038e;
	public static int dimen7f07006d;
	public static int dimen7f07038f;
	public static int dimen7f070070;
	public static int dimen7f0703a4;
	public static int dimen7f07007a;
	public static int dimen7f0703a6;
	public static int dimen7f070089;
	public static int dimen7f0703c3;
	public static int dimen7f07008a;
	public static int dimen7f0703c4;
	public static int dimen7f070090;
	public static int dimen7f0703c5;
	public static int dimen7f0700b1;
	public static int dimen7f0703e5;
	public static int dimen7f0700b2;
	public static int dimen7f0703f2;
	public static int dimen7f0700b5;
	public static int dimen7f0703ff;
	public static int dimen7f0700b6;
	public static int dimen7f070400;
	public static int dimen7f0700b7;
	public static int dimen7f070401;
	public static int dimen7f0700ba;
	public static int dimen7f070402;
	public static int dimen7f0700be;
	public static int dimen7f0700c0;
	public static int dimen7f0700f3;
	public static int dimen7f0700f5;
	public static int dimen7f0700f7;
	public static int dimen7f0700f8;
	
	static {
		// The value equals the hex digits in the field name: 0x7f0701c6 is 2130706432 plus
		// 0x0701c6 (459206), which gives 2131165638. A mismatch here would leave the name pointing
		// at a different entry.
		dimen7f0701c6 = 2131165638;
		dimen7f07027c = 2131165820;
		dimen7f070283 = 2131165827;
		dimen7f070286 = 2131165830;
		dimen7f070328 = 2131165992;
		dimen7f070329 = 2131165993;
		dimen7f07032a = 2131165994;
		dimen7f070330 = 2131166000;
		dimen7f070333 = 2131166003;
		dimen7f070338 = 2131166008;
		dimen7f070339 = 2131166009;
		dimen7f07033a = 2131166010;
		dimen7f07033b = 2131166011;
		dimen7f07033c = 2131166012;
		dimen7f07033d = 2131166013;
		dimen7f07033e = 2131166014;
		dimen7f07033f = 2131166015;
		dimen7f070340 = 2131166016;
		dimen7f070341 = 2131166017;
		dimen7f070346 = 2131166022;
		dimen7f070347 = 2131166023;
		dimen7f07034d = 2131166029;
		dimen7f07034e = 2131166030;
		dimen7f070350 = 2131166032;
		dimen7f070376 = 2131166070;
		dimen7f070377 = 2131166071;
		// Low entries such as 0x7f07005f (2131165279) sit between high ones. The order of the
		// assignments has no effect, because each statement sets its own field.
		dimen7f07005f = 2131165279;
		dimen7f070379 = 2131166073;
		dimen7f070060 = 2131165280;
		dimen7f07037d = 2131166077;
		dimen7f070061 = 2131165281;
		dimen7f07037e = 2131166078;
		dimen7f070062 = 2131165282;
		dimen7f07037f = 2131166079;
		dimen7f070063 = 2131165283;
		dimen7f07038b = 2131166091;
		dimen7f070068 = 2131165288;
		dimen7f07038c = 2131166092;
		dimen7f070069 = 2131165289;
		dimen7f07038d = 2131166093;
		dimen7f07006b = 2131165291;
		dimen7f07038e = 2131166094;
		dimen7f07006d = 2131165293;
		dimen7f07038f = 2131166095;
		dimen7f070070 = 2131165296;
		dimen7f0703a4 = 2131166116;
		dimen7f07007a = 2131165306;
		dimen7f0703a6 = 2131166118;
		dimen7f070089 = 2131165321;
		dimen7f0703c3 = 2131166147;
		dimen7f07008a = 2131165322;
		dimen7f0703c4 = 2131166148;
		dimen7f070090 = 2131165328;
		dimen7f0703c5 = 2131166149;
		dimen7f0700b1 = 2131165361;
		dimen7f0703e5 = 2131166181;
		dimen7f0700b2 = 2131165362;
		dimen7f0703f2 = 2131166194;
		dimen7f0700b5 = 2131165365;
		dimen7f0703ff = 2131166207;
		dimen7f0700b6 = 2131165366;
		dimen7f070400 = 2131166208;
		dimen7f0700b7 = 2131165367;
		dimen7f070401 = 2131166209;
		dimen7f0700ba = 2131165370;
		dimen7f070402 = 2131166210;
		dimen7f0700be = 2131165374;
		dimen7f0700c0 = 2131165376;
		dimen7f0700f3 = 2131165427;
		dimen7f0700f5 = 2131165429;
		dimen7f0700f7 = 2131165431;
		dimen7f0700f8 = 2131165432;
	}
}
