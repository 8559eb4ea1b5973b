/*
 * Holds integer identifiers as public static int fields, assigned once in the static initializer
 * when the class first loads. The first eight entries carry the highest numbers. The rest run
 * upward, and declarations and assignments share that order. Only the fields are exposed; no
 * method reads or checks them.
 */
package app.resources;

/**
 * Abstract holder with non-final fields, so values can be changed at run time by any code that
 * assigns to them.
 */
public abstract class StyleRes {
	public static int style7f1204ab;
	public static int style7f1204ac;
	public static int style7f1204af;
	public static int style7f1204b3;
	public static int style7f1204b4;
	public static int style7f1204cc;
	public static int style7f1204ef;
	public static int style7f1204f7;
	public static int style7f12014e;
	public static int style7f12019f;
	public static int style7f120209;
	public static int style7f120250;
	public static int style7f120256;
	public static int style7f120289;
	public static int style7f12028f;
	public static int style7f120295;
	public static int style7f12029d;
	public static int style7f12029f;
	public static int style7f1202a3;
	public static int style7f1202a5;
	public static int style7f1202ab;
	public static int style7f1203ab;
	public static int style7f1203ac;
	public static int style7f1203ad;
	public static int style7f1203ae;
	public static int style7f1203b4;
	public static int style7f1203b5;
	public static int style7f1203c6;
	public static int style7f120427;
	public static int style7f12045c;
	public static int style7f12048a;
	public static int style7f12048b;
	public static int style7f120493;
	public static int style7f1204a1;
	
	static {
		style7f1204ab = 2131887275;
		style7f1204ac = 2131887276;
		style7f1204af = 2131887279;
		style7f1204b3 = 2131887283;
		style7f1204b4 = 2131887284;
		style7f1204cc = 2131887308;
		style7f1204ef = 2131887343;
		style7f1204f7 = 2131887351;
		// 2131886414 is 0x7f12014e: 2130706432 + 1179982. The field name records the same hex,
		// which is a quick check when an entry is added or moved.
		style7f12014e = 2131886414;
		style7f12019f = 2131886495;
		style7f120209 = 2131886601;
		style7f120250 = 2131886672;
		style7f120256 = 2131886678;
		style7f120289 = 2131886729;
		style7f12028f = 2131886735;
		style7f120295 = 2131886741;
		style7f12029d = 2131886749;
		style7f12029f = 2131886751;
		style7f1202a3 = 2131886755;
		style7f1202a5 = 2131886757;
		style7f1202ab = 2131886763;
		style7f1203ab = 2131887019;
		style7f1203ac = 2131887020;
		style7f1203ad = 2131887021;
		style7f1203ae = 2131887022;
		style7f1203b4 = 2131887028;
		style7f1203b5 = 2131887029;
		style7f1203c6 = 2131887046;
		style7f120427 = 2131887143;
		style7f12045c = 2131887196;
		style7f12048a = 2131887242;
		style7f12048b = 2131887243;
		style7f120493 = 2131887251;
		style7f1204a1 = 2131887265;
	}
}
