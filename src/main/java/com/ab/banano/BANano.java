package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state shared by all modules of one build and starts the build: the B4J program
 * calls Initialize and Build from its AppStart. Build turns the project's .b4j and .bas modules
 * into the web app's index.html, JavaScript and CSS.
 */
@BA.Hide
public class BANano {
	// the name of each module's current instance in the generated JavaScript
	public static String Self = "_B";
	// prefix of the IDE jump logs, found by BANanoModule.Prepare in debug mode
	public static String DebugPrefix = "";
	public static String b4jName = "";
	public static String EventName = "";
	
	public static Map<String,BANanoModule> BANanoModules = new LinkedHashMap<String,BANanoModule>();
	public static Map<String,BANanoModule> BANanoLibraries = new LinkedHashMap<String,BANanoModule>();
	public static Map<String,BANanoModule> BANanoTypes = new LinkedHashMap<String,BANanoModule>();
	public static Map<String,Boolean> KeyWords = new LinkedHashMap<String,Boolean>();
	
	//---- settings of the B4J program ----
	// "main:<line>" or "<module>:<line>" -> true traces the translation of that line
	public static Map<String,Boolean> TrackLines = new LinkedHashMap<String,Boolean>();
	public static boolean ShowLogPosition = false;
	public static boolean mShowWarningsUnsupportedForOldBrowsers = false;
	public static boolean IgnoreWarningsOldBrowsers = false;
	// also writes <b4jname>.es5.js for browsers without ES modules (see Build)
	public static boolean SupportOldBrowsers = false;
	// an app build compiles all code together, so public globals may be renamed too
	public static boolean IsBuild = true;
	public static boolean IsBuildForServer = false;
	public static boolean IsForBANanoServer = false;
	
	//---- filled by the translation ----
	public static StringBuilder CSS = new StringBuilder();
	public static StringBuilder PHP = new StringBuilder();
	public static StringBuilder SWJS = new StringBuilder();
	public static StringBuilder ExtraMediaQuery = new StringBuilder();
	public static boolean NeedsIs, NeedsMustache, NeedsFetch, NeedsMQTT, NeedsJQuery, NeedsWebSocket, NeedsRouter, NeedsJsonQuery, NeedsDateTime, NeedsDB;
	
	// the folder of the project being built: GetLayout reads its layouts
	protected static String ProjectFolder = "";
	// which modules use which layout
	protected static Map<String,Map<String,Boolean>> LayoutUsers = new LinkedHashMap<String,Map<String,Boolean>>();
	
	static {
		// the words ProcessLineUntil takes as keywords: a variable of such a name is misread
		for (String w : ("smartstringformatter file charstostring setsystemproperty density diptocurrent exitapplication "
				+ "exitapplication2 getsystemproperty getenvironmentvariable isdevtool stopmessageloop startmessageloop "
				+ "resumablesub return next compareto length charat tab crlf quote null continue exit trim type sender ce "
				+ "cpi max min true false or and not logcolor logerror logdebug log floor ceil atan2d atand acosd asind "
				+ "cosd sind tand as public private dim numberformat numberformat2 gettype iif abs asc chr power exp regex "
				+ "logarithm rnd rndseed round round2 sqrt cos tan sin acos asin atan atan2 mod isnumber touppercase "
				+ "tolowercase subexists indexof replace indexof2 substring substring2 contains startswith endswith "
				+ "lastindexof lastindexof2 equalsignorecase bytestostring getbytes array bit if then else is end do wait "
				+ "loop select case for datetime createmap lastexception catch try sleep callsub callsubdelayed callsub2 "
				+ "callsubdelayed2 callsub3 callsubdelayed3").split(" ")) {
			KeyWords.put(w, true);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * The page starts with the Sub <EventName>_Ready of the main module.
	 */
	public void Initialize(String EventName) {
		BANano.EventName = EventName;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public static String GetJSVar(String name) {
		return "_" + name;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * The views of a layout in creation order, parents first; null for an unknown layout.
	 * The designer's layouts are binary, so the stand-in is Files/<name>.json of the project: an
	 * array of objects with the fields of DesignProperties (CustomProps: key -> JavaScript literal).
	 * It is read on each call, so each caller gets its own copies: the loaders rewrite Parent.
	 */
	public static List<DesignProperties> GetLayout(String name) {
		JSONArray views;
		try {
			views = new JSONArray(new String(Files.readAllBytes(new File(ProjectFolder, "Files/" + name + ".json").toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
		List<DesignProperties> list = new ArrayList<DesignProperties>();
		for (int i = 0; i < views.length(); i++) {
			JSONObject v = views.getJSONObject(i);
			DesignProperties d = new DesignProperties();
			d.Name = v.optString("Name");
			d.EventName = v.optString("EventName");
			d.Parent = v.optString("Parent");
			d.CallClass = v.optString("CallClass");
			JSONObject props = v.optJSONObject("CustomProps");
			if (props != null) {
				for (String k : props.keySet()) {
					d.CustomProps.put(k, props.getString(k));
				}
			}
			list.add(d);
		}
		return list;
	}
	
	public static void LayoutUsedBy(String layout, String module) {
		LayoutUsers.computeIfAbsent(layout, k -> new LinkedHashMap<String,Boolean>()).put(module, true);
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Translates the B4J project in ProjectDir into OutputDir: index.html, <b4jname>.js and, when
	 * the project has CSS, <b4jname>.css; PHP blocks go to <b4jname>.php, service-worker ones to sw.js.
	 */
	public void Build(String ProjectDir, String OutputDir) throws IOException {
		DebugPrefix = "";
		ProjectFolder = ProjectDir;
		BANanoModules.clear();
		BANanoLibraries.clear();
		BANanoTypes.clear();
		LayoutUsers.clear();
		CSS = new StringBuilder();
		PHP = new StringBuilder();
		SWJS = new StringBuilder();
		ExtraMediaQuery = new StringBuilder();
		NeedsIs = NeedsMustache = NeedsFetch = NeedsMQTT = NeedsJQuery = NeedsWebSocket = NeedsRouter = NeedsJsonQuery = NeedsDateTime = NeedsDB = false;
		
		File[] files = new File(ProjectDir).listFiles();
		Arrays.sort(files);
		File b4j = FindB4J(files, ProjectDir);
		b4jName = BaseName(b4j);
		String lib = b4jName.toLowerCase();
		
		//---- libraries: their modules are prepared before the app's, whose globals may have their types ----
		LoadLibraries(files);
		
		// every module is registered before any is prepared: preparing resolves the types of
		// the globals in the other modules
		BANanoModule main = new BANanoModule(b4j.getPath(), b4jName, lib);
		BANanoModules.put(lib, main);
		AddModules(files);
		for (BANanoModule m : new ArrayList<BANanoModule>(BANanoModules.values())) {
			m.Prepare();
		}
		// Type modules are found the way class modules are
		for (Map.Entry<String,BANanoModule> t : BANanoTypes.entrySet()) {
			BANanoModules.putIfAbsent(t.getKey(), t.getValue());
		}
		//---- libraries: converted with the app's modules, before any is built ----
		for (BANanoModule m : BANanoLibraries.values()) {
			m.Convert();
		}
		// all modules are converted before any is built: converting marks subs of other modules
		for (BANanoModule m : BANanoModules.values()) {
			m.Convert();
		}
		LeaveOutUnused(main);
		
		// library modules come first: the app's globals may use them
		List<BANanoModule> all = new ArrayList<BANanoModule>(BANanoLibraries.values());
		all.addAll(BANanoModules.values());
		StringBuilder js = new StringBuilder();
		for (BANanoModule m : all) {
			js.append(m.Build(0) + "\n");
		}
		// the instances exist before the module texts run, which may set members on them
		String head = Instances(all, main);
		js.insert(0, head);
		int end = js.length();
		js.append(ExtraMediaQuery + "\n");
		if (main.HasReady) {
			js.append("window.addEventListener('load',function() {_banano_" + lib + "." + EventName.toLowerCase() + "_ready();});\n");
		}
		String es5 = SupportOldBrowsers ? OldBrowserScript(all, head, js.substring(end)) : null;
		
		File out = new File(OutputDir);
		out.mkdirs();
		Write(new File(out, lib + ".js"), js.toString());
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + b4jName + "</title>\n");
		if (CSS.length() > 0) {
			Write(new File(out, lib + ".css"), CSS.toString());
			html.append("<link rel=\"stylesheet\" href=\"" + lib + ".css\">\n");
		}
		//---- PHP and service worker: the blocks met inside Subs are in PHP/SWJS, the module-level ones still in the maps
		for (BANanoModule m : all) {
			for (String s : m.ExtraPHPMap.values()) {
				Block(PHP, m.GetPHPSmartString(s));
			}
			for (String s : m.ExtraSWMap.values()) {
				Block(SWJS, m.GetSWSmartString(s));
			}
		}
		if (PHP.length() > 0) {
			Write(new File(out, lib + ".php"), PHP.toString());
		}
		if (SWJS.length() > 0) {
			Write(new File(out, "sw.js"), SWJS.toString());
			html.append("<script>if ('serviceWorker' in navigator) navigator.serviceWorker.register('sw.js');</script>\n");
		}
		//----
		html.append("</head>\n<body id=\"body\">\n");
		for (String l : Libraries()) {
			String name = l.substring(l.lastIndexOf('/') + 1);
			Files.copy(BANano.class.getResourceAsStream("lib/" + l), new File(out, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			html.append("<script src=\"" + name + "\"></script>\n");
		}
		html.append("<script " + (es5 != null ? "type=\"module\" " : "") + "src=\"" + lib + ".js\"></script>\n");
		if (es5 != null) {
			Write(new File(out, lib + ".es5.js"), es5);
			html.append("<script nomodule src=\"" + lib + ".es5.js\"></script>\n");
		}
		html.append("</body>\n</html>\n");
		Write(new File(out, "index.html"), html.toString());
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	protected static File FindB4J(File[] files, String ProjectDir) throws IOException {
		File b4j = null;
		for (File f : files) {
			if (f.getName().endsWith(".b4j")) {
				b4j = f;
			}
		}
		if (b4j == null) {
			throw new IOException("No .b4j file in " + ProjectDir);
		}
		return b4j;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	// registers each .bas module of the project under its lower-case name, prefix b4jName
	protected static void AddModules(File[] files) {
		for (File f : files) {
			if (f.getName().endsWith(".bas")) {
				BANanoModules.put(BaseName(f).toLowerCase(), new BANanoModule(f.getPath(), BaseName(f), b4jName.toLowerCase()));
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * A .b4xlib is a zip of .bas modules, named after the library. Its modules are extracted to a
	 * temporary folder (BANanoModule reads them from disk), registered in BANanoLibraries under
	 * their lower-case names, then prepared: a library's modules may use each other's classes.
	 */
	protected static void LoadLibraries(File[] files) throws IOException {
		for (File f : files) {
			if (f.getName().endsWith(".b4xlib")) {
				File dir = Files.createTempDirectory("b4xlib").toFile();
				dir.deleteOnExit();
				try (ZipFile zip = new ZipFile(f)) {
					for (ZipEntry e : Collections.list(zip.entries())) {
						File bas = new File(dir, new File(e.getName()).getName());
						if (bas.getName().endsWith(".bas")) {
							Files.copy(zip.getInputStream(e), bas.toPath(), StandardCopyOption.REPLACE_EXISTING);
							bas.deleteOnExit();
							BANanoModule m = new BANanoModule(bas.getPath(), BaseName(bas), b4jName.toLowerCase());
							m.FromB4XLib = true;
							m.FromB4XLibName = BaseName(f);
							BANanoLibraries.put(BaseName(bas).toLowerCase(), m);
						}
					}
				}
			}
		}
		for (BANanoModule m : new ArrayList<BANanoModule>(BANanoLibraries.values())) {
			m.Prepare();
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Packs the project in ProjectDir as a library for other projects: OutputDir/<b4jname>.b4xlib
	 * holds its .bas modules but those marked #ExcludeFromLibrary: True. The modules are prepared
	 * with IsBuild false: a library's public names must stay as they are.
	 */
	public void BuildAsLibrary(String ProjectDir, String OutputDir) throws IOException {
		BANanoModules.clear();
		BANanoTypes.clear();
		File[] files = new File(ProjectDir).listFiles();
		Arrays.sort(files);
		b4jName = BaseName(FindB4J(files, ProjectDir));
		// every module is registered before any is prepared, as in Build
		AddModules(files);
		boolean isBuild = IsBuild;
		IsBuild = false;
		File out = new File(OutputDir);
		out.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(out, b4jName + ".b4xlib")))) {
			for (BANanoModule m : new ArrayList<BANanoModule>(BANanoModules.values())) {
				if (m.PrepareForLib()) {
					zip.putNextEntry(new ZipEntry(new File(m.FilePath).getName()));
					Files.copy(new File(m.FilePath).toPath(), zip);
					zip.closeEntry();
				}
			}
		} finally {
			IsBuild = isBuild;
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * The script for old browsers: every module built again with buildFor 1, after Build(0) whose
	 * globals it reuses, between the same instance creation and start-up as the modern script.
	 * Build(1) adds each module's CSS to BANano.CSS a second time: that is cut off again.
	 */
	protected static String OldBrowserScript(List<BANanoModule> all, String head, String tail) {
		StringBuilder js = new StringBuilder(head);
		int css = CSS.length();
		for (BANanoModule m : all) {
			js.append(m.Build(1) + "\n");
		}
		CSS.setLength(css);
		return js.append(tail).toString();
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Creates the instances of the code modules, libraries' first, and of main, last. Each comes
	 * after the instances its globals' initializers (built by Build(0)) name; in a cycle the first
	 * one left is created.
	 */
	protected static String Instances(List<BANanoModule> all, BANanoModule main) {
		// instance function -> the JavaScript of the module's globals
		Map<String,String> inits = new LinkedHashMap<String,String>();
		for (BANanoModule m : all) {
			if (m.TypeModule.equals("MODULE")) {
				inits.put(m.FunctionName(), Globals(m));
			}
		}
		inits.put(main.FunctionName(), Globals(main));
		StringBuilder js = new StringBuilder();
		while (inits.isEmpty() == false) {
			String next = inits.keySet().iterator().next();
			for (Map.Entry<String,String> e : inits.entrySet()) {
				if (inits.keySet().stream().noneMatch(o -> o.equals(e.getKey()) == false && Names(e.getValue(), "_" + o))) {
					next = e.getKey();
					break;
				}
			}
			js.append("var _" + next + "=new " + next + "();\n");
			inits.remove(next);
		}
		return js.toString();
	}
	
	protected static String Globals(BANanoModule m) {
		StringBuilder sb = new StringBuilder();
		for (BANanoVariable v : m.GlobalVariables.values()) {
			sb.append(v.PrevBuild + "\n");
		}
		return sb.toString();
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * A release build keeps only the modules main uses, directly or through other modules
	 * (UsesModules), and in them only the subs reachable through the UsedBy records. The roots
	 * are the <EventName>_Ready sub of main, the subs the runtime calls on the views of layouts,
	 * the subs marked IgnoreCleanUp ('IgnoreDeadCode and Wait For targets) and the subs used from
	 * outside any sub of a kept module (key "": a globals initializer). UsedBy entries keyed by a
	 * module name record class uses, not callers. Event subs of timers, sockets, observers and
	 * the classes of routes have no record: a sub or class the kept JavaScript names counts as used.
	 * Subs called by a computed name are recorded by MarkAllMethods.
	 */
	protected static void LeaveOutUnused(BANanoModule main) {
		if (BA.debugMode) {
			return;
		}
		// globals initializers are translated only when a module is built: translating them now
		// records the modules and subs they use; a clone keeps the global untouched for Build
		for (BANanoModule m : BANanoModules.values()) {
			for (BANanoVariable v : m.GlobalVariables.values()) {
				v.Clone().getInitValue("");
			}
		}
		// the closure is worked out on a clone, so main keeps the uses the translation recorded
		BANanoModule opt = main.CloneForOPT();
		opt.UsesModules.put(b4jName.toLowerCase(), true);
		opt.AddUsesModules(opt);
		Set<String> kept = new HashSet<String>(opt.UsesModules.keySet());
		// the module-level #If JavaScript blocks (those in subs are taken out by Convert) may be
		// used from any JavaScript of the page: their module stays
		for (Map.Entry<String,BANanoModule> m : BANanoModules.entrySet()) {
			if (m.getValue().ExtraJSMap.isEmpty() == false) {
				kept.add(m.getKey());
			}
		}
		
		Set<BANanoMethod> used = new HashSet<BANanoMethod>();
		used.add(main.Methods.get(EventName.toLowerCase() + "_ready"));
		// the runtime's BANC creates the views of the loaded layouts: it calls Initialize and
		// DesignerCreateView of their classes
		for (String layout : LayoutUsers.keySet()) {
			for (DesignProperties d : GetLayout(layout)) {
				BANanoModule c = BANanoModules.get(d.CallClass.substring(d.CallClass.lastIndexOf(".") + 1).toLowerCase());
				if (c != null) {
					used.add(c.Methods.get("initialize"));
					used.add(c.Methods.get("designercreateview"));
				}
			}
		}
		for (boolean more = true; more; ) {
			more = false;
			String named = NamedIn(kept, used);
			for (Map.Entry<String,BANanoModule> m : BANanoModules.entrySet()) {
				if (kept.contains(m.getKey()) == false) {
					if (Names(named, m.getValue().FunctionName())) {
						more = kept.add(m.getKey());
					}
					continue;
				}
				for (BANanoMethod s : m.getValue().Methods.values()) {
					if (used.contains(s) == false && (s.IgnoreCleanUp || IsCalled(s, used, kept) || Names(named, s.mB4JName.toLowerCase()))) {
						more = used.add(s);
					}
				}
			}
		}
		BANanoModules.keySet().retainAll(kept);
		for (BANanoModule m : BANanoModules.values()) {
			m.Methods.values().retainAll(used);
		}
	}
	
	// The JavaScript that may name a sub or class without a call record: the kept subs, the
	// inline blocks of the kept modules and the media query handlers.
	protected static String NamedIn(Set<String> kept, Set<BANanoMethod> used) {
		StringBuilder sb = new StringBuilder(ExtraMediaQuery);
		for (String k : kept) {
			BANanoModule m = BANanoModules.get(k);
			if (m == null) {
				continue;
			}
			for (String s : m.ExtraJSMap.values()) {
				sb.append(s + "\n");
			}
			for (BANanoMethod s : m.Methods.values()) {
				if (used.contains(s)) {
					for (BANanoLine l : s.Lines) {
						sb.append(l.JS + "\n");
					}
				}
			}
		}
		return sb.toString();
	}
	
	protected static boolean Names(String js, String name) {
		return Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(js).find();
	}
	
	protected static boolean IsCalled(BANanoMethod s, Set<BANanoMethod> used, Set<String> kept) {
		for (Map.Entry<String,Map<String,Boolean>> caller : s.UsedBy.entrySet()) {
			String k = caller.getKey();
			for (String mod : caller.getValue().keySet()) {
				BANanoModule c = BANanoModules.get(mod.toLowerCase());
				if (c == null || kept.contains(mod.toLowerCase()) == false) {
					continue;
				}
				BANanoMethod from = c.Methods.get(k);
				if (from != null && used.contains(from)) {
					return true;
				}
				// no sub of that name: a globals initializer ("") of a kept module
				if (from == null && BANanoModules.containsKey(k.toLowerCase()) == false && BANanoLibraries.containsKey(k.toLowerCase()) == false) {
					return true;
				}
			}
		}
		return false;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * The browser libraries the page loads, in order: always Umbrella JS and the own runtime,
	 * the others only when the translation used them.
	 */
	protected static List<String> Libraries() {
		List<String> libs = new ArrayList<String>();
		libs.add("umbrellajs/umbrella.min.js");
		if (NeedsJQuery) libs.add("jquery/dist/jquery.min.js");
		if (NeedsIs) libs.add("is_js/is.min.js");
		if (NeedsMustache) libs.add("mustache/mustache.min.js");
		if (NeedsMQTT) libs.add("paho-mqtt/paho-mqtt-min.js");
		if (NeedsRouter) libs.add("navigo/lib/navigo.min.js");
		if (NeedsDB) libs.add("alasql/dist/alasql.min.js");
		if (NeedsWebSocket) libs.add("reconnectingwebsocket/reconnecting-websocket.min.js");
		if (NeedsJsonQuery) libs.add("jsonquery.js");
		libs.add("banano.js");
		return libs;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	protected static String BaseName(File f) {
		String n = f.getName();
		return n.substring(0, n.lastIndexOf('.'));
	}
	
	// text starting with an apostrophe is dropped, as Build does for inline JavaScript
	protected static void Block(StringBuilder to, String text) {
		if (!text.trim().startsWith("'")) {
			to.append(text);
		}
	}
	
	protected static void Write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * One view of a designer layout: its name, event name, parent view ("" at the top), the
	 * custom view class and its properties as JavaScript literals.
	 */
	public static class DesignProperties {
		public String Name = "";
		public String EventName = "";
		public String Parent = "";
		public String CallClass = "";
		public Map<String,String> CustomProps = new LinkedHashMap<String,String>();
	}
}
