// Stand-in for the B4J runtime's BA class (the runtime is not served by any registry):
// only the members this project calls. The host program sets debugMode and packageName.
package anywheresoftware.b4a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BA {
	/** Marks classes that the B4J IDE hides from the user. */
	@Retention(RetentionPolicy.CLASS)
	public @interface Hide {
	}

	public static boolean debugMode = false;
	public static String packageName = "";

	public static void Log(String message) {
		System.out.println(message);
	}

	public static void LogError(String message) {
		System.err.println(message);
	}
}
