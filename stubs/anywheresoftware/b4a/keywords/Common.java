// Stand-in for the B4J runtime's Common keywords: only the members this project calls.
package anywheresoftware.b4a.keywords;

public class Common {
	public static final String CRLF = "\n";

	public static class Colors {
		public static final int Red = 0xFFFF0000;
	}

	/** Prints a log line with its position; the B4J IDE shows such a position as a link to the source line. */
	public static void LogImpl(String position, String message, int color) {
		System.out.println(position + ": " + message);
	}
}
