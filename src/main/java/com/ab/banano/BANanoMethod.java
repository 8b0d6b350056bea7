package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One B4J Sub: its lines, parameters and locals, the state the line code keeps while it converts
 * the Sub, and the records of who calls it. Convert translates each line once; Build assembles
 * the JavaScript function from the stored results.
 */
@BA.Hide
public class BANanoMethod {
	protected String mB4JName = "";
	protected String ModuleName = "";
	protected String TypeModule = "";
	protected List<BANanoLine> Lines = new ArrayList<BANanoLine>();
	protected List<String> Comments = new ArrayList<String>();
	protected Map<String,BANanoVariable> Variables = new LinkedHashMap<String,BANanoVariable>();
	protected BANanoVariable ReturnValue = new BANanoVariable();
	protected boolean HasReturnValue = false;
	
	protected boolean IsPrivate = false;
	protected boolean Ignore = false;
	protected boolean IgnoreCleanUp = false;
	protected boolean IsGlobalMethod = false;
	protected boolean IsPromise = false;
	protected boolean NeedsAsync = false;
	
	//caller sub -> calling modules, and for class uses module -> used classes
	protected Map<String,Map<String,Boolean>> UsedBy = new LinkedHashMap<String,Map<String,Boolean>>();
	
	//---- state of the conversion, kept across the lines of this sub ----
	protected int IfLevel = 0;
	protected int ES6IfLevel = -9999;
	protected int LineForBuild = 0;
	protected List<Boolean> selects = new ArrayList<Boolean>();
	protected int selectTeller = -1;
	protected int IsPromified = 0;
	protected Map<String,Boolean> PromiseHasThen = new LinkedHashMap<String,Boolean>();
	protected Map<String,Boolean> InPromiseThenElse = new LinkedHashMap<String,Boolean>();
	protected Map<String,Boolean> FetchHasThen = new LinkedHashMap<String,Boolean>();
	protected Map<String,Boolean> InFetchThenElse = new LinkedHashMap<String,Boolean>();
	
	// parameter names taken right after the declaration line, so a later Dim of the same name
	// does not drop the parameter from the header
	protected List<String> Parameters = null;
	
	// an await outside a word or member name: Sleep and DropDatabaseWait emit it without NeedsAsync
	private static final Pattern awaitWord = Pattern.compile("(?<![\\w$.])await\\s");
	
	public BANanoMethod(String name) {
		this(name, "", "");
	}
	
	public BANanoMethod(String name, String moduleName, String typeModule) {
		mB4JName = name;
		ModuleName = moduleName;
		TypeModule = typeModule;
		ReturnValue.IsMethodReturnVariable = true;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public String getB4JName() {
		return mB4JName;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public void Convert() {
		// The block state must start fresh; flags other subs set on this one (NeedsAsync,
		// IsPromise, UsedBy) stay.
		IfLevel = 0;
		ES6IfLevel = -9999;
		LineForBuild = 0;
		selects.clear();
		selectTeller = -1;
		IsPromified = 0;
		PromiseHasThen.clear();
		InPromiseThenElse.clear();
		FetchHasThen.clear();
		InFetchThenElse.clear();
		
		if (Lines.size() == 0) {
			return;
		}
		int start = 0;
		if (Lines.get(0).IsMethodDeclaration) {
			Lines.get(0).ProcessMethodDeclaration();
			start = 1;
		}
		Parameters = ParameterNames();
		
		// Each line is translated once: inline blocks are taken out of the module's maps when
		// they are emitted. Case and End Select read the previous line's JavaScript.
		String prev = "";
		for (int i = start; i < Lines.size(); i++) {
			BANanoLine l = Lines.get(i);
			l.index = 0;
			l.LastProcessedControlWord = false;
			String js = l.ProcessLineStart("", "", false, prev);
			l.JS = js;
			if (js.trim().equals("") == false) {
				prev = js;
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	protected List<String> ParameterNames() {
		List<String> names = new ArrayList<String>();
		for (Entry<String,BANanoVariable> rec : Variables.entrySet()) {
			if (rec.getValue().NeedsDim == false) {
				names.add(rec.getValue().getJSNamePure());
			}
		}
		return names;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public String Build(int buildFor, boolean fromB4XLib) {
		if (Ignore || IsGlobalMethod) {
			return "";
		}
		String NL = "";
		if (BA.debugMode) {
			NL = "\n";
		}
		
		// Lines tagged 1 belong to the old-browser build only, lines tagged 2 (the Else of
		// If BANano.OLDBROWSER) to the other builds only.
		StringBuilder body = new StringBuilder();
		int start = (Lines.size() > 0 && Lines.get(0).IsMethodDeclaration) ? 1 : 0;
		for (int i = start; i < Lines.size(); i++) {
			BANanoLine l = Lines.get(i);
			if ((buildFor == 1 && l.ForBuild == 2) || (buildFor != 1 && l.ForBuild == 1)) {
				continue;
			}
			String js = l.Build();
			if (js.trim().equals("") || js.contains("/* SKIP */")) {
				continue;
			}
			body.append(js);
			// block keywords end in their own brace or colon
			if (l.LastProcessedControlWord == false) {
				body.append(";");
			}
			body.append(NL);
		}
		
		List<String> params = Parameters == null ? ParameterNames() : Parameters;
		// locals are declared without a value: the Dim line sets it where it stands
		Set<String> locals = new LinkedHashSet<String>();
		for (Entry<String,BANanoVariable> rec : Variables.entrySet()) {
			String name = rec.getValue().getJSNamePure();
			if (rec.getValue().NeedsDim && params.contains(name) == false) {
				locals.add(name);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		if (BA.debugMode) {
			for (String c : Comments) {
				sb.append("//" + c.trim().substring(1) + NL);
			}
		}
		String type = Lines.size() > 0 ? Lines.get(0).module.TypeModule : TypeModule;
		// modules declare the self variable without binding it: each method binds it
		if (type.equals("CLASS") == false) {
			sb.append(BANano.Self + "=this;");
		}
		sb.append("this." + mB4JName.toLowerCase() + "=");
		if (NeedsAsync || awaitWord.matcher(body).find()) {
			sb.append("async ");
		}
		List<String> formal = new ArrayList<String>(params);
		if (IsPromise) {
			formal.add("_BANp");
		}
		sb.append("function(" + String.join(",", formal) + ") {" + NL);
		if (locals.size() > 0) {
			sb.append("var " + String.join(",", locals) + ";" + NL);
		}
		sb.append(body);
		sb.append("};");
		return sb.toString();
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public BANanoMethod CloneForOPT() {
		// Lines are shared: they carry their converted JavaScript, so the clone builds without
		// converting again.
		BANanoMethod m = new BANanoMethod(mB4JName, ModuleName, TypeModule);
		m.Lines.addAll(Lines);
		m.Comments.addAll(Comments);
		m.Variables.putAll(Variables);
		m.ReturnValue = ReturnValue.Clone();
		m.HasReturnValue = HasReturnValue;
		m.IsPrivate = IsPrivate;
		m.Ignore = Ignore;
		m.IgnoreCleanUp = IgnoreCleanUp;
		m.IsGlobalMethod = IsGlobalMethod;
		m.IsPromise = IsPromise;
		m.NeedsAsync = NeedsAsync;
		for (Entry<String,Map<String,Boolean>> rec : UsedBy.entrySet()) {
			m.UsedBy.put(rec.getKey(), new LinkedHashMap<String,Boolean>(rec.getValue()));
		}
		m.IfLevel = IfLevel;
		m.ES6IfLevel = ES6IfLevel;
		m.LineForBuild = LineForBuild;
		m.selects.addAll(selects);
		m.selectTeller = selectTeller;
		m.IsPromified = IsPromified;
		m.PromiseHasThen.putAll(PromiseHasThen);
		m.InPromiseThenElse.putAll(InPromiseThenElse);
		m.FetchHasThen.putAll(FetchHasThen);
		m.InFetchThenElse.putAll(InFetchThenElse);
		m.Parameters = Parameters;
		return m;
	}
	
	//------------------------------------------------------------------------------------------------------------
	
	public String ToString() {
		// Prints fields only: BANanoVariable.ToString would translate the init values again.
		StringBuilder sb = new StringBuilder();
		sb.append("   METHOD: " + mB4JName + " (MODULE: " + ModuleName + ", TYPE: " + TypeModule + ")\n");
		sb.append("   ISPRIVATE: " + IsPrivate + ", ISPROMISE: " + IsPromise + ", NEEDSASYNC: " + NeedsAsync + ", HASRETURNVALUE: " + HasReturnValue + ", IGNORE: " + Ignore + ", IGNORECLEANUP: " + IgnoreCleanUp + ", ISGLOBALMETHOD: " + IsGlobalMethod + "\n");
		sb.append("   RETURNS: " + ReturnValue.getB4JType() + ", IsArray: " + ReturnValue.IsArray + ", IsClass: " + ReturnValue.IsClass + "\n");
		for (Entry<String,BANanoVariable> rec : Variables.entrySet()) {
			BANanoVariable v = rec.getValue();
			sb.append("   " + (v.NeedsDim ? "LOCAL " : "PARAM ") + rec.getKey() + ": JSName: " + v.getJSNamePure() + ", B4JTYPE: " + v.getB4JType() + ", IsArray: " + v.IsArray + "\n");
		}
		return sb.toString();
	}
}
