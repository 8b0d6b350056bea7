/*
 * Builds pages around BANano's script-side objects and checks the lines they log in Chromium or
 * Node, plus the translator's error for unknown members. The objects covered are media queries,
 * mutation observers, promises, await results and futures, regular expressions and the BANano
 * helper.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptObjectsTest {
	@Test
	public void mediaQueryCallsTheMatchedSubOfItsModule() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim mq As BANanoMediaQuery\n\tmq.Initialize(\"(min-width: 10px)\")\n"
				+ "\tLog(mq.GetField(\"matches\"))\n\tTools.Go\nEnd Sub\n\nSub mq_Matched\n\tLog(\"main\")\nEnd Sub\n")
				.module("Tools", "StaticCode", "Sub Process_Globals\n\tPrivate q As BANanoMediaQuery\nEnd Sub\n\n"
						+ "Public Sub Go\n\tq.Initialize(\"(min-width: 10px)\")\nEnd Sub\n\n"
						+ "Sub q_Matched\n\tLog(\"tools\")\nEnd Sub\n");
		p.build();
		// the handler runs at once and on each change to a match; a code module's sub too
		assertEquals("main\ntrue\ntools\n", p.chromium());
	}

	@Test
	public void mutationObserverReportsTheRecords() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim target As BANanoElement\n\ttarget.Initialize(\"#body\")\n"
				+ "\tDim mo As BANanoMutationObserver\n\tmo.Initialize(\"Obs\")\n\tmo.ChildList(True)\n\tmo.Attributes(True)\n"
				+ "\tmo.AttributeOldValue(True)\n\tmo.Observe(target.ToObject)\n\ttarget.Append(\"<p></p>\")\n"
				+ "\ttarget.SetAttr(\"title\", \"a\")\n\ttarget.SetAttr(\"title\", \"b\")\nEnd Sub\n\n"
				+ "Sub Obs_Callback(records As List, observer As BANanoMutationObserver)\n"
				+ "\tFor Each r As BANanoMutationRecord In records\n"
				+ "\t\tLog(r.TypeRecord & \" \" & r.AddedNodes.Length & \" \" & r.AttributeName & \" \" & r.OldValue)\n\tNext\n"
				+ "\tobserver.Disconnect\nEnd Sub\n");
		p.build();
		// All three changes arrive in one callback: the appended p, then two title changes whose
		// old values are null and a.
		assertEquals("childList 1 null null\nattributes 0 title null\nattributes 0 title a\n", p.chromium());
	}

	@Test
	public void promiseCallSubSettlesThroughTheCalledSub() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim p As BANanoPromise\n\tDim res As Object\n"
				+ "\tp.CallSub(Me, \"Work\", Array(5))\n\tp.SetField(\"tag\", 7)\n\tLog(p.GetField(\"tag\"))\n"
				+ "\tp.Then(res)\n\t\tLog(\"then \" & res)\n\t\tDim q As BANanoPromise\n"
				+ "\t\tq.NewStart\n\t\t\t#If JavaScript\n\t\t\treject('no');\n\t\t\t#End If\n\t\tq.NewEnd\n"
				+ "\t\tq.Then(Null)\n\t\tq.Else(res)\n\t\t\tLog(\"else \" & res)\n\t\tq.Finally\n\t\t\tLog(\"finally\")\n\t\tq.End\n"
				+ "\tp.End\nEnd Sub\n\n"
				+ "Sub Work(n As Int)\n\t#If JavaScript\n\t_BANp.resolve(_n * 2);\n\t#End If\nEnd Sub\n");
		p.build();
		// GetField and SetField work on the promise variable
		assertEquals("7\nthen 10\nelse no\nfinally\n", p.node());
	}

	@Test
	public void awaitResultAndFutureReadTheirValues() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tShow(CreateMap(\"_result\": 3, \"_error\": \"none\"), 4)\nEnd Sub\n\n"
				+ "Sub Show(ar As BANanoAwaitResult, fut As Future)\n\tLog(ar.Result & \" \" & ar.Error & \" \" & fut.Value)\n\tfut.Bogus\nEnd Sub\n");
		p.build();
		assertTrue(p.log.contains("[ERROR 59]: [Main,show: 11] bogus is not supported in Future!"));
		// A map with _result and _error keys is read as the await result, and a plain 4 passed as
		// the Future gives Value 4.
		assertEquals("3 none 4\n", p.node());
	}

	@Test
	public void regExMatchesTestsReplacesAndSearches() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim re As BANanoRegEx\n\tre.InitializePattern(\"/a(b+)c/i\")\n"
				+ "\tDim m As String = re.Exec(\"xabbc\")\n\tLog(m & \" \" & re.Test(\"ABC\") & \" \" & re.Global & \" \" & re.Source)\n"
				+ "\tDim all As List = re.ExecAll(\"zzabc\")\n\tLog(re.GetIndex(all) & \" \" & all.Get(1))\n"
				+ "\tLog(re.ReplacePattern(\"abcabc\", \"/b/g\", \"-\") & \" \" & re.SearchString(\"lexc.max2\", \"x\"))\n\tLog(\"in \" & re.Exec(\"xabc\"))\nEnd Sub\n");
		p.build();
		// The i flag makes Test of ABC true, and without g, Global is false. ExecAll on zzabc
		// finds the match at index 2 with b as its first group. Replacing every b in abcabc gives
		// a-ca-c, and x sits at index 2 of lexc.max2.
		assertEquals("abbc true false a(b+)c\n2 b\na-ca-c 2\nin abc\n", p.node());
	}

	@Test
	public void bananoObjectGivesBase64AndTheIsChecks() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim s As String = BANano.Btoa(\"hello\")\n"
				+ "\tLog(s & \" \" & BANano.Atob(s) & \" \" & BANano.IsNumber(3) & \" \" & BANano.IsEmail(\"a@b\") & \" \" & BANano.IsNull(Null))\n"
				+ "\tBANano.Foo(1)\nEnd Sub\n");
		p.build();
		assertTrue(p.log.contains("[ERROR 02]: [Main,banano_ready: 8] foo is not supported in BANano!"));
		// hello encodes to aGVsbG8= and decodes back, while a@b is reported as no email.
		assertEquals("aGVsbG8= hello true false true\n", p.node());
	}
}
