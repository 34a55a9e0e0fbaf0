/*
 * Holds four int constants; each exceeds ENTRY_0000 by its hex suffix, so ENTRY_0006 is 6 above
 * it.
 */
package library.resources.shared.ids;

public final class IdsGroup1 {
	public static final int ENTRY_0000 = 2131034112;
	public static final int ENTRY_0001 = 2131034113;
	public static final int ENTRY_0004 = 2131034116;
	public static final int ENTRY_0006 = 2131034118;
}
