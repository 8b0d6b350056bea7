/*
 * Models one variable of the B4J source as the transpiler tracks it: its lowercased B4J name and
 * type, the JavaScript name derived from them, and flags that other code reads and sets.
 * setB4JName has to run before setB4JType, getInitValue and Build, because each of them reads the
 * stored name or the JS name it derives. setB4JType sorts the type into built-in names or user
 * classes, looking the latter up in the shared BANano.BANanoModules and BANano.BANanoLibraries
 * maps and recording dependencies on the calling module and method. getInitValue produces the
 * JavaScript initializer text, and Build wraps it into an assignment on BANano.Self or "this".
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.LinkedHashMap;
import java.util.Map;

@BA.Hide
public class BANanoVariable {
	/**
	 * Stays "string" until setB4JType runs, so getInitValue then yields an empty JS string
	 * literal.
	 */
	private String b4jType = "string";
	/**
	 * Starts as "_" plus the lowercased B4J name, and setB4JType may replace it with the value
	 * from BANano.GetJSVar.
	 */
	private String jsName = "";
	private String b4jName = "";
	protected boolean IsPrivate = true;
	protected boolean IsArray = false;
	protected boolean IsMethodReturnVariable = false;
	/**
	 * When non-null, getInitValue builds the initializer from this line instead of from the type
	 * default.
	 */
	protected BANanoLine InitValue = null;
	/**
	 * Filled in by getInitValue for timers, and Build emits it as a second statement after the
	 * main assignment.
	 */
	public String ExtraVar = "";
	/**
	 * getInitValue sets this to false when the type matches no built-in name, module or library.
	 */
	public boolean IsValid = true;
	public boolean IsGlobal = false;
	protected boolean IsValues = false;
	protected boolean IsKeys = false;
	protected String EventName = "";
	protected boolean IsClass = false;
	protected boolean IsModule = false;
	protected String GlobalOriginalLine = "";
	protected boolean NeedsDim = true;
	protected String OrigProcessType = "";
	protected String ProcessType = "";
	protected String CurrU = "";
	/**
	 * Suffix that getJSName appends after the JS name and getJSNamePure leaves off.
	 */
	protected String ArrayValue = "";
	/**
	 * Holds the last text Build returned.
	 */
	protected String PrevBuild = "";
	protected String MethodName = "";
	protected String OrigB4JName = "";
	/**
	 * When non-empty, getInitValue returns it ahead of InitValue and every type default.
	 */
	protected String otherInitValue = "";
	protected boolean IsBANanoAuto = false;
	protected boolean IsBANanoJQ = false;
	
	
	/**
	 * Input "MyVar" gives b4jName "myvar", OrigB4JName "myvar" and jsName "_myvar". A null
	 * argument throws on toLowerCase.
	 */
	public void setB4JName(String b4jName) {
		this.b4jName = b4jName.toLowerCase();
		this.OrigB4JName = this.b4jName;
		this.jsName = "_" + this.b4jName;
	}
	/**
	 * Maps "char" to "string", stores the type, and returns the user module or library whose
	 * ModuleName matches the type ignoring case, or null for built-in or unmatched types. Only the
	 * first branch, taken in release mode with justSetVar true, renames jsName through
	 * BANano.GetJSVar; the other branch leaves jsName as setB4JName set it.
	 */
	public BANanoModule setB4JType(BANanoModule module, String b4jType, boolean justSetVar, BANanoMethod currentMethod) {
		if (b4jType.equals("char")) {
			b4jType = "string";
		}		
		this.b4jType = b4jType;
		BANanoModule typeModule = null;
		// In this branch "banano" and "jfx" return before the rename, while every other listed
		// built-in gets its JS name from GetJSVar.
		if (BA.debugMode == false && justSetVar) {
			switch (this.b4jType) {
				case "banano":
				case "jfx": {
					return null;
				}
				// deprecated types: warn, but still register the variable
				case "bananomqttconnectoptions": {
					BA.LogError("[DEPRECIATED]: BANanoMQTTConnectOptions, use the normal B4J MQTTConnectOptions instead.");
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				case "bananojsongenerator": {
					BA.LogError("[DEPRECIATED]: BANanoJsonGenerator, use the normal B4J JsonGenerator instead.");
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				case "bananomqttclient": {
					BA.LogError("[DEPRECIATED]: BANanoMQTTClient, use the normal B4J MQTTClient instead.");
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				case "bananojsonparser": {
					BA.LogError("[DEPRECIATED]: BANanoJsonParser, use the normal B4J JsonParser instead.");
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				case "mqttclient": {
					BA.LogError("[DEPRECIATED]: BANanoMQTTConnectOptions, use the normal B4J MQTTConnectOptions instead.");
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				case "bananoawaitresult":
				case "bananosql":
				case "bananourl":
				case "bananojsonquery": 
				case "bananofetchoptions":
				case "bananofetchresponse":
				case "bananowindow":
				case "bananoregex":
				case "bananonavigator":
				case "bananogeolocation":
				case "bananoautoelement":
				case "resumablesub":
				case "bananoconsole":
				case "bananoelement":
				case "bananofetch":
				case "bananoevent":
				case "bananolocation":
				case "bananoxmlhttprequest":
				case "bananowebsocket":
				case "bananoscreen":
				case "bananohistory":
				case "bananogeoposition":
				case "bananopromise":
				case "bananorouter":
				case "bananomutationobserver":
				case "bananomutationrecord":
				case "bananoattribute":
				case "bananoobject":
				case "bananomediaquery":
				case "object":
				case "long":
				case "int":
				case "double":
				case "float":
				case "list":
				case "map":
				case "byte":
				case "string":
				case "boolean":
				case "timer":
				case "future":
				case "jsongenerator":
				case "jsonparser":
				case "stringbuilder":
				case "mqttconnectoptions":
				case "jqueryelement": {
					this.jsName = BANano.GetJSVar(this.b4jName);
					return null;
				}
				// The type names no built-in, so look it up among user modules and then libraries.
				// Both loops run, so a library match replaces a module match in typeModule.
				default: {
					// This tests the variable's own name, not its type, so a variable called
					// "main" never goes through the module lookup.
					if (this.getB4JName().toLowerCase().equals("main")) {
						this.jsName = BANano.GetJSVar(this.b4jName);
						return null;
					}
					// Only the first matching module is taken, because of the break.
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoModules.entrySet()) {
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							typeModule = entry.getValue();
							this.IsClass = true;
							this.jsName = BANano.GetJSVar(this.b4jName);
							// currentMethod is dereferenced here, so it must be non-null whenever
							// module is non-null.
							if (module != null) {
								module.DependsOnLibraries.put(entry.getValue().LibName().toLowerCase(), true);
								// A missing entry gets a new map, and the put below stores it. An
								// existing entry is changed in place and put back under the same
								// key.
								Map<String, Boolean> usedClasses = currentMethod.UsedBy.getOrDefault(module.ModuleName, null);
								if (usedClasses == null) {
									usedClasses = new LinkedHashMap<>();
								}
								usedClasses.put(entry.getValue().ModuleName, true);
								currentMethod.UsedBy.put(module.ModuleName, usedClasses);
							}
							break;
						}
					}
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoLibraries.entrySet()) {
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							typeModule = entry.getValue();
							this.IsClass = true;
							this.jsName = BANano.GetJSVar(this.b4jName);
							if (module != null) {
								module.DependsOnLibraries.put(entry.getValue().LibName().toLowerCase(), true);
								Map<String, Boolean> usedClasses = currentMethod.UsedBy.getOrDefault(module.ModuleName, null);
								if (usedClasses == null) {
									usedClasses = new LinkedHashMap<String, Boolean>();
								}
								usedClasses.put(entry.getValue().ModuleName, true);
								currentMethod.UsedBy.put(module.ModuleName, usedClasses);
							}
							break;
						}
					}
					// Null when neither loop matched, and in that case IsClass keeps whatever
					// value it had before.
					return typeModule;
				}
			}
		} else {
			// Same classification as above, but jsName is never touched and "banano", "jfx" and
			// the deprecated types return null without a warning.
			switch (this.b4jType) {
				case "bananoawaitresult":
				case "bananosql":
				case "bananojsongenerator":
				case "bananojsonparser":
				case "bananourl":
				case "bananojsonquery":
				case "bananofetchoptions":
				case "bananogeolocation":
				case "bananoconsole":
				case "bananofetchresponse":
				case "bananowindow":
				case "bananoregex":
				case "bananonavigator":
				case "resumablesub":
				case "bananomqttconnectoptions":
				case "bananomqttclient":
				case "bananoelement":
				case "bananoevent":
				case "bananofetch":
				case "banano":
				case "bananolocation":
				case "bananomediaquery":
				case "bananopromise":
				case "bananoscreen":
				case "bananohistory":
				case "bananogeoposition":
				case "bananoattribute":
				case "bananorouter":
				case "bananoxmlhttprequest":
				case "bananowebsocket":
				case "bananomutationrecord":
				case "bananomutationobserver":
				case "bananoobject":
				case "bananoautoelement":
				case "object":
				case "jfx":
				case "long":
				case "int":
				case "double":
				case "float":
				case "map":
				case "list":
				case "byte":
				case "string":
				case "boolean":
				case "timer":
				case "future":
				case "jsongenerator":
				case "jsonparser":
				case "stringbuilder":
				case "mqttconnectoptions":
				case "jqueryelement":
				case "mqttclient":{
					return null;
				}
				default: {
					// As in the first branch, the variable name "main" skips the lookup.
					if (this.getB4JName().toLowerCase().equals("main")) {
						return null;
					}
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoModules.entrySet()) {
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							typeModule = entry.getValue();
							this.IsClass = true;
							if (module != null) {
								module.DependsOnLibraries.put(entry.getValue().LibName().toLowerCase(), true);
								Map<String, Boolean> usedClasses = currentMethod.UsedBy.getOrDefault(module.ModuleName, null);
								if (usedClasses == null) {
									usedClasses = new LinkedHashMap<>();
								}
								usedClasses.put(entry.getValue().ModuleName, true);
								currentMethod.UsedBy.put(module.ModuleName, usedClasses);
							}
							break;
						}
					}
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoLibraries.entrySet()) {
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							typeModule = entry.getValue();
							this.IsClass = true;
							if (module != null) {
								module.DependsOnLibraries.put(entry.getValue().LibName().toLowerCase(), true);
								Map<String, Boolean> usedClasses = currentMethod.UsedBy.getOrDefault(module.ModuleName, null);
								if (usedClasses == null) {
									usedClasses = new LinkedHashMap<String, Boolean>();
								}
								usedClasses.put(entry.getValue().ModuleName, true);
								currentMethod.UsedBy.put(module.ModuleName, usedClasses);
							}
							break;
						}
					}
					return typeModule;
				}
			}
		}
		
	}
	
	public String getB4JType() {
		return this.b4jType;
	}
	/**
	 * For example, jsName "_a" with ArrayValue "[0]" gives "_a[0]".
	 */
	public String getJSName() {
		return this.jsName + this.ArrayValue;
	}
	public String getJSNamePure() {
		return this.jsName;
	}
	public String getB4JName() {
		return this.b4jName;
	}
	/**
	 * Calls getInitValue, so printing can regenerate InitValue.JS and set ExtraVar, IsClass or
	 * IsValid just as a build would.
	 */
	public String ToString() {
		StringBuilder sb = new StringBuilder();
		if (IsMethodReturnVariable == true) {
			sb.append("   " + "B4JTYPE: " + b4jType + ", IsArray: " + IsArray + ", InitValue: " + getInitValue("") + "\n");
		} else {
			sb.append("   " + "B4JName: " + b4jName + ", EventName: " + EventName + ", JSName: " + jsName + " ,ISPRIVATE: " + IsPrivate + ",B4JTYPE: " + b4jType + ", IsArray: " + IsArray + ", InitValue: " + getInitValue("") + "\n");
		}
		return sb.toString();
	}
	/**
	 * Keeps a clone, so later edits to the caller's line do not reach this variable. A null
	 * argument throws.
	 */
	public void setInitValue(BANanoLine initValue) {
	    InitValue = initValue.Clone();
	}
	/**
	 * Priority is otherInitValue, then InitValue, then a default chosen by type. The array check
	 * comes before the type switch, so an int array gets "[]" rather than "0".
	 */
	public String getInitValue(String UsedBy) {
		if (otherInitValue.equals("") == false) {
			return otherInitValue;
		}
		if (InitValue == null) {
			if (IsArray) {
				return "[]";
			}
			switch (this.b4jType) {
				case "bananorouter": {
					return "null";
				}
				case "bananoattribute": {
					return "null";
				}
				case "bananoobject": {
					return "null";
				}
				case "bananonavigator": {
					return "window.navigator";
				}
				case "bananogeolocation": {
					return "window.navigator.geolocation";
				}
				case "bananolocation": {
					return "window.location";
				}
				case "bananohistory": {
					return "window.history";
				}
				case "bananoscreen": {
					return "window.screen";
				}
				case "banano": {
					return "{}";
				}
				case "bananosql": {
					return "null";
				}
				case "bananojsongenerator": {
					return "{}";
				}
				case "bananojsonparser": {
					return "{}";
				}
				case "future": {
					return "null";
				}
				case "resumablesub": {
					return "null";
				}
				case "bananomutationobserver": {
					return "null";
				}
				case "bananomutationrecord": {
					return "null";
				}
				case "bananoxmlhttprequest": {
					return "null";
				}
				case "bananowebsocket": {
					return "null";
				}
				case "bananoregex": {
					return "null";
				}
				case "bananoconsole": {
					return "window.console";
				}
				case "bananowindow": {
					return "window";
				}
				case "jfx": {
					return "null";
				}
				case "stringbuilder": {
					return "new StringBuilder()";
				}
				case "mqttconnectoptions": {
					return "{}";
				}
				case "mqttclient": {
					return "null";
				}
				case "bananomqttclient": {
					return "null";
				}
				case "bananofetchresponse": {
					return "{}";
				}
				case "bananofetch": {
					return "{}";
				}
				case "bananofetchoptions": {
					return "{}";
				}
				case "bananourl": {
					return "null";
				}
				case "jsonparser": {
					return "{}";
				}
				case "jsongenerator": {
					return "{}";
				}
				case "bananojsonquery": {
					return "null";
				}
				case "bananoawaitresult": {
					return "null";
				}
				case "bananomqttconnectoptions": {
					return "{}";
				}
				case "bananoelement": {
					return "null";
				}
				case "bananoevent": {
					return "null";
				}
				case "bananogeoposition": {
					return "{}";
				}
				case "bananopromise": {
					return "null";
				}
				case "bananomediaquery": {
					return "null";
				}
				case "jqueryelement": {
					return "null";
				}
				case "bananoautoelement": {
					return "null";
				}
				case "object": {
					return "{}";
				}
				case "map": {
					return "{}";
				}
				case "list": {
					return "[]";
				}
				case "string": {
					return "\"\"";
				}
				case "boolean": {
					return "false";
				}
				case "int":
				case "byte":
				case "long":
				case "float":
				case "double": {
					return "0";
				}
				case "timer": {
					// With jsName "_t" this sets ExtraVar to "__t={}", which Build turns into
					// "this.__t={};" or the BANano.Self form.
					this.ExtraVar = "_" + this.jsName + "={}";
					return "null";
				}
				default: {
					// A variable named "main" points at the app-level object named after the
					// lowercased BANano.b4jName.
					if (this.getB4JName().toLowerCase().equals("main")) {
						return "_banano_" + BANano.b4jName.toLowerCase();
					}
					//now check if a module is named as the variable type
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoModules.entrySet()) {
						// For a type "Person" in a module whose LibName is "app", the result is "
						// new banano_app_person()", with a leading space.
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							this.IsClass = true;
							return " new " + "banano_" + entry.getValue().LibName() + "_" + this.b4jType.toLowerCase() + "()";
						}
					}
					//now check if a library is named as the variable type
					for (Map.Entry<String, BANanoModule> entry : BANano.BANanoLibraries.entrySet()) {
						if (entry.getValue().ModuleName.equalsIgnoreCase(this.b4jType)) {
							this.IsClass = true;
							return " new " + "banano_" + entry.getValue().LibName() + "_" + this.b4jType.toLowerCase() + "()";
						}
					}
					this.IsValid = false;
					return "/* " + this.b4jType + " NOT SUPPORTED */";
				}
			}
		}
		else {
			// JS must be regenerated before Build, which reads the processed line. The value
			// follows the assignment, so its "=" compares.
			InitValue.JS = InitValue.ProcessLine("", "", true);
			String vars = InitValue.Build();
			// Inside Process_Globals a leading BANano.Self prefix is swapped for "this.", so
			// "<Self>.x" becomes "this.x".
			if (InitValue.methodName.equalsIgnoreCase("Process_Globals")
					&& vars.startsWith(BANano.Self + ".") == true) {
				vars = "this." + vars.substring((BANano.Self + ".").length());
			}
			return vars;
		}
	}
	
	
	/**
	 * Copies every field. InitValue is cloned through its own Clone, so the copy can regenerate
	 * its line without affecting this one.
	 */
	public BANanoVariable Clone() {
		BANanoVariable tmp = new BANanoVariable();
		tmp.b4jType = this.b4jType;
		tmp.jsName = this.jsName;
		tmp.b4jName = this.b4jName;
		tmp.IsPrivate = this.IsPrivate;
		tmp.IsArray = this.IsArray;
		tmp.IsMethodReturnVariable = this.IsMethodReturnVariable;
		if (this.InitValue != null) {
			tmp.InitValue = this.InitValue.Clone();
		}
		tmp.ExtraVar = this.ExtraVar;
		tmp.IsValid = this.IsValid;
		tmp.IsGlobal = this.IsGlobal;
		tmp.IsValues = this.IsValues;
		tmp.IsKeys = this.IsKeys;
		tmp.EventName = this.EventName;
		tmp.IsClass = this.IsClass;
		tmp.IsModule = this.IsModule;
		tmp.GlobalOriginalLine = this.GlobalOriginalLine;
		tmp.NeedsDim = this.NeedsDim;
		tmp.ProcessType = this.ProcessType;
		tmp.OrigProcessType = this.OrigProcessType;
		tmp.CurrU = this.CurrU;
		tmp.ArrayValue = this.ArrayValue;
		tmp.PrevBuild = this.PrevBuild;
		tmp.MethodName = this.MethodName;
		tmp.OrigB4JName = this.OrigB4JName;
		tmp.otherInitValue = this.otherInitValue;
		tmp.IsBANanoAuto = this.IsBANanoAuto;
		tmp.IsBANanoJQ = this.IsBANanoJQ;
		return tmp;
	}
	
	/**
	 * inClassModule true prefixes BANano.Self, false prefixes "this.". An int named "x" outside a
	 * class gives "this._x=0;".
	 */
	public String Build(boolean inClassModule) {
		StringBuilder b = new StringBuilder();
		String init = getInitValue("");
		String assignVar = "";
		String appendNewLine= "";
		if (init.startsWith("//") || init.startsWith("/*")) {
			assignVar = "; " + init;
		} else {
			assignVar = "=" + init + ";";
		}
		// Debug builds end each emitted statement with a newline, while release output runs
		// statements together.
		if (BA.debugMode) {
			appendNewLine = "\n";
		}
		// ExtraVar gets the same prefix as the main assignment, so a timer's helper object is
		// created on the same owner as the timer.
		if (inClassModule) {
			b.append(BANano.Self + "." + jsName + assignVar + appendNewLine);
			if (this.ExtraVar.equals("") == false) {
				b.append(BANano.Self + "." + this.ExtraVar + ";" + appendNewLine);
			}
		} else {
			b.append("this." + jsName + assignVar + appendNewLine);
			if (this.ExtraVar.equals("") == false) {
				b.append("this." + this.ExtraVar + ";" + appendNewLine);
			}
		}
		// Stored so that the last emitted text stays available on the variable after the call.
		PrevBuild = b.toString();
		return b.toString();
		
		
	}
	
}
