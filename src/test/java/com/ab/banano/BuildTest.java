/*
 * Builds a project of a main module, two code modules whose globals depend on each other, and a
 * class. It checks that app.js passes node's syntax check, that index.html loads app.js, and that
 * p.chromium() returns the one expected log line.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
	@Test
	public void buildsAProjectIntoAPageThatRunsItsReadySub() throws Exception {
		// Tools' global reads those of Zeta and Main: their instances are created first
		TestProject p = new TestProject("Sub Process_Globals\n\tPublic Extra As Int = 0\nEnd Sub\n\n"
				+ "Sub BANano_Ready\n\tDim c As Counter\n\tc.Initialize(40)\n\tLog(Tools.Twice(c.Add(1)))\nEnd Sub\n")
				.module("Zeta", "StaticCode", "Sub Process_Globals\n\tPublic Two As Int = 2\nEnd Sub\n")
				.module("Tools", "StaticCode", "Sub Process_Globals\n\tPrivate Factor As Int = Zeta.Two + Main.Extra\nEnd Sub\n\n"
						+ "Public Sub Twice(Value As Int) As Int\n\tReturn Value * Factor\nEnd Sub\n")
				.module("Counter", "Class", "Sub Class_Globals\n\tPrivate Total As Int\nEnd Sub\n\n"
						+ "Public Sub Initialize(Start As Int)\n\tTotal = Start\nEnd Sub\n\n"
						+ "Public Sub Add(n As Int) As Int\n\tTotal = Total + n\n\tReturn Total\nEnd Sub\n");
		p.build();
		assertEquals("", TestProject.run("node", "--check", p.out + "/app.js"));
		assertTrue(p.read("index.html").contains("<script src=\"app.js\"></script>"));
		// Counter starts at 40 and Add(1) gives 41; Factor is Zeta.Two + Main.Extra = 2 + 0 = 2,
		// so Twice returns 82.
		assertEquals("82\n", p.chromium());
	}
}
