package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class OldBrowserTest {
	@Test
	public void oldBrowserBlocksSplitIntoAModuleScriptAndAnES5Script() throws Exception {
		// the Else If inside must leave the If level as it found it, or the block's Else is missed
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim a As List = Array(1)\n\tDim b As List = Array(2, 3)\n"
				+ "\tIf BANano.OLDBROWSER Then\n\t\tIf a.Size > 5 Then\n\t\tElse If a.Size > 4 Then\n\t\tEnd If\n\t\ta.AddAll(b)\n"
				+ "\tElse\n\t\ta.AddAll(b)\n\tEnd If\n\tLog(a.Size)\n"
				// a module script runs in strict mode: the loop key and the RegEx match must be declared
				+ "\tDim m As Map = CreateMap(\"x\": 3, \"y\": 10)\n\tDim sum As Int\n\tFor Each v As Int In m.Values\n\t\tsum = sum + v\n\tNext\n"
				+ "\tDim r As BANanoRegEx\n\tr.InitializePattern(\"/b+/\")\n\tLog(\"sum \" & sum & \" found \" & r.Exec(\"aabbbc\"))\nEnd Sub\n\nSub LaterWait 'IgnoreDeadCode\n\tSleep(10)\nEnd Sub\n\n#If CSS\nbody { color: red; }\n#End If\n");
		BANano.SupportOldBrowsers = true;
		try {
			p.build();
		} finally {
			BANano.SupportOldBrowsers = false;
		}
		String es5 = p.read("app.es5.js"), css = p.read("app.css");
		assertTrue(p.js.contains("if (true) {_a.push(..._b);}") && !p.js.contains("push.apply"));
		assertTrue(es5.contains("_a.push.apply(_a,_b);}") && !es5.contains("..."));
		assertTrue(p.js.contains("this.laterwait=") && !es5.contains("laterwait"));
		assertEquals("", TestProject.run("node", "--check", p.out + "/app.js") + TestProject.run("node", "--check", p.out + "/app.es5.js"));
		assertTrue(p.read("index.html").contains("<script type=\"module\" src=\"app.js\"></script>\n<script nomodule src=\"app.es5.js\"></script>"));
		assertEquals(css.indexOf("red"), css.lastIndexOf("red"));
		// served, as module scripts must be: in strict mode and in its own scope
		assertEquals("3\nsum 13 found bbb\n", ServedPagesTest.run(p, null, new CountDownLatch(0), null));
	}

	@Test
	public void addAllOutsideAnOldBrowserBlockWarns() throws Exception {
		// neither branch warns: the Else branch never reaches old browsers
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim a As List = Array(1)\n\tIf BANano.OLDBROWSER Then\n\t\ta.AddAll(a)\n\tElse\n\t\ta.AddAll(a)\n\tEnd If\n\ta.AddAll(a)\nEnd Sub\n");
		BANano.mShowWarningsUnsupportedForOldBrowsers = true;
		try {
			p.build();
		} finally {
			BANano.mShowWarningsUnsupportedForOldBrowsers = false;
		}
		assertEquals(1, p.log.split("The method AddAll will not work in old browsers", -1).length - 1);
	}
}
