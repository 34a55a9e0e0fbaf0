/*
 * Holds a single int constant, ENTRY_0002, and nothing else.
 */
package library.resources.shared.ids;

public final class IdsGroup2 {
	public static final int ENTRY_0002 = 2131361794;
}
