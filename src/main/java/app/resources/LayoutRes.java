/*
 * Holds integer identifiers as public static int fields, set in the static initializer on first
 * use of the class. Declarations and assignments both run in ascending order, so a new entry
 * belongs at the matching spot in each list.
 */
package app.resources;

public abstract class LayoutRes {
	public static int layout7f0c001f;
	public static int layout7f0c0020;
	public static int layout7f0c002b;
	public static int layout7f0c002c;
	public static int layout7f0c002d;
	public static int layout7f0c0036;
	public static int layout7f0c0037;
	public static int layout7f0c0041;
	public static int layout7f0c0042;
	public static int layout7f0c0043;
	public static int layout7f0c0045;
	public static int layout7f0c0046;
	public static int layout7f0c0047;
	public static int layout7f0c0050;
	public static int layout7f0c0051;
	public static int layout7f0c0052;
	public static int layout7f0c0054;
	public static int layout7f0c0056;
	public static int layout7f0c0059;
	public static int layout7f0c005a;
	public static int layout7f0c005f;
	public static int layout7f0c0060;
	
	static {
		// The value is the hex in the field name: 0x7f0c001f is 2130706432 + 786463 = 2131492895.
		// Keep name and number in step when editing.
		layout7f0c001f = 2131492895;
		layout7f0c0020 = 2131492896;
		layout7f0c002b = 2131492907;
		layout7f0c002c = 2131492908;
		layout7f0c002d = 2131492909;
		layout7f0c0036 = 2131492918;
		layout7f0c0037 = 2131492919;
		layout7f0c0041 = 2131492929;
		layout7f0c0042 = 2131492930;
		layout7f0c0043 = 2131492931;
		layout7f0c0045 = 2131492933;
		layout7f0c0046 = 2131492934;
		layout7f0c0047 = 2131492935;
		layout7f0c0050 = 2131492944;
		layout7f0c0051 = 2131492945;
		layout7f0c0052 = 2131492946;
		layout7f0c0054 = 2131492948;
		layout7f0c0056 = 2131492950;
		layout7f0c0059 = 2131492953;
		layout7f0c005a = 2131492954;
		layout7f0c005f = 2131492959;
		layout7f0c0060 = 2131492960;
	}
}
