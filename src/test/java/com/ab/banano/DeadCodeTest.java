/*
 * Checks dead code removal. A plain build keeps subs reached from BANano_Ready, subs marked
 * 'IgnoreDeadCode, and event subs whose names a class builds at run time. It also keeps the JsLib
 * module whose inline JavaScript main uses, and drops the rest. build(true) keeps the unused sub
 * and module as well.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeadCodeTest {
	@Test
	public void releaseBuildLeavesOutTheSubsAndModulesNothingUses() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tLog(Used(1))\n\tDim b As Button\n\tb.Initialize(Me, \"Btn\")\n\tb.Click\n"
				+ "#If JavaScript\n\tconsole.log(jsLibHelper(3));\n#End If\nEnd Sub\n\n"
				+ "Sub Used(n As Int) As Int\n\tReturn n + 1\nEnd Sub\n\n"
				+ "Sub Unused\n\tLog(\"unused\")\nEnd Sub\n\n"
				+ "Sub Marked 'IgnoreDeadCode\n\tLog(\"marked\")\nEnd Sub\n\n"
				+ "Sub Btn_Click\n\tLog(\"clicked\")\nEnd Sub\n\nSub Btn_Changed(v As Int)\n\tLog(\"changed \" & v)\nEnd Sub\n\n"
				+ "Sub Other_Changing\nEnd Sub\n")
				// a class raises its events by a name made of its event name: the subs ending with its literal part are kept
				.module("Button", "Class", "Sub Class_Globals\n\tPrivate mCallBack As Object\n\tPrivate mEventName As String\n\tPrivate T As Timer\nEnd Sub\n\n"
						+ "Public Sub Initialize(CallBack As Object, EventName As String)\n\tmCallBack = CallBack\n\tmEventName = EventName\n"
						+ "\tT.Initialize(\"T\", 5)\n\tT.Enabled = True\nEnd Sub\n\n"
						+ "Sub T_Tick\n\tT.Enabled = False\n\tLog(\"tick\")\nEnd Sub\n\n"
						+ "Public Sub Click\n\tCallSub(mCallBack, \"Btn_Click\")\n\tCallSub2(mCallBack, mEventName & \"_Changed\", 5)\nEnd Sub\n")
				// nothing calls this module, but its JavaScript block is used from main's
				.module("JsLib", "StaticCode", "#If JavaScript\nfunction jsLibHelper(n) { return n * 3; }\n#End If\n")
				.module("Spare", "StaticCode", "Sub Process_Globals\nEnd Sub\n\nPublic Sub Go\n\tLog(1)\nEnd Sub\n");
		String js = p.build();
		assertTrue(js, js.contains("this.used=") && js.contains("this.marked=") && js.contains("this.btn_click=") && js.contains("this.t_tick="));
		assertFalse(js, js.contains("this.unused=") || js.contains("spare") || js.contains("other_changing"));
		// Traced: Used(1) is 2, Click calls Btn_Click and then Btn_Changed with 5, jsLibHelper(3)
		// is 9, and the 5 ms timer's tick comes last.
		assertEquals("2\nclicked\nchanged 5\n9\ntick\n", p.node());
		js = p.build(true);
		// Unused and Spare, dropped by the plain build, are back in this one.
		assertTrue(js, js.contains("this.unused=") && js.contains("banano_app_spare"));
	}
}
