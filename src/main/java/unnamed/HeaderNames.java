/*
 * Holds the plain From and To header names in private static strings.
 */
package unnamed;

public final class HeaderNames {
	private static String FROM_HEADER = "From";
	private static String TO_HEADER = "To";
}
