/*
 * Translates small Main modules that use BANano's browser objects and asserts fragments of the
 * generated JavaScript and the translator's log messages. It then runs the page and compares what
 * the page logs and leaves in its DOM. Tests that need no page run under Node instead of Chromium.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The browser-object jobs B1, B3-B14: what the translation writes and what the page then does. */
public class PageObjectsTest {
	/** A Main module whose BANano_Ready runs the given lines, followed by more subs. */
	static TestProject ready(String subs, String... lines) throws Exception {
		// Each line becomes one tab-indented statement of BANano_Ready, and the extra subs follow
		// after a blank line, so those statements can name handlers the subs define.
		return new TestProject("Sub BANano_Ready\n\t" + String.join("\n\t", lines) + "\nEnd Sub\n\n" + subs);
	}

	/**
	 * Fails on the first message missing from the build log, and shows the whole log as the
	 * failure message.
	 */
	static void logs(TestProject p, String... errors) {
		for (String e : errors) {
			assertTrue(p.log, p.log.contains(e));
		}
	}

	@Test
	public void elementBuildsThePageAndHandsItsEventsToASub() throws Exception {
		// PreventDefault runs before OtherField reads defaultPrevented, so the first logged line
		// ends in true; Trigger's d0 comes back as Detail(0).
		TestProject p = ready("Sub OnPing(e As BANanoEvent)\n\te.PreventDefault\n"
				+ "\tLog(e.Type & e.ID & e.Detail(0) & e.OtherField(\"defaultPrevented\"))\n\tLog(e.Bogus)\nEnd Sub\n",
				"Dim el As BANanoElement", "el.Initialize(\"#body\")", "el.Append(\"<ul id='l'><li>a</li><li>b</li></ul>\")",
				"el.AddClass(\"big\").SetAttr(\"data-x\", \"1\")", "el.On(\"ping\", Me, \"OnPing\")", "el.Trigger(\"ping\", \"d0\")",
				"el.Get(\"#l\").Append(\"<li>c</li>\")", "Log(el.Find(\"li\").Length & el.GetAttr(\"data-x\") & el.Id)",
				"Dim at As BANanoAttribute = el.GetNamedItem(\"data-x\")", "at.SetValue(\"2\")", "Log(at.Name & at.GetValue)",
				"el.Frobnicate(1)");
		String js = p.build();
		logs(p, "[ERROR 29]: [Main,banano_ready: 17] frobnicate is not supported in BANanoElement!",
				"[ERROR 10]: [Main,onping: 23] bogus is not supported in BANano!");
		// The handler is looked up by its lower-cased name on the module object each time the
		// event fires, and it gets the event and the module object.
		assertTrue(js, js.contains("_el.addClass(\"big\").attr(\"data-x\",\"1\");_el.on(\"ping\", function(event) {"
				+ "if (typeof _B[(\"OnPing\").toLowerCase()]===\"function\") {return _B[(\"OnPing\").toLowerCase()](event,_B)}});"));
		// GetNamedItem reads from the first matched node, nodes[0], and SetValue assigns the
		// attribute's value directly.
		assertTrue(js, js.contains("_at=_el.nodes[0].attributes.getNamedItem(\"data-x\");_at.value=\"2\";"));
		// After the third li is appended, Find counts 3, and data-x still reads 1 because the
		// attribute object changes it only afterwards, giving 31body.
		assertEquals("pingbodyd0true\n31body\ndata-x2\n", p.chromium());
		// The attribute's SetValue shows in the final DOM as data-x="2", next to the added class.
		assertTrue(p.page, p.page.contains("<body id=\"body\" class=\"big\" data-x=\"2\">"));
		assertTrue(p.page, p.page.contains("<ul id=\"l\"><li>a</li><li>b</li><li>c</li></ul>"));
	}

	@Test
	public void jQueryElementCallsJQueryOnGlobalsAndLocals() throws Exception {
		TestProject p = new TestProject("Sub Process_Globals\n\tPrivate jq As JQueryElement\nEnd Sub\n\nSub BANano_Ready\n"
				+ "\tDim el As BANanoElement\n\tel.Initialize(\"#body\")\n\tjq = el.As(JQueryElement)\n"
				+ "\tjq.SetText(\"x\")\n\tLog(jq.GetText & jq.GetCSS(\"color\"))\n\tjq.SetCSS(\"color\", \"{color:'red'}\")\n"
				+ "\tjq.RunMethod(\"show\", Array(\"slow\"))\n\tDim lj As JQueryElement = jq\n\tLog(lj.GetCSS(\"color\") & lj.Id)\n"
				+ "\tDim b As BANanoElement = jq.As(BANanoElement)\n\tb.AddClass(\"x\")\n\tlj.Bogus\nEnd Sub\n");
		String js = p.build();
		logs(p, "WARNING: This app uses jQuery!", "[ERROR 49]: [Main,banano_ready: 21] bogus is not supported in JQueryElement!");
		// The global jq is reached as _B._jq and the local lj as _lj; converting back to
		// BANanoElement wraps only the first jQuery node in umbrella's u().
		assertTrue(js, js.contains("_B._jq.text(\"x\");console.log(_B._jq.text()+_B._jq.css(\"color\"));_B._jq.css(\"color\", {color:'red'});"
				+ "_B._jq[\"show\"](\"slow\");_lj=_B._jq;console.log(_lj.css(\"color\")+_lj.attr('id'));_b=u(_B._jq[0]);_b.addClass(\"x\");"));
		// the page loads jQuery: the text and colour are read back
		assertEquals("xrgb(0, 0, 0)\nrgb(0, 0, 0)body\n", p.chromium());
		assertTrue(p.page, p.page.contains("<body id=\"body\" class=\"x\">x</body>"));
	}

	@Test
	public void objectMakesCallsAndReadsJavaScriptValues() throws Exception {
		TestProject p = ready("", "Dim o As BANanoObject", "o.Initialize2(\"Date\", Array(2020, 1, 2))",
				"Log(o.RunMethod(\"getMonth\", Null).As(Int) & o.GetField(\"constructor\").GetField(\"name\"))",
				"Dim d As BANanoObject", "d.Initialize5", "d.SetField(\"k\", 5)", "Log(d.GetField(\"k\") & \" \" & d.HasOwnProperty(\"k\"))",
				"d.Delete(\"k\")", "Log(d.HasOwnProperty(\"k\"))", "Dim f As BANanoObject", "f.Initialize(\"Math.max\")",
				"Log(f.Execute(Array(3, 9)))", "Dim n As BANanoObject", "n.Initialize4(\"parseInt\", Array(\"ff\", 16))", "Log(n)");
		String js = p.build();
		// Initialize5 first clears the variable to null and then makes an empty object literal;
		// Delete becomes a JavaScript delete on the key.
		assertTrue(js, js.contains("_o=new Date(2020,1,2);console.log(_o[\"getMonth\"]()+_o[\"constructor\"][\"name\"]);_d=null;_d={};"
				+ "_d[\"k\"]=5;console.log(_d[\"k\"]+\" \"+_d.hasOwnProperty(\"k\"));delete _d[\"k\"];"));
		// Date months count from zero, so Date(2020, 1, 2) logs month 1. Math.max of 3 and 9 gives
		// 9, and parseInt of ff in base 16 gives 255.
		assertEquals("1Date\n5 true\nfalse\n9\n255\n", p.node());
	}

	@Test
	public void windowNavigatorLocationScreenAndConsoleReachTheBrowser() throws Exception {
		TestProject p = ready("Sub Tick\n\tLog(\"tick\")\nEnd Sub\n", "Dim w As BANanoWindow", "w.RequestAnimationFrame(Me, \"Tick\")",
				"Log(w.InnerWidth > 100)", "Log(w.Btoa(\"hi\") & w.GetName)", "Dim n As BANanoNavigator",
				"Log(n.UserAgent.Contains(\"Chrome\") & \" \" & n.JavaEnabled & \" \" & n.OnLine)", "Dim loc As BANanoLocation", "loc.SetHash(\"#a\")",
				"Log(loc.GetHash & loc.GetProtocol & loc.GetHref.EndsWith(\"index.html#a\"))", "Dim scr As BANanoScreen",
				"Log(scr.AvailWidth > 100)", "Dim c As BANanoConsole", "c.Warn(\"w\")");
		String js = p.build();
		logs(p, "DEPRECIATED: use BANano.Btoa() instead");
		assertTrue(js, js.contains("_w=window;_w.requestAnimationFrame(_B[(\"Tick\").toLowerCase()]);console.log(_w.innerWidth>100);"
				+ "console.log(_w.btoa(\"hi\")+_w.name);_n=window.navigator;console.log(_n.userAgent.contains(\"Chrome\")+\" \"+_n.javaEnabled()+\" \"+_n.onLine);"
				+ "_loc=window.location;_loc.hash=\"#a\";"));
		assertTrue(js, js.contains("_scr=window.screen;console.log(_scr.availWidth>100);_c=window.console;_c.warn(\"w\");"));
		// window.name is empty, so the Btoa line is just aGk=, and the file: protocol shows the
		// page was loaded from a file. tick comes last because the animation frame fires only
		// after the ready sub returns.
		assertEquals("true\naGk=\ntrue false true\n#afile:true\ntrue\nw\ntick\n", p.chromium());
	}

	@Test
	public void historyGoesBackUrlIsBuiltAndPositionIsRead() throws Exception {
		// Going back one step after pushing p1, replacing it with p2 and pushing p3 lands on the
		// p2 entry. The Sleep gives the asynchronous go time to finish before state is read.
		TestProject p = ready("", "Dim h As BANanoHistory", "h.PushState(CreateMap(\"p\": 1), \"?p=1\")", "h.ReplaceState(CreateMap(\"p\": 2), \"?p=2\")",
				"h.PushState(CreateMap(\"p\": 3), \"?p=3\")", "h.Go(-1)", "Sleep(100)", "Dim st As BANanoObject = h.GetState", "Log(st.GetField(\"p\"))",
				"Dim u As BANanoURL", "u.Initialize(\"/b?q=1#h\", \"http://a.example:8080\")", "u.SetPathname(\"/c\")",
				"Log(u.GetHostname & u.GetSearch & u.GetPort & \" \" & u.ToString)", "Dim o As BANanoObject",
				"o.Initialize(\"{coords: {latitude: 51}, timestamp: 7}\")", "Dim pos As BANanoGeoPosition = o", "Log(pos.Latitude & \" \" & pos.TimeStamp)",
				"Dim g As BANanoGeoLocation", "g.ClearWatch(0)");
		String js = p.build();
		assertTrue(js, js.contains("_h=window.history;_h.pushState({\"p\":1},null,\"?p=1\");_h.replaceState({\"p\":2},null,\"?p=2\");"
				+ "_h.pushState({\"p\":3},null,\"?p=3\");_h.go(-1);await sleep(100);_st=_h.state;"));
		assertTrue(js, js.contains("_u=null;_u=new URL(\"/b?q=1#h\", \"http://a.example:8080\");_u.pathname=\"/c\";"));
		assertTrue(js, js.contains("console.log(_pos.coords.latitude+\" \"+_pos.timestamp);_g=window.navigator.geolocation;_g.clearWatch(0);"));
		// Changing the pathname keeps the base's host and port and the given query and hash:
		// a.example, ?q=1 and 8080 run together, followed by the full href.
		assertEquals("2\na.example?q=18080 http://a.example:8080/c?q=1#h\n51 7\n", p.chromium());
	}

	@Test
	public void unknownMembersAndSubsOfBrowserObjectsAreReported() throws Exception {
		TestProject p = ready("", "Dim w As BANanoWindow", "w.RequestAnimationFrame(Me, \"NoSuch\")", "w.Bogus",
				"Dim g As BANanoGeoLocation", "g.GetCurrentPosition(w, w)");
		String js = p.build();
		logs(p, "[WARNING]: [Main,banano_ready: 7] The method RequestAnimationFrame in banano_ready can not find '\"NoSuch\"'!",
				"[ERROR 21]: [Main,banano_ready: 8] bogus is not supported in BANano!");
		// The call naming a missing sub leaves an empty member access, and the unknown member is
		// written between percent signs. GetCurrentPosition passes its two arguments through as
		// given.
		assertTrue(js, js.contains("_w=window;_w.;_w.%bogus%;_g=window.navigator.geolocation;_g.getCurrentPosition(_w, _w);"));
	}
}
