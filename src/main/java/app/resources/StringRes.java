/*
 * Holds integer identifiers as public static int fields, filled in once by the static initializer
 * when the class is first used. The first six declarations are higher than the rest, and the
 * assignment block mirrors that order. The order has no effect, because each statement sets its
 * own field.
 */
package app.resources;

/**
 * Not final, so these numbers cannot label switch cases, and a reassignment anywhere is seen by
 * all readers.
 */
public abstract class StringRes {
	public static int string7f110148;
	public static int string7f110149;
	public static int string7f11014a;
	public static int string7f11014b;
	public static int string7f11015a;
	public static int string7f11016c;
	public static int string7f110024;
	public static int string7f110025;
	public static int string7f110026;
	public static int string7f110068;
	public static int string7f110069;
	public static int string7f11006a;
	public static int string7f11006b;
	public static int string7f110085;
	public static int string7f11008a;
	public static int string7f11009a;
	public static int string7f11009c;
	public static int string7f110114;
	public static int string7f11011f;
	public static int string7f110120;
	public static int string7f110121;
	public static int string7f110122;
	public static int string7f110123;
	public static int string7f110124;
	public static int string7f11012f;
	public static int string7f110130;
	public static int string7f110135;
	public static int string7f110136;
	public static int string7f11013e;
	public static int string7f110145;
	public static int string7f110146;
	public static int string7f110147;
	
	static {
		string7f110148 = 2131820872;
		string7f110149 = 2131820873;
		string7f11014a = 2131820874;
		string7f11014b = 2131820875;
		string7f11015a = 2131820890;
		string7f11016c = 2131820908;
		// 2131820580 is 0x7f110024 (2130706432 + 1114148). It matches the field name's hex, as the
		// entries above do for their own names.
		string7f110024 = 2131820580;
		string7f110025 = 2131820581;
		string7f110026 = 2131820582;
		string7f110068 = 2131820648;
		string7f110069 = 2131820649;
		string7f11006a = 2131820650;
		string7f11006b = 2131820651;
		string7f110085 = 2131820677;
		string7f11008a = 2131820682;
		string7f11009a = 2131820698;
		string7f11009c = 2131820700;
		string7f110114 = 2131820820;
		string7f11011f = 2131820831;
		string7f110120 = 2131820832;
		string7f110121 = 2131820833;
		string7f110122 = 2131820834;
		string7f110123 = 2131820835;
		string7f110124 = 2131820836;
		string7f11012f = 2131820847;
		string7f110130 = 2131820848;
		string7f110135 = 2131820853;
		string7f110136 = 2131820854;
		string7f11013e = 2131820862;
		string7f110145 = 2131820869;
		string7f110146 = 2131820870;
		string7f110147 = 2131820871;
	}
}
