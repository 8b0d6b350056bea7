/*
 * Runs the translated runtime (DateTime, StringBuilder, NumberFormat, Map, List and
 * BANanoJSONQuery) in Chromium or Node and compares each logged line with values worked out by
 * hand. Two tests instead check which script files the build links into the page and writes to its
 * output folder. Comparing them shows that an app using none of these features gets only umbrella
 * and the runtime.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RuntimeTest {
	@Test
	public void pageUsingTheRuntimeRunsInChromium() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n"
				+ "\tDateTime.DateFormat = \"dd MMM yyyy\"\n"
				+ "\tDim t As Long = DateTime.DateParse(\"31 Jan 2024\")\n"
				+ "\tLog(DateTime.Date(DateTime.Add(t, 0, 1, 0)) & \" \" & DateTime.GetDayOfWeek(t))\n"
				+ "\tDim sb As StringBuilder\n\tsb.Initialize\n\tsb.Append(\"world\").Insert(0, \"hello \")\n\tsb.Remove(0, 1)\n"
				+ "\tLog(sb.ToString & sb.Length)\n"
				+ "\tLog(NumberFormat(1234567.125, 2, 2) & \" \" & NumberFormat2(0.5, 0, 2, 2, False))\n"
				+ "\tDim x As Object = 7\n\tDim isInt As Boolean = x Is Int\n"
				+ "\tDim m As Map = CreateMap(\"b\": 2, \"a\": 1)\n"
				+ "\tLog(isInt & \" \" & m.GetKeyAt(1) & \" \" & m.Get(\"b\"))\n"
				+ "\tDim l As List\n\tl.Initialize\n"
				+ "\tl.Add(CreateMap(\"name\": \"Ann\", \"age\": 41, \"city\": \"Gent\"))\n"
				+ "\tl.Add(CreateMap(\"name\": \"Bob\", \"age\": 25, \"city\": \"Gent\"))\n"
				+ "\tl.Add(CreateMap(\"name\": \"Cid\", \"age\": 33, \"city\": \"Brugge\"))\n"
				+ "\tSleep(50)\n"
				+ "\tDim jq As BANanoJSONQuery\n\tjq.Initialize(l)\n"
				+ "\tDim r As List = jq.Where(\"{'age.$gt': 30}\").Order(\"{'name': 'desc'}\").Pluck(\"name\")\n"
				+ "\tLog(r.Get(0) & \" \" & r.Size & \" \" & jq.GroupBy(\"city\").Count)\n"
				+ "\tDim e As BANanoElement\n\te.Initialize(\"#body\")\n"
				+ "\te.Render(\"<p id='out'>{{name}} is {{age}}</p>\", \"{\"\"name\"\":\"\"Ann\"\",\"\"age\"\":41}\")\n"
				+ "End Sub\n");
		p.build();
		// The order of the page's script tags is asserted too: the libraries come before banano.js
		// and the app.
		assertEquals(Arrays.asList("umbrella.min.js", "is.min.js", "mustache.min.js", "jsonquery.js", "banano.js", "app.js"), p.scripts());
		// no script error: these are all the console lines
		assertEquals("29 Feb 2024 4\nello world10\n1,234,567.12 .50\ntrue a 2\nCid 2 2\n", p.chromium());
		assertTrue(p.page.contains("<p id=\"out\">Ann is 41</p>"));
	}

	@Test
	public void appWithoutOptionalFeaturesGetsOnlyUmbrellaAndTheRuntime() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tLog(\"hi\")\nEnd Sub\n");
		p.build();
		assertEquals(Arrays.asList("umbrella.min.js", "banano.js", "app.js"), p.scripts());
		String[] files = p.out.list();
		// File.list has no set order, so the names are sorted before comparing.
		Arrays.sort(files);
		assertEquals(Arrays.asList("app.js", "banano.js", "index.html", "umbrella.min.js"), Arrays.asList(files));
	}

	@Test
	public void numberFormatRoundsHalfEvenAndStringBuilderRemovesToTheEnd() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n"
				+ "\tLog(NumberFormat(2.5, 1, 0) & \" \" & NumberFormat(3.5, 1, 0) & \" \" & NumberFormat(0.125, 0, 2) & \" \" & NumberFormat(-1234.5678, 5, 3))\n"
				+ "\tLog(NumberFormat2(1.5, 1, 3, 2, False) & \" \" & NumberFormat2(12345.6, 1, 2, 0, True) & \" \" & NumberFormat2(1000, 1, 2, 2, False))\n"
				+ "\tDim sb As StringBuilder\n\tsb.Initialize\n\tsb.Append(\"abcdef\").Append(42)\n"
				+ "\tsb.Remove(1, 3)\n\tsb.Insert(2, \"-\")\n\tLog(sb.ToString & \" \" & sb.Length)\n"
				+ "End Sub\n");
		p.build();
		// Half-even rounding turns 2.5 into 2, 3.5 into 4 and 0.125 into .12, with no integer
		// digit required. -1234.5678, padded to five integer digits with three decimals, gives
		// -01,234.568. Remove(1, 3) cuts bc from abcdef42, and inserting - at 2 makes ad-ef42,
		// seven characters.
		assertEquals("2 4 .12 -01,234.568\n1.50 12,345.6 1000.00\nad-ef42 7\n", p.node());
	}

	@Test
	public void dateTimeAddsAsJavaCalendarAndFollowsThePatterns() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n"
				+ "\tDateTime.SetTimeZone(2)\n\tDateTime.DateFormat = \"yyyy-MM-dd HH:mm\"\n"
				+ "\tLog(DateTime.DateParse(\"1970-01-01 03:00\"))\n"
				+ "\tDim t As Long = DateTime.DateParse(\"2024-01-31 13:45\")\n"
				+ "\tDateTime.DateFormat = \"EEE d MMMM yy 'at' h:mm a, D\"\n"
				+ "\tLog(DateTime.Date(DateTime.Add(t, 0, 1, 0)) & \" / \" & DateTime.Date(DateTime.Add(DateTime.Add(t, 0, 1, 0), 1, 1, 1)))\n"
				+ "\tDateTime.TimeFormat = \"hh:mm a\"\n\tDim tt As Long = DateTime.TimeParse(\"01:05 PM\")\n"
				+ "\tLog(DateTime.GetHour(tt) & \":\" & DateTime.GetMinute(tt) & \" \" & DateTime.Time(tt) & \" \" & DateTime.GetDayOfWeek(t))\n"
				+ "\tIf DateTime.GetDayOfMonth(tt) = DateTime.GetDayOfMonth(DateTime.Now) Then Log(\"today\")\n"
				+ "End Sub\n");
		p.build();
		// At UTC+2, 03:00 local is 01:00 UTC, which is 3600000 ms. Adding a year, a month and a
		// day to 29 Feb 2024 clamps step by step to 28 Feb 2025, 28 Mar 2025 and then 29 Mar 2025,
		// day 88. TimeParse yields today's date, so the day-of-month check logs today.
		assertEquals("3600000\nThu 29 February 24 at 1:45 PM, 60 / Sat 29 March 25 at 1:45 PM, 88\n13:5 01:05 PM 4\ntoday\n", p.node());
	}

	@Test
	public void jsonQueryFiltersOrdersAndGroups() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim jq As BANanoJSONQuery\n"
				+ "\tjq.Initialize2(\"[{\"\"n\"\":\"\"Ann\"\",\"\"a\"\":41,\"\"c\"\":\"\"Gent\"\"},{\"\"n\"\":\"\"Bob\"\",\"\"a\"\":25,\"\"c\"\":\"\"Gent\"\"},"
				+ "{\"\"n\"\":\"\"Cid\"\",\"\"a\"\":33,\"\"c\"\":\"\"Brugge\"\"},{\"\"n\"\":\"\"Dee\"\",\"\"a\"\":33,\"\"c\"\":\"\"Gent\"\"},{\"\"n\"\":\"\"Eve\"\",\"\"a\"\":19,\"\"c\"\":\"\"Brugge\"\"}]\")\n"
				+ "\tLog(Names(jq.Where(\"{'a.$bt': [25, 40], 'c.$in': ['Gent', 'Gant']}\").OrWhere(\"{'n.$li': 'EV'}\").Order(\"{'c': 'asc', 'a': 'desc'}\").Pluck(\"n\")))\n"
				+ "\tLog(Names(jq.Unique(\"a\").Offset(1).Limit(2).Pluck(\"n\")))\n"
				+ "\tLog(jq.GroupBy(\"c\").Count & \" \" & jq.Find(\"n\", \"Cid\").Get(\"a\") & \" \" & jq.Where(\"{'a.$gt': 30}\").Last.Get(\"n\"))\n"
				+ "\tDim top As BANanoJSONQuery = jq.Where(\"{'a.$gt': 30}\").Limit(2)\n\tLog(top.Count)\n"
				+ "\tjq.OrderBy(\"n\")\nEnd Sub\n\nSub Names(l As List) As String\n\tDim s As String = \"\"\n"
				+ "\tFor Each n As String In l\n\t\ts = s & n & \",\"\n\tNext\n\tReturn s\nEnd Sub\n");
		p.build();
		assertTrue(p.log.contains("[ERROR 14]: [Main,banano_ready: 13] orderby is not supported in BANano!"));
		// Ages between 25 and 40 in Gent give Bob and Dee, the like clause adds Eve, and ordering
		// by city then by age descending gives Eve, Dee, Bob. Unique on age drops Dee as the
		// second 33, so offset 1 and limit 2 give Bob and Cid. Each chain on jq starts again from
		// all five rows.
		assertEquals("Eve,Dee,Bob,\nBob,Cid,\n2 33 Dee\n2\n", p.node());
	}
}
