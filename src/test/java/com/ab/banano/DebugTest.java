/*
 * Checks how build errors point back to source lines. With File.DirApp on a folder holding B4J's
 * debug-mode sources, each shell debug line number is paired in order with the compiled sub's
 * RDebugUtils.currentLine values. Errors are then keyed by the string its LogImpl call carries.
 * Without those files, errors name the module and line. The static settings each test changes are
 * put back afterwards.
 */
package com.ab.banano;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;
import org.junit.After;
import org.junit.Test;

public class DebugTest {
	// lines 5 and 6 of the main module: the Sub line and the Log line
	static final String READY = "Sub BANano_Ready\n\tLog(Bar)\n\tLog(\"here\")\nEnd Sub\n";

	/**
	 * File.DirApp, BA.packageName and ShowLogPosition are static, so later tests would otherwise
	 * build with this test's values.
	 */
	@After
	public void reset() {
		File.DirApp = System.getProperty("user.dir");
		BA.packageName = "";
		BANano.ShowLogPosition = false;
	}

	@Test
	public void mapsTheLinesOfTheCompiledSourcesIntoJumpLogs() throws Exception {
		TestProject p = new TestProject(READY);
		// what B4J writes for the app in debug mode: the shell's debug line numbers and the
		// compiled source's line numbers of each sub, in the same order
		p.file("objects/shell/src/b4j/example/main_subs_0.java", "public static RemoteObject  _banano_ready() throws Exception{\n"
				+ "if (RapidSub.canDelegate(\"banano_ready\")) { return null;}\n"
				+ " BA.debugLineNum = 5;BA.debugLine=\"Sub BANano_Ready\";\n BA.debugLineNum = 6;BA.debugLine=\"Log(Bar)\";\n}\n");
		p.file("objects/src/b4j/example/main.java", "public static String  _banano_ready() throws Exception{\n"
				+ "if (Debug.shouldDelegate(ba, \"banano_ready\", false))\n\t {return null;}\n"
				+ "RDebugUtils.currentLine=131072;\nRDebugUtils.currentLine=131073;\n"
				+ "anywheresoftware.b4a.keywords.Common.LogImpl(\"5131073\",\"BANanoLOGS\",0);\n}\n");
		File.DirApp = p.dir + "/objects";
		BA.packageName = "b4j.example";
		BANano.ShowLogPosition = true;
		p.build(true);
		assertTrue(p.log, p.log.contains("Jump Logs activated: 5\n5131073: BANano does not support bar."));
		assertFalse(p.log.contains("[ERROR 21]"));
		assertTrue(p.js, p.js.contains("console.log('\u25a0[Main: 7]',\"here\")"));
	}

	@Test
	public void jumpLogsOfCallsIntoAnotherModulePointIntoTheCallersLine() throws Exception {
		// main's lines 7 and 8 call a code module and a class; their own subs have lines 7 and 8 too
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim c As Counter\n\tHelper.Nope(1)\n\tc.Nope(1)\nEnd Sub\n")
				.module("Helper", "StaticCode", "Sub Process_Globals\nEnd Sub\n")
				.module("Counter", "Class", "Sub Class_Globals\nEnd Sub\n\nPublic Sub Initialize\nEnd Sub\n")
				.file("objects/shell/src/b4j/example/main_subs_0.java", "if (RapidSub.canDelegate(\"banano_ready\")) {}\n"
						+ "BA.debugLineNum = 5;\nBA.debugLineNum = 6;\nBA.debugLineNum = 7;\nBA.debugLineNum = 8;\n")
				.file("objects/src/b4j/example/main.java", "if (Debug.shouldDelegate(ba, \"banano_ready\", false))\n"
						+ "RDebugUtils.currentLine=131072;\nRDebugUtils.currentLine=131073;\nRDebugUtils.currentLine=131074;\nRDebugUtils.currentLine=131075;\n"
						+ "anywheresoftware.b4a.keywords.Common.LogImpl(\"5131075\",\"BANanoLOGS\",0);\n");
		for (String m : new String[] { "helper", "counter" }) {
			p.file("objects/shell/src/b4j/example/" + m + "_subs_0.java", "if (RapidSub.canDelegate(\"other\")) {}\nBA.debugLineNum = 7;\nBA.debugLineNum = 8;\n")
					.file("objects/src/b4j/example/" + m + ".java", "if (Debug.shouldDelegate(ba, \"other\", false))\nRDebugUtils.currentLine=262144;\nRDebugUtils.currentLine=262145;\n");
		}
		File.DirApp = p.dir + "/objects";
		BA.packageName = "b4j.example";
		p.build(true);
		assertTrue(p.log, p.log.contains("5131074: nope was neither found as global variable, nor method in helper!"));
		assertTrue(p.log, p.log.contains("5131075: nope was neither found as global variable, nor method in counter!"));
	}

	@Test
	public void reportsTheModuleAndLineWithoutTheCompiledSources() throws Exception {
		TestProject p = new TestProject(READY);
		File.DirApp = p.dir.getPath();
		p.build(true);
		assertTrue(p.log, p.log.contains("[ERROR 21]: [Main,banano_ready: 6] bar is not supported in BANano!"));
	}
}
