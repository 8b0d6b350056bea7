/*
 * Builds B4J source written inline and runs each core language construct through it, checking
 * fragments of the emitted JavaScript or build log and the console output the run prints. src
 * turns arguments into module lines, and has searches both js and log, so one call can check
 * emitted code and reported errors together. Main-module errors carry a line four above the line's
 * position in the src text: pt.W is the 12th line and is reported at 16.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Language jobs L1-L18: each B4J construct through BANano.Build, its JavaScript run in node. */
public class CoreLanguageTest {
	/**
	 * Each argument becomes one source line, and the text ends with a newline, so line numbers in
	 * error messages follow argument order.
	 */
	static String src(String... lines) {
		return String.join("\n", lines) + "\n";
	}

	/**
	 * A part passes if it occurs in either the JavaScript or the log; the failure message prints
	 * both.
	 */
	static void has(TestProject p, String... parts) {
		for (String s : parts) {
			assertTrue(s + " in\n" + p.js + p.log, p.js.contains(s) || p.log.contains(s));
		}
	}

	// L1 tokenizing, L2 subs and module kinds, L4 local Dim, L6 operators and literals
	@Test
	public void mainModuleStatements() throws Exception {
		// The Log between the commented-out '#If JavaScript and '#End If markers must not run,
		// since the expected output has no "dropped".
		TestProject p = new TestProject(src("' Logs the results", "Sub BANano_Ready",
				"\tDim s As String = \"it's\" & _", "\t    \" ok\" ' trailing comment", "\tDim d As Double = -1.5 * 2",
				"\tDim a1, b1 As String, c1 As Int", "\tDim n As Int = 4", "\tDim ok As Boolean = n = 3", "\tLog(\"\" & ok & n)", "\tLog(\"sum=\" & (n + 1))",
				"\tIf n <> 1 And Not(n = 2) Or n Mod 2 = 0 Then ok = True", "'#If JavaScript", "\tLog(\"dropped\")", "'#End If",
				"\tLog(s & d & \"a\"\"b\" & a1 & b1 & ok & TAB & QUOTE & Null & (cPI > 3.14 And cE < 2.72) & CRLF & 1)",
				"End Sub", "Sub AppStart (Form1 As Form, Args() As String)", "\tLog(\"app\")", "End Sub",
				"Sub Application_Error (Error As Exception, StackTrace As String) As Boolean", "\tReturn True", "End Sub"));
		p.build(true);
		has(p, "// Logs the results\n_B=this;this.banano_ready=function() {\nvar _s,_d,_a1,_b1,_c1,_n,_ok;\n_s=\"it's\"+\" ok\";",
				"_d=-1.5*2;", "_a1=\"\";\n_b1=\"\";\n_c1=0;\n_n=4;", "_ok=_n==3;", "if (_n!=1 && !(_n==2) || _n % 2==0) {_ok=true;}");
		// Even in this build, which DeadCodeTest shows keeps subs nothing calls, AppStart and
		// Application_Error are not emitted.
		assertFalse(p.js, p.js.contains("appstart") || p.js.contains("application_error"));
		// Traced: ok = (4 = 3) is false, so the first line is false4; the If then sets ok True; d
		// prints -3, a1 and b1 print empty, Null prints null, and the cPI/cE test prints true.
		assertEquals("false4\nsum=5\nit's ok-3a\"btrue\t\"nulltrue\n1\n", p.node());
	}

	// L3 globals, L5 Type, L8 code modules and Main, L9 class instances
	@Test
	public void modulesGlobalsTypesAndClasses() throws Exception {
		// Y in Type Point has no As and defaults to a string; pt.W, Utils.Nope and Main.Missing
		// each raise a not-found error while the build goes on.
		TestProject p = new TestProject(src("Sub Process_Globals", "\tPrivate base As Int = 10",
				"\tPrivate derived As Int = base * 2", "\tDim a, b As String, c As Int", "\tPublic Names As List",
				"\tType Point(X As Int, Y, Z As Int)", "End Sub", "Sub BANano_Ready", "\tDim pt As Point", "\tpt.Initialize",
				"\tpt.X = 1", "\tpt.W = 2", "\tLog(pt.X + pt.Z & pt.Y & derived & a & b & Names.Size)", "\tLog(Utils.Add(1, 2))",
				"\tUtils.Counter = 3", "\tLog(Utils.Twice(2))", "\tUtils.Nope", "\tLog(Utils.LoadWait)", "\tDim pr As Person",
				"\tpr.Initialize(\"Ann\")", "\tpr.Age = 30", "\tLog(pr.Greet(\"Bob\") & pr.Age)", "End Sub", "Sub DoIt",
				"\tLog(\"doit\")", "End Sub"))
				.module("Utils", "StaticCode", src("Sub Process_Globals", "\tPublic Counter As Int", "End Sub",
						"Public Sub Add(x As Int, y As Int) As Int", "\tReturn x + y", "End Sub",
						"Public Sub Twice(x As Int) As Int", "\tMain.DoIt", "\tMain.Missing",
						"\tReturn Utils.Add(x, x) + Me.Counter", "End Sub", "Public Sub LoadWait As Int", "\tReturn 5", "End Sub"))
				.module("Person", "Class", src("Sub Class_Globals", "\tPublic Name As String", "\tPrivate mAge As Int",
						"End Sub", "Public Sub Initialize(n As String)", "\tName = n", "End Sub", "Public Sub setAge(v As Int)",
						"\tmAge = v", "End Sub", "Public Sub getAge As Int", "\tReturn mAge", "End Sub",
						"Public Sub Greet(other As String) As String", "\tReturn Me.Name & \" greets \" & other & \" at \"",
						"End Sub"));
		p.build();
		has(p, "this._base=10;this._derived=this._base*2;this._a=\"\";this._b=\"\";this._c=0;this._names=[];",
				"_pt= new banano_app_point();", "_pt._x=1;", "var _B=this;_B._x=0;_B._y=\"\";_B._z=0;",
				"console.log(_banano_app_utils.add(1,2));", "_banano_app_utils._counter=3;",
				"console.log(await _banano_app_utils.loadwait());", "this.banano_ready=async function()",
				"_pr= new banano_app_person();", "_pr.setage(30);", "console.log(_pr.greet(\"Bob\")+_pr.getage());",
				"this.initialize=function(_n) {_B._name=_n;};", "return _B.add(_x,_x,_B)+_B._counter;",
				"[ERROR 28]: [banano_ready: 16] w was neither found as global variable, nor method in point!",
				"[ERROR 27]: [banano_ready: 21] nope was neither found as global variable, nor method in utils!",
				"[ERROR 26]: [twice: 9] missing was neither found as global variable, nor method in app!");
		// Traced: 1 + 0, then empty Y, 20, empty a and b, and Size 0, give 1200; Twice(2) logs
		// doit and returns Add(2,2) + Counter = 4 + 3 = 7; LoadWait is awaited, which makes
		// banano_ready async.
		assertEquals("1200\n3\ndoit\n7\n5\nAnn greets Bob at 30\n", p.node());
	}

	// L7 subs: parameters (also without As), return values, calls in the module, Sender, SubExists, chaining
	@Test
	public void subsParametersReturnsAndCalls() throws Exception {
		TestProject p = new TestProject(src("Sub BANano_Ready", "\tLog(Add(1, 2))",
				"\tLog(SubExists(Me, \"Add\") & \"\" & SubExists(Me, \"Nope\"))", "\tLog(Untyped(\"u\", 2))",
				"\tLog(IsMe)", "\tLog(MakeList.Size)", "\tMain.Add(0, 0)", "End Sub", "Sub Add(x1 As Int, y1 As Int) As Int",
				"\tReturn x1 + y1", "End Sub", "Sub Untyped(p1, q1 As Int) As String", "\tReturn p1 & q1", "End Sub",
				"Sub IsMe As Boolean", "\tReturn Sender = Me", "End Sub", "Sub MakeList As List", "\tReturn Array(1, 2, 3)",
				"End Sub"));
		p.build();
		// IsMe reads the last argument as the sender; calls inside the module append _B, so Sender
		// = Me is true.
		has(p, "console.log(_B.add(1,2,_B));", "(typeof _B[(\"Add\").toLowerCase()]===\"function\")",
				"this.untyped=function(_p1,_q1) { return _p1+_q1;};", "return arguments[arguments.length-1]==_B;",
				"console.log(_B.makelist(_B).length);", "_B.add(0,0,_B);");
		// Add gives 3, SubExists looks the lowercased name up on _B giving truefalse, Untyped
		// joins u and 2, and Array(1, 2, 3) has length 3; Main.Add(0, 0) logs nothing.
		assertEquals("3\ntruefalse\nu2\ntrue\n3\n", p.node());
	}

	// L10 If/Else If/Else, one-line If, IIf, L11 Select/Case, L12 loops, L13 Try/Catch
	@Test
	public void controlFlow() throws Exception {
		TestProject p = new TestProject(src("Sub BANano_Ready", "\tFor i = 0 To 10 Step 2", "\t\tIf i = 4 Then Continue",
				"\t\tIf i = 8 Then Exit", "\t\tLog(Kind(i) & IIf(i > 1, \"big\", \"small\") & Sel(i))", "\tNext",
				"\tDim lst As List = Array(\"a\", \"x\", \"b\")", "\tFor Each s As String In lst", "\t\tIf s = \"x\" Then Exit",
				"\t\tLog(s)", "\tNext", "\tDo While i < 14", "\t\ti = i + 1", "\tLoop", "\tDo Until i = 4", "\t\ti = i - 5", "\tLoop",
				"\tFor j = i To 3 Step -1", "\t\tLog(j)", "\tNext", "\tDim m As Map = CreateMap(\"k\": 1, \"l\": 2)",
				"\tFor Each k As String In m.Keys", "\t\tLog(k)", "\tNext", "\tFor Each v As Int In m.Values", "\t\tLog(v)", "\tNext",
				"\tTry", "\t\tDim q As Map = Null", "\t\tq.Put(\"x\", 1)", "\tCatch", "\t\tLog(LastException.Message)", "\tEnd Try", "\tSelect True", "\t\tCase i < 20", "\t\t\tLog(\"lt\")", "\tEnd Select",
				"\tSelect i + 1", "\t\tCase \",\", \"a,b\", Max(4, 5)", "\t\t\tLog(\"five\")", "\tEnd Select", "End Sub", "Sub Kind(n As Int) As String", "\tIf n = 0 Then",
				"\t\tReturn \"zero \"", "\tElse If n = 2 Then", "\t\tReturn \"two \"", "\tElse",
				"\t\tIf n = 6 Then Return \"six \" Else Return \"\"", "\tEnd If", "End Sub", "Sub Sel(n As Int) As String", "\tSelect Case n", "\t\tCase 0, 2",
				"\t\t\tLog(\"low\")", "\t\tCase 6", "\t\t\tReturn \"!\"", "\t\tCase Else", "\t\t\tReturn \"?\"", "\tEnd Select",
				"\tReturn \".\"", "End Sub"));
		p.build(true);
		// Select Case becomes a switch on the string forms of the value and of each Case, which is
		// how i + 1 = 5 matches Max(4, 5) below.
		has(p, "for (_i=0;_i<=10;_i+=2) {\nif (_i==4) {continue;}", "for (_j=_i;_j>=3;_j-=1) {",
				"console.log(_B.kind(_i,_B)+((_i>1) ? \"big\" : \"small\")+_B.sel(_i,_B));",
				"while (_i<14) {", "while (!(_i==4)) {", "switch (\"\" + (_n)) {\ncase \"\" + (0):\ncase \"\" + (2):\n",
				"} catch(err) {\nconsole.log(err.message);", "if (_n==6) { return \"six \";} else { return \"\";}");
		// Traced: Sel logs low before its caller's Log for i = 0 and 2, i = 4 is skipped, and i =
		// 8 exits. The Do While takes i to 14, and Do Until steps 14, 9, 4, so For j prints 4 and
		// 3. Select True then matches i < 20.
		assertEquals("low\nzero small.\nlow\ntwo big.\nsix big!\na\n4\n3\nk\nl\n1\n2\n"
				+ "Cannot set properties of null (setting 'x')\nlt\nfive\n", p.node());
	}

	// L14 string functions, L15 math (NumberFormat runs in RuntimeTest), L16 Bit
	@Test
	public void stringMathAndBitFunctions() throws Exception {
		// s has a leading and a trailing space, so its length is 7 and StartsWith("a") is false,
		// while ToUpperCase.Trim drops both spaces.
		TestProject p = new TestProject(src("Sub BANano_Ready", "\tDim s As String = \" aXb,c \"", "\tDim t As String = \"abc\"",
				"\tLog(s.ToUpperCase.Trim & s.Length & s.CharAt(1) & s.EndsWith(\"c \") & s.StartsWith(\"a\"))",
				"\tLog(t.SubString2(1, 3) & t.SubString(2) & t.Replace(\"a\", \"b\") & t.IndexOf(\"c\") & t.LastIndexOf2(\"c\", 1))",
				"\tLog(\"abc\".CharAt(1) & t.CompareTo(\"abd\") & t.IndexOf2(\"b\", 1) & \"x\".ToUpperCase & Chr(65) & Asc(\"A\"))",
				"\tLog(s.Split(\",\"))", "\tDim x2 As Double = 2.25",
				"\tLog(Abs(-x2) + Sqrt(x2) + Power(x2, 2) + Floor(x2) + Ceil(x2))",
				"\tLog(SinD(90) + CosD(0) + Round(ATan2D(1, 1)) + Round(ATan2(1, 1) * 400))",
				"\tLog(Round2(x2, 1) * 10 + Max(1, 2) + Min(1, 2) + Logarithm(8, 2) + 7 Mod 3)",
				"\tLog(IsNumber(\"12\") & \"\" & IsNumber(\"a\"))", "\tDim r As Int = Rnd(1, 7)", "\tLog(r >= 1 And r < 7)",
				"\tLog(Exp(1))", "\tDim n As Int = 13",
				"\tLog(Bit.And(n, 3) + Bit.Or(n, 2) + Bit.Xor(n, 1) + Bit.ShiftLeft(1, 4) + Bit.ShiftRight(n, 1) + Bit.Not(0))",
				"\tLog(Bit.ToHexString(n + 2) & Bit.ToBinaryString(n) & Bit.ToOctalString(8) & Bit.ParseInt(\"ff\", 16))",
				"\tLog(Bit.UnsignedShiftRight(-1, 28) + 1)", "\tLog(Bit.Rotate(n))",
				"\tLog(t.Contains(\"b\") And t.EqualsIgnoreCase(\"ABC\"))", "\tDim b() As Byte = t.GetBytes(\"UTF8\")",
				"\tLog(BytesToString(b, 1, 2, \"UTF8\"))",
				"\tLog(Bit.ToHexString(-1) & \" \" & Bit.ToBinaryString(-2) & \" \" & Bit.ToOctalString(-1))", "End Sub"));
		p.build();
		// Split, the Exp(1) line (reported at 19 for ^) and Bit.Rotate are reported; the expected
		// output shows the unsplit string and two empty lines for them.
		has(p, "console.log(_s.toUpperCase().trim()+_s.length+_s.charAt(1)+_s.endsWith(\"c \")+_s.startsWith(\"a\"));",
				"_t.substring(1,3)+_t.substring(2)+_t.split(\"a\").join(\"b\")", "_t.localeCompare(\"abd\")+_t.indexOf(\"b\",1)",
				"(Math.abs(-_x2))+(Math.sqrt(_x2))+Math.pow(_x2,2)", "(Math.floor(Math.random() * (7 - 1) + 1))",
				"console.log((-1>>>28)+1);",
				"[ERROR 69]: [Main,banano_ready: 11] split is not supported in BANano!",
				"[ERROR 01]: [Main,banano_ready: 19] BANano does not support ^! Use Power instead.",
				"[ERROR 05]: [Main,banano_ready: 24] BANano does not support rotate.");
		// Traced with x2 = 2.25: 2.25 + 1.5 + 5.0625 + 2 + 3 = 13.8125; 1 + 1 + 45 + Round(0.785 *
		// 400) = 361; 23 + 2 + 1 + 3 + 1 = 30. With n = 13 the Bit sum is 1 + 15 + 12 + 16 + 6 - 1
		// = 49, and -1 >>> 28 + 1 = 16. Negative numbers print as 32-bit unsigned hex, binary and
		// octal.
		assertEquals("AXB,C7atruefalse\nbccbbc2-1\nb-11XA65\n aXb,c \n13.8125\n361\n30\ntruefalse\ntrue\n\n49\nf110110255\n16\n\ntrue\nbc\nffffffff 11111111111111111111111111111110 37777777777\n",
				p.node());
	}

	// L17 List, L18 Map and CreateMap
	@Test
	public void listsAndMaps() throws Exception {
		TestProject p = new TestProject(src("Sub Process_Globals", "\tPrivate gm As Map", "\tPrivate gl As List", "\tType Pt(X As Int)", "End Sub",
				"Sub BANano_Ready", "\tDim l As List", "\tl.Initialize", "\tl.AddAll(Array(5, 3))", "\tl.Add(9)",
				"\tl.InsertAt(0, 7)", "\tl.RemoveAt(1)", "\tl.Set(0, 4)", "\tLog(l.Get(0) + l.Size + l.IndexOf(9) & l.IsInitialized)",
				"\tl.Sort(True)", "\tLog(l)", "\tDim w As List", "\tw.Initialize2(Array(\"b\", \"c\", \"a\"))", "\tw.Sort(False)",
				"\tLog(w)", "\tgl.Initialize", "\tgl.Add(1)", "\tl.Clear", "\tLog(gl.Size + l.Size)", "\tl.Shuffle",
				"\tDim m As Map = CreateMap(\"a\": 1, \"b\": 2)", "\tm.Put(\"c\", 3)", "\tm.Put(\"a\", m.GetDefault(\"a\", 0) + 1)",
				"\tLog(m.Get(\"a\") + m.GetDefault(\"x\", 10) + m.Size)", "\tIf m.ContainsKey(\"a\") Then m.Remove(\"a\")",
				"\tLog(\"\" & m.ContainsKey(\"a\") & m.Size & m.IsInitialized)", "\tgm.Initialize", "\tgm.Put(\"x\", 2)",
				"\tLog(gm.Get(\"x\"))", "\tm.PutAll(m)", "\tLog(m.GetValueAt(0))", "\tDim p1, p2 As Pt", "\tp1.X = 3", "\tp2.X = 1",
				"\tDim pts As List = Array(p1, p2)", "\tpts.SortType(\"X\", True)", "\tp1 = pts.Get(0)",
				"\tpts.SortTypeCaseInsensitive(\"X\", False)", "\tp2 = pts.Get(0)", "\tLog(p1.X & \" \" & p2.X)", "End Sub"));
		p.build();
		has(p, "_l.push(...[5,3]);", "_l.splice(0,0,7);_l.splice(1,1);_l[0]=4;", "_w=[\"b\",\"c\",\"a\"];",
				"_m={\"a\":1, \"b\":2};_m[\"c\"]=3;", "if ((\"a\" in _m)) {delete _m[\"a\"];}", "_B._gm[\"x\"]=2;",
				"[ERROR 13]: [Main,banano_ready: 29] shuffle is not supported in BANano!",
				"[ERROR 12]: [Main,banano_ready: 39] putall is not supported in BANano!");
		// Traced: the list ends as [4, 3, 9], so 4 + 3 + 2 = 9, and the true IsInitialized adds 1
		// for 10. a becomes 2, so 2 + 10 + 3 = 15, and after Remove GetValueAt(0) is b's 2.
		// SortType puts X = 1 first; the descending sort puts X = 3 first.
		assertEquals("10\n[ 3, 4, 9 ]\n[ 'c', 'b', 'a' ]\n1\n15\nfalse2true\n2\n2\n1 3\n", p.node());
	}

	// the mistakes reported for words the code does not know (L3, L4, L12)
	@Test
	public void unsupportedWordsAreReported() throws Exception {
		TestProject p = new TestProject(src("Sub Process_Globals", "\tPrivate x As Foo", "\tDim log As String", "End Sub",
				"Sub BANano_Ready", "\tx.Bar", "\tConst PI2 As Double = 6.28", "\tFor Each z As Int In Array As Int(1, 2)", "\tNext",
				"\tDo", "\tLoop", "End Sub"));
		p.build();
		has(p, "this._x; /* foo NOT SUPPORTED */", "_B.%x%", "%const%",
				"[WARNING]: [Main:7]log is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.",
				"[ERROR 22]: [Main,banano_ready: 10] foo(GLOBALMYCLASSVAR) is not supported in BANano!",
				"[ERROR 21]: [Main,banano_ready: 11] const is not supported in BANano!",
				"[ERROR 07]: [Main,banano_ready: 12] BANano does not support in.",
				"[ERROR 08]: [Main,banano_ready: 14] BANano does not support .");
	}
}
