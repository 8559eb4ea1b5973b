/*
 * Pairs two identifier arrays with index fields that name their positions; the Index0 fields rely
 * on Java's default 0. For example, styleableIdList[idListIndex4] is 2130969355, so reordering an
 * array means renumbering its index fields.
 */
package app.theme.resources;

public abstract class ThemeStyleable {
	// Indices into styleableAttrIds
	public static int attrIdsIndex0;
	public static int attrIdsIndex1 = 1;
	// Indices into styleableIdList
	public static int idListIndex0;
	public static int idListIndex1 = 1;
	public static int idListIndex2 = 2;
	public static int idListIndex3 = 3;
	public static int idListIndex4 = 4;
	public static int idListIndex5 = 5;
	public static int idListIndex6 = 6;
	public static int[] styleableAttrIds;
	public static int[] styleableIdList;
	
	static {
		styleableAttrIds = new int[] { 2130969289, 2130969867 };
		// Seven elements, so idListIndex0 through idListIndex6 are all in range.
		styleableIdList = new int[] { 16842931, 2130969304, 2130969305, 2130969306, 2130969355, 2130969365, 2130969366 };
	}
}
