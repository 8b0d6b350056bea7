package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeadCodeTest {
	@Test
	public void releaseBuildLeavesOutTheSubsAndModulesNothingUses() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tLog(Used(1))\n\tDim b As Button\n\tb.Initialize(Me)\n\tb.Click\nEnd Sub\n\n"
				+ "Sub Used(n As Int) As Int\n\tReturn n + 1\nEnd Sub\n\n"
				+ "Sub Unused\n\tLog(\"unused\")\nEnd Sub\n\n"
				+ "Sub Marked 'IgnoreDeadCode\n\tLog(\"marked\")\nEnd Sub\n\n"
				+ "Sub Btn_Click\n\tLog(\"clicked\")\nEnd Sub\n")
				.module("Button", "Class", "Sub Class_Globals\n\tPrivate mCallBack As Object\n\tPrivate T As Timer\nEnd Sub\n\n"
						+ "Public Sub Initialize(CallBack As Object)\n\tmCallBack = CallBack\n\tT.Initialize(\"T\", 5)\n\tT.Enabled = True\nEnd Sub\n\n"
						+ "Sub T_Tick\n\tT.Enabled = False\n\tLog(\"tick\")\nEnd Sub\n\n"
						+ "Public Sub Click\n\tCallSub(mCallBack, \"Btn_Click\")\nEnd Sub\n")
				.module("Spare", "StaticCode", "Sub Process_Globals\nEnd Sub\n\nPublic Sub Go\n\tLog(1)\nEnd Sub\n");
		String js = p.build();
		assertTrue(js, js.contains("this.used=") && js.contains("this.marked=") && js.contains("this.btn_click=") && js.contains("this.t_tick="));
		assertFalse(js, js.contains("this.unused=") || js.contains("spare"));
		assertEquals("2\nclicked\ntick\n", p.node());
		js = p.build(true);
		assertTrue(js, js.contains("this.unused=") && js.contains("banano_app_spare"));
	}
}
