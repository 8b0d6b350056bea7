// Stand-in for the B4J runtime's File object: only the members this project calls.
package anywheresoftware.b4a.objects.streams;

public class File {
	/** The running app's folder; the host program sets it. */
	public static String DirApp = System.getProperty("user.dir");

	public static String getDirApp() {
		return DirApp;
	}
}
