/*
 * Holds four int constants; ENTRY_00F0 is 0xEF, or 239, above ENTRY_0001, matching their suffixes.
 */
package library.resources.shared.ids;

public final class IdsGroup3 {
	public static final int ENTRY_0001 = 2131689473;
	public static final int ENTRY_0002 = 2131689474;
	public static final int ENTRY_00F0 = 2131689712;
	public static final int ENTRY_00F1 = 2131689713;
}
