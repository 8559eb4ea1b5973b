/*
 * Holds integer identifiers as public static int fields, all set by the static initializer when
 * the class first loads. Other code reads these numbers to name entries. The class does not look
 * anything up itself. Declaration order is not sorted, and the assignments follow that same order,
 * so it is easiest to add a new entry next to its neighbour in both places.
 */
package app.resources;

/**
 * Abstract and member-only, so it is never instantiated. Because the fields are not final, code
 * elsewhere can reassign them, and every later reader would then see the new number.
 */
public abstract class IdRes {
	public static int id7f090158;
	public static int id7f090159;
	public static int id7f09015a;
	public static int id7f09015d;
	public static int id7f090164;
	public static int id7f090166;
	public static int id7f09016a;
	public static int id7f09016d;
	public static int id7f09016e;
	public static int id7f09016f;
	public static int id7f090170;
	public static int id7f090171;
	public static int id7f090172;
	public static int id7f090173;
	public static int id7f090174;
	public static int id7f090176;
	public static int id7f0901da;
	public static int id7f0901e5;
	public static int id7f0901e6;
	public static int id7f09021c;
	public static int id7f09021d;
	public static int id7f09021f;
	public static int id7f090220;
	public static int id7f090221;
	public static int id7f090222;
	public static int id7f090223;
	public static int id7f090087;
	public static int id7f090224;
	public static int id7f090092;
	public static int id7f09022e;
	public static int id7f090094;
	public static int id7f09023c;
	public static int id7f09009e;
	public static int id7f090244;
	public static int id7f0900a1;
	public static int id7f0900a6;
	public static int id7f0900b6;
	public static int id7f0900b8;
	public static int id7f0900b9;
	public static int id7f0900f5;
	public static int id7f090112;
	public static int id7f090136;
	public static int id7f090137;
	public static int id7f090138;
	public static int id7f09013b;
	public static int id7f09013d;
	public static int id7f09013e;
	public static int id7f090140;
	public static int id7f090147;
	public static int id7f09014f;
	public static int id7f090151;
	public static int id7f090152;
	public static int id7f090153;
	public static int id7f090154;
	public static int id7f090156;
	public static int id7f090157;
	
	static {
		// The number matches the name's hex: 0x7f090158 is 2130706432 + 590168 = 2131296600.
		// Later, id7f090087 gives 2130706432 + 589959 = 2131296391 in the same way.
		id7f090158 = 2131296600;
		id7f090159 = 2131296601;
		id7f09015a = 2131296602;
		id7f09015d = 2131296605;
		id7f090164 = 2131296612;
		id7f090166 = 2131296614;
		id7f09016a = 2131296618;
		id7f09016d = 2131296621;
		id7f09016e = 2131296622;
		id7f09016f = 2131296623;
		id7f090170 = 2131296624;
		id7f090171 = 2131296625;
		id7f090172 = 2131296626;
		id7f090173 = 2131296627;
		id7f090174 = 2131296628;
		id7f090176 = 2131296630;
		id7f0901da = 2131296730;
		id7f0901e5 = 2131296741;
		id7f0901e6 = 2131296742;
		id7f09021c = 2131296796;
		id7f09021d = 2131296797;
		id7f09021f = 2131296799;
		id7f090220 = 2131296800;
		id7f090221 = 2131296801;
		id7f090222 = 2131296802;
		id7f090223 = 2131296803;
		// A lower number among higher ones. This is harmless, because each assignment touches a
		// distinct field and none depends on another.
		id7f090087 = 2131296391;
		id7f090224 = 2131296804;
		id7f090092 = 2131296402;
		id7f09022e = 2131296814;
		id7f090094 = 2131296404;
		id7f09023c = 2131296828;
		id7f09009e = 2131296414;
		id7f090244 = 2131296836;
		id7f0900a1 = 2131296417;
		id7f0900a6 = 2131296422;
		id7f0900b6 = 2131296438;
		id7f0900b8 = 2131296440;
		id7f0900b9 = 2131296441;
		id7f0900f5 = 2131296501;
		id7f090112 = 2131296530;
		id7f090136 = 2131296566;
		id7f090137 = 2131296567;
		id7f090138 = 2131296568;
		id7f09013b = 2131296571;
		id7f09013d = 2131296573;
		id7f09013e = 2131296574;
		id7f090140 = 2131296576;
		id7f090147 = 2131296583;
		id7f09014f = 2131296591;
		id7f090151 = 2131296593;
		id7f090152 = 2131296594;
		id7f090153 = 2131296595;
		id7f090154 = 2131296596;
		id7f090156 = 2131296598;
		id7f090157 = 2131296599;
	}
}
