/*
 * Holds AS3 header names and a default AS3 version in private static strings.
 */
package unnamed;

public final class As3HeaderNames {
	private static String AS3_VERSION_HEADER = "AS3-Version";
	private static String AS3_FROM_HEADER = "AS3-From";
	private static String AS3_TO_HEADER = "AS3-To";
	private static String DEFAULT_AS3_VERSION = "1.1";
}
