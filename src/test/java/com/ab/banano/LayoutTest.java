/*
 * Builds pages that load designer layouts from JSON files into #body. Each entry names a custom
 * view class, an event name and an optional parent, and the view's DesignerCreateView fills its
 * element. A layout that cannot be found is logged, and the rest of BANano_Ready still runs.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutTest {
	// a custom view: it marks its base with an element of its event name and shows its text property
	static final String CARD = "Sub Class_Globals\n\tPrivate mEventName As String\n\tPrivate mCallBack As Object\nEnd Sub\n\n"
			+ "Public Sub Initialize(CallBack As Object, EventName As String)\n\tmEventName = EventName\n\tmCallBack = CallBack\nEnd Sub\n\n"
			+ "Public Sub DesignerCreateView(Target As BANanoElement, Props As Map)\n"
			+ "\tTarget.Append($\"<b id=\"${mEventName}_t\"></b>\"$)\n\tTarget.SetAttr(\"title\", Props.Get(\"text\"))\nEnd Sub\n";

	@Test
	public void loadsLayoutsOfNestedCustomViewsIntoThePage() throws Exception {
		// CustomProps values are JSON text inside the JSON, so text holds "Hi" with quotes and the
		// title comes out as Hi.
		String card = "[{\"Name\":\"Outer\",\"EventName\":\"Outer\",\"CallClass\":\"b4j.example.card\",\"CustomProps\":{\"text\":\"\\\"Hi\\\"\"}},"
				+ "{\"Name\":\"Inner\",\"EventName\":\"Inner\",\"Parent\":\"Outer\",\"CallClass\":\"b4j.example.card\"}]";
		// In the replacement, $1 is followed by a literal 2, so Outer and Inner become Outer2 and
		// Inner2 in the second layout.
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim body As BANanoElement\n\tbody.Initialize(\"#body\")\n"
				+ "\tbody.LoadLayout(\"Card\")\n\tbody.LoadLayoutAppend(\"Card2\")\nEnd Sub\n")
				.module("Card", "Class", CARD)
				.file("Files/card.json", card)
				.file("Files/card2.json", card.replaceAll("(Outer|Inner)", "$12"));
		p.build();
		assertEquals("", p.chromium());
		// Ids are the lowercased view names, and Inner nests inside Outer because of its Parent.
		assertTrue(p.page, p.page.contains("<body id=\"body\">"
				+ "<div id=\"outer\" title=\"Hi\"><b id=\"outer_t\"></b><div id=\"inner\"><b id=\"inner_t\"></b></div></div>"
				+ "<div id=\"outer2\" title=\"Hi\"><b id=\"outer2_t\"></b><div id=\"inner2\"><b id=\"inner2_t\"></b></div></div>"));
	}

	@Test
	public void anUnknownLayoutIsReportedAndTheBuildGoesOn() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim body As BANanoElement\n\tbody.Initialize(\"#body\")\n"
				+ "\tbody.LoadLayout(\"main_nosuch\")\n\tLog(\"after\")\nEnd Sub\n");
		p.build();
		// LoadLayout is the 4th line and reported at 8; the message names the layout without its
		// main_ prefix.
		assertTrue(p.log, p.log.contains("[ERROR 83]: [Main,banano_ready: 8] LoadLayout: No layout found named: nosuch!"));
		assertEquals("after\n", p.chromium());
	}
}
