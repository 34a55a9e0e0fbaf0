/*
 * Holds four int constants spaced by their hex suffixes: ENTRY_00BE is 4 above ENTRY_00BA.
 */
package library.resources.shared.ids;

public final class IdsGroup4 {
	public static final int ENTRY_00BA = 2131755194;
	public static final int ENTRY_00BE = 2131755198;
	public static final int ENTRY_0130 = 2131755312;
	public static final int ENTRY_0182 = 2131755394;
}
