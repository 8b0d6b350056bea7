/*
 * Builds small programs whose BANano_Ready bodies are written with semicolons for line breaks.
 * Most tests check emitted JavaScript fragments, that app.js passes node --check, and what the run
 * prints; the last test checks only the error log. Because BANano.ShowLogPosition is static, the
 * test that turns it on resets it in finally.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Language jobs L19-L22 and L26-L37 of spec/jobs.md, each through BANano.Build. */
public class LanguageRuntimeTest {
	/**
	 * Each ; becomes a line break, so a body fits in one Java string; a semicolon inside a B4J
	 * string literal would be split as well.
	 */
	static String ready(String body) {
		return "Sub BANano_Ready\n" + body.replace(";", "\n") + "\nEnd Sub\n";
	}

	static void has(String text, String... parts) {
		for (String s : parts) {
			assertTrue(s + " in\n" + text, text.contains(s));
		}
	}

	/**
	 * node --check prints nothing when app.js parses, so an empty result means valid syntax; the
	 * JavaScript is returned for has.
	 */
	static String parses(TestProject p) throws Exception {
		assertEquals("", TestProject.run("node", "--check", p.out + "/app.js"));
		return p.js;
	}

	// L32 (StringBuilder L19 and Sleep L29 run in RuntimeTest): constants and the format getter
	@Test
	public void dateTimeConstantsAndFormat() throws Exception {
		TestProject p = new TestProject(ready("DateTime.SetTimeZone(2);DateTime.DateFormat = \"yyyy-MM-dd\";Log(DateTime.TicksPerDay / "
				+ "DateTime.TicksPerHour * DateTime.TicksPerMinute / DateTime.TicksPerSecond + DateTime.TimeZoneOffset & DateTime.DateFormat)"));
		p.build();
		has(p.js, "console.log(DateTime.TicksPerDay()/DateTime.TicksPerHour()*DateTime.TicksPerMinute()/DateTime.TicksPerSecond()"
				+ "+DateTime.TimeZoneOffset()+DateTime.GetDateFormat());");
		// Traced: 86,400,000 / 3,600,000 = 24, times 60,000 is 1,440,000, over 1,000 is 1440, and
		// plus the offset 2 gives 1442, followed by the format.
		assertEquals("1442yyyy-MM-dd\n", p.node());
	}

	// L20, L21, L33, L34, L35
	@Test
	public void arraysSmartStringsIsJsonAndCasts() throws Exception {
		TestProject p = new TestProject(ready("Dim arr() As Int = Array As Int(1, 2, 3);arr(0) = 5;Dim n As Int = arr(0) + arr.Length;"
				+ "Log($\"n=${n + 1} [${arr(2)}]\"$);Log($\"[BANCLEAN]<b>\n  ${n}</b>\"$);Dim o As Object = \"abc\";"
				+ "If o Is String And n > 1 Then Log(GetType(o));"
				+ "Dim jp As JSONParser;jp.Initialize(\"{\"\"a\"\":[1,2]}\");Dim m As Map = jp.NextObject;Dim jg As JSONGenerator;"
				+ "jg.Initialize(m);Log(jg.ToString);Log(jg.ToPrettyString(1));Log(o.As(String).ToUpperCase)"));
		p.build();
		has(parses(p), "_arr=[1,2,3];_arr[0]=5;_n=_arr[0]+_arr.length;", "console.log(\"n=\" + (_n+1) + \" [\" + (_arr[2]) + \"]\");",
				"if (is.string(_o) && _n>1) {console.log(typeof _o);}", "_jp=JSON.parse(", "JSON.stringify(_jg, null, 1)");
		// Traced: arr becomes [5, 2, 3] and n = 5 + 3 = 8; [BANCLEAN] drops the newline and
		// indent, giving <b>8</b>; ToPrettyString(1) indents by one space.
		assertEquals("n=9 [3]\n<b>8</b>\nstring\n{\"a\":[1,2]}\n{\n \"a\": [\n  1,\n  2\n ]\n}\nABC\n", p.node());
	}

	// L22, L26, L27, L37
	@Test
	public void inlineJavaScriptConditionalCodeLogsAndJavaFX() throws Exception {
		TestProject p = new TestProject(ready("Dim n As Int = 4;#If JavaScript;console.log(\"raw \" + hello());#End If;"
				+ "#If JavaScriptSmart;console.log(${n * 2});#End If;#If B4J;Log(\"desktop\");#Else;Log(\"browser\");#End If;"
				+ "LogDebug(\"dbg\");LogColor(\"hi\", xui.Color_Red);LogColor(\"argb\", xui.Color_ARGB(128, 10, 20, 30));"
				+ "LogError(\"bad \" & n);Dim fx As JFX;fx.Msgbox(Null, \"a\", \"b\");Log(\"a\" & fx.Foo & \"b\")")
				+ "#If JavaScript\nfunction hello() { return \"hi \" + modSmart; }\n#End If\n"
				// module-level smart JavaScript runs outside the module's function: the global is read from its instance
				+ "Sub Process_Globals\n\tPrivate Count As Int = 3\nEnd Sub\n#If JavaScriptSmart\nvar modSmart = ${Count};\n#End If\n");
		p.build();
		has(parses(p), "console.log('%c'+'\u25a0', 'color: #ff0000',\"hi\")", "'color: rgba(10,20,30,0.5019607843137255)'",
				"console.log('%c'+'\u25a0', 'color: #FF0000',\"bad \"+_n)", "_fx=null;};}");
		// With %c the style argument is consumed, so each colored line prints ■ and its text, and
		// alpha 128 becomes 128/255. The sub ends after _fx=null, so the Msgbox and fx.Foo lines
		// print nothing.
		assertEquals("raw hi 3\n8\nbrowser\ndbg\n\u25a0 hi\n\u25a0 argb\n\u25a0 bad 4\n", p.node());
		BANano.ShowLogPosition = true;
		try {
			p.build(true);
		} finally {
			BANano.ShowLogPosition = false;
		}
		// LogDebug is the 14th line and reported as 18, and LogColor follows at 19.
		has(parses(p), "console.log('\u25a0[Main: 18]',\"dbg\")", "console.log('%c'+'\u25a0[Main: 19]', 'color: #ff0000',\"hi\")");
	}

	// L28, L30, L31
	@Test(timeout = 120000)
	public void timerWaitForAndCallSub() throws Exception {
		TestProject p = new TestProject("Sub Process_Globals\n\tPrivate tmr As Timer\n\tPrivate Count As Int\nEnd Sub\n\n"
				+ ready("tmr.Initialize(\"Tmr\", 5);tmr.Enabled = True;Wait For (Work(4)) Complete (r As Int);Log(r);"
				+ "Dim rs As ResumableSub = Work(5);Wait For (rs) Complete (r2 As Int);Log(r2);Log(ResumableSub);"
				+ "Log(CallSub2(Me, \"Twice\", 3) + 1);CallSubDelayed3(Tools, \"Show\", \"a\", \"b\");Wait For Done (v As Int);Log(v * 10);"
				// a bare Wait For in a code module and in two instances of a class, each resuming its own wait
				+ "Relay.Start;Dim w1, w2 As Relay2;w1.Initialize;w2.Initialize;w1.Start;w2.Start;Sleep(100);"
				+ "CallSub2(Relay, \"Ping_Done\", 7);CallSub2(w1, \"Ping_Done\", 1);CallSub2(w2, \"Ping_Done\", 2)")
				+ "Sub Tmr_Tick\n\tCount = Count + 1\n\tIf Count = 3 Then\n\t\ttmr.Enabled = False\n\t\tCallSub2(Me, \"Done\", Count)\n\tEnd If\nEnd Sub\n"
				+ "Sub Work(n As Int) As ResumableSub\n\tReturn n * 2\nEnd Sub\nSub Twice(x As Int) As Int\n\tReturn x * 2\nEnd Sub\n")
				.module("Tools", "StaticCode", "Sub Process_Globals\nEnd Sub\nPublic Sub Show(a As String, b As String)\n\tLog(a & b)\nEnd Sub\n")
				.module("Relay", "StaticCode", "Sub Process_Globals\nEnd Sub\n" + RELAY)
				.module("Relay2", "Class", "Sub Class_Globals\nEnd Sub\nPublic Sub Initialize\nEnd Sub\n" + RELAY);
		p.build();
		has(parses(p), "this.__tmr={};", "_B.__tmr.eventname=\"tmr\";_B.__tmr.interval=5;", "_B._tmr=setInterval(_B.tmr_tick, _B.__tmr.interval)",
				"clearInterval(_B._tmr);", "_r=await _B['work'](4,_B);", "_r2=await _rs;", "this.work=async function",
				"_banano_app_tools[(\"Show\").toLowerCase()](\"a\",\"b\",_B)", "_banano_app.done=async function(_v,_B)");
		// Traced: Work gives 8 and 10, Log(ResumableSub) prints an empty line, and Twice(3) + 1 is
		// 7. The delayed Show prints ab, and the third tick calls Done with 3, giving 30. After
		// the Sleep, each Ping_Done call resumes its waiting Start in call order.
		assertEquals("8\n10\n\n7\nab\n30\nrelay got 7\nrelay got 1\nrelay got 2\n", p.node());
	}

	/**
	 * One Start body shared by the code module Relay and the class Relay2: it waits for Ping_Done
	 * and logs the value.
	 */
	static final String RELAY = "Public Sub Start\n\tWait For Ping_Done (n As Int)\n\tLog(\"relay got \" & n)\nEnd Sub\n";

	// the mistakes L19-L36 report
	@Test
	public void unsupportedCodeIsReported() throws Exception {
		TestProject p = new TestProject("Sub Process_Globals\n\tPrivate tmr As Timer\n\tPrivate t2 As Timer\nEnd Sub\n\n"
				+ ready("Dim sb As StringBuilder;sb.Clear;Dim u As String = $\"${nope}\"$;#If DEBUG;#End If;"
				+ "tmr.Initialize(\"Tmr\", 5);tmr.Enabled = u;tmr.Start;t2.Initialize(\"Nope\", 5);t2.Enabled = True;Wait Until u = 1;"
				+ "Log(DateTime.Yesterday);Dim o As Object;If o Is Person Then;End If;Dim jg As JSONGenerator;jg.Validate;"
				+ "Dim jp As JSONParser;jp.Foo;Dim k As Int = o.As(Widget);File.Exists(\"a\", \"b\");Regex.Split(\",\", \"a,b\");ExitApplication")
				+ "Sub Tmr_Tick\nEnd Sub\n");
		p.build();
		// Tmr_Tick exists, so only t2 is reported, once for its event name Nope and once for its
		// variable name; sb.Clear is the 8th line and reported at 12.
		has(p.log, "[ERROR 19]: [Main,banano_ready: 12] clear is not supported", "[ERROR 21]: [Main,banano_ready: 0] nope is not supported",
				"[ERROR 06]: [Main,banano_ready: 14] BANano does not support #if.", "[ERROR 77]: timer.enabled requires a literal True",
				"[ERROR 18]: [Main,banano_ready: 18] start is not supported", "[ERROR 16]: No timer event called nope_tick found!",
				"[ERROR 17]: No timer event called t2_tick found!", "[ERROR 51]: [Main,banano_ready: 21] Error in Wait For declaration.",
				"[ERROR 04]: [Main,banano_ready: 22] BANano does not support yesterday.",
				"[ERROR 06]: [Main,banano_ready: 24] BANano does not support person. Use the BANano.Is... Methods",
				"[ERROR 14]: [Main,banano_ready: 27] validate is not supported", "[ERROR 15]: [Main,banano_ready: 29] foo is not supported",
				"[ERROR 52]: [Main,banano_ready: 30]  -> widget() is not supported", "[ERROR 06]: [Main,banano_ready: 31] BANano does not support file.",
				"[ERROR 40]: [Main,banano_ready: 32] BANano does not support regex. Use BANanoRegEx.",
				"[ERROR 06]: [Main,banano_ready: 33] BANano does not support exitapplication.");
	}
}
