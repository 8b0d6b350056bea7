package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@BA.Hide
public class BANanoLine {
	protected String OriginalLine = "";
	protected String CleanedLine = "";
	protected int LineNumber;
	protected List<String> Words = new ArrayList<String>();
	protected  int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean IsSubLine = false;
	protected String JS = "";
	protected boolean IsMethodDeclaration = false;
	protected boolean LastProcessedControlWord = false;
	protected String LineBeforeResult = "";
	protected boolean ShowDebug = false;
	protected BANanoVariable ReturnVariable = null;
	protected BANanoMethod ReturnMethod = null;
	protected int ForBuild = 0;
	protected boolean IsTimeout = false;
	protected boolean IsInterval = false;
	protected boolean DidAWait = false;
	protected BANanoVariable lastVar = null;
	protected String DebugMapLine = "";

	public BANanoLine(BANanoModule module1, String methodName1, boolean IsSubLine1) {
		module = module1;
		methodName = methodName1;
		IsSubLine = IsSubLine1;
	}

	public String ToString() {
		StringBuilder sb = new StringBuilder();
		// Sub-lines have no source line of their own, so only their words are printed, each
		// followed by "|".
		if (!IsSubLine) {
			sb.append(String.format("   LINE NUMBER: %s\n", LineNumber));
			sb.append("   ORIGINAL LINE: ");
			sb.append(String.format("%s\n", OriginalLine));
			sb.append("   CLEANED LINE: ");
			sb.append(String.format("%s\n", CleanedLine));
		}
		sb.append("   WORDS: ");
		for (String word : Words)
			sb.append(String.format("%s|", word));
		sb.append("\n");
		return sb.toString();
	}

	public String Build() {
		return JS;
	}

	/**
	 * ReturnVariable, ReturnMethod, lastVar, index and the debug fields are not copied. The clone
	 * keeps their defaults and starts reading its own Words list from token 0.
	 */
	public BANanoLine Clone() {
		BANanoLine Clone =
				new BANanoLine(module, methodName, IsSubLine);
		Clone.OriginalLine = OriginalLine;
		Clone.CleanedLine = CleanedLine;
		Clone.LineNumber = LineNumber;
		for (String word : Words)
			Clone.Words.add(word);
		Clone.module = module;
		Clone.methodName = methodName;
		Clone.JS = JS;
		Clone.IsSubLine = IsSubLine;
		Clone.IsMethodDeclaration = IsMethodDeclaration;
		Clone.LastProcessedControlWord = LastProcessedControlWord;
		Clone.ForBuild = ForBuild;
		Clone.IsTimeout = IsTimeout;
		Clone.IsInterval = IsInterval;
		Clone.DidAWait = DidAWait;
		return Clone;
	}

	protected void ProcessLineGlobalVariables() {
		String w = PeekToken(index);
		do {
			switch (w) {
			case "dim":
			case "public":
				NextToken();
				ProcessDimGlobalVariables(false, true);
				break;
			case "private":
				NextToken();
				ProcessDimGlobalVariables(true, true);
				break;
			case "type": {
				NextToken();
				String TypeIdentifier = NextToken();
				BANanoModule TypeModule =
						new BANanoModule("", TypeIdentifier, module.LibName());
				TypeModule.TypeDeclaration = ProcessType();
				TypeModule.FromB4XLib = module.FromB4XLib;
				TypeModule.Prepare();
				// Types are registered under the lower-cased name, and a Type declaration ends
				// processing of the line.
				BANano.BANanoTypes.put(TypeIdentifier.toLowerCase(),
						TypeModule);
				return;
			}
			case "": {
				return;
			}
			default: {
				NextToken();
				break;
			}
			}
			w = PeekToken(index);
		} while (true);
	}

	protected String ProcessType() {
		StringBuilder sb = new StringBuilder();
		int nested = 0;
		List<BANanoVariable> Variables = new ArrayList<BANanoVariable>();
		BANanoVariable Variable = null;
		BANanoMethod Method = null;
		sb.append("sub class_globals\n");
		String w = PeekToken(index);
		Method = new BANanoMethod("");
		do {
			switch (w) {
			case "as":
				NextToken();
				String vn = NextToken();
				// nested is 0 before the type's opening parenthesis, so "as" only records a field
				// inside the field list.
				if (nested != 0) {
					Variable.IsPrivate = true;
					Variable.IsGlobal = false;
					Variable.setB4JType(module, vn, true, Method);
					Variables.add(Variable);
				}
				break;
			case ",":
				NextToken();
				// A field followed by a comma with no "as" has no type yet and is recorded as
				// string. A field already typed by "as" keeps its type and is not added twice.
				if (Variable.getB4JType().equals("")) {
					Variable.IsPrivate = true;
					Variable.IsGlobal = false;
					Variable.setB4JType(module, "string", true, Method);
					Variables.add(Variable);
				}
				break;
			case "(":
				NextToken();
				nested++;
				// The first "(" opens the field list. A deeper one marks the current field as an
				// array, and a size token is taken only when the parenthesis is not closed at
				// once.
				if (nested > 1) {
					Variable.IsArray = true;
					String n = PeekToken(index);
					if (!n.equals(")"))
						Variable.ArrayValue = NextToken();
				}
				break;
			case ")":
				NextToken();
				nested--;
				break;
			case "":
				// Emits B4X source for a class with one public member per field plus an empty
				// initialize. The new type module is prepared from this text.
				for (BANanoVariable Var : Variables) {
					sb.append(String.format("public %s ", Var.getB4JName()));
					if (Var.IsArray)
						sb.append(String.format("(%s)", Var.ArrayValue));
					sb.append(String.format(" as %s\n", Var.getB4JType().toLowerCase()));
				}
				sb.append("end sub\n");
				sb.append("public sub initialize\n");
				sb.append("end sub\n");
				return sb.toString();
			default: {
				vn = NextToken();
				Variable = new BANanoVariable();
				Variable.NeedsDim = false;
				if (BANano.KeyWords.getOrDefault(vn, false)) {
					// The warning uses the debug-map position when both the map entry and the
					// prefix exist, and the module:line form otherwise.
					DebugMapLine = module.DebugMap.getOrDefault(String.format("%s", LineNumber), "");
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
						Common.LogImpl(String.format("%s%s", BANano.DebugPrefix, DebugMapLine),
								String.format("%s is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", vn),
								-29696);
					}else {
						BA.LogError(String.format("[WARNING]: [%s:%s]%s is a "
								+ "reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", 
								FixModuleName(module.ModuleName),  
								LineNumber, vn));						
					}
				}
				Variable.setB4JName(vn);
				break;
			}
			}
			w = PeekToken(index);
		} while (true);
	}

	protected void ProcessDimGlobalVariables(boolean AllPrivate, boolean IsGlobal) {
		String w = PeekToken(index);
		List<BANanoVariable> Variables = new ArrayList<BANanoVariable>();
		BANanoVariable Variable = null;
		BANanoMethod Method = module.Methods.getOrDefault(methodName, null);
		String vn ;
		if (Method == null) {
			// Dims in a globals sub with no method entry of their own are attributed to
			// "banano_globalvars", which is created if the module does not have one.
			if (methodName.equals("process_globals") || methodName.equals("class_globals")) {
				Method = module.Methods.getOrDefault("banano_globalvars", null);
				if (Method == null)
					Method = new BANanoMethod("banano_globalvars", module.ModuleName, module.TypeModule);
			} else {
				BA.LogError(
						String.format("[FATAL]: ProcessDimGlobalVariables -> Unknown method %s", methodName));
				BA.Log(ToString());
				return;
			}
		}
		do {
			switch (w) {
			case "as":
				NextToken();
				String TypeIdentifier = NextToken();
				// The variable still open when "as" appears is added, and the one type then
				// applies to every name queued by earlier commas.
				Variables.add(Variable);
				for (BANanoVariable Var : Variables) {
					Var.IsPrivate = AllPrivate;
					BANanoModule VarModule ;
					if (TypeIdentifier.toLowerCase().equals("bananoautoelement")) {
						// In build mode the type is always set with true as the third argument,
						// and AllPrivate is used only outside build mode.
						if (BANano.IsBuild)
							VarModule = Var.setB4JType(module, "bananoelement", true, Method);
						else
							VarModule = Var.setB4JType(module, "bananoelement", AllPrivate, Method);
						Var.IsBANanoAuto = true;
					}else {
						if (BANano.IsBuild)
							VarModule = Var.setB4JType(module, TypeIdentifier, true, Method);
						else
							VarModule = Var.setB4JType(module, TypeIdentifier, AllPrivate, Method);
					}
					if (TypeIdentifier.toLowerCase().equals("jqueryelement"))
						Var.IsBANanoJQ = true;
					Var.IsGlobal = IsGlobal;
					// For class-typed variables, records that this module uses the class and, on
					// the class's module, under which method the use occurs.
					if (Var.IsClass) {
						module.UsesModules.put(VarModule.ModuleName.toLowerCase(), true);
						Map<String, String> UsedBy =
								module.UsedByModule.getOrDefault(module.ModuleName, null);
						if (UsedBy == null)
							UsedBy = new LinkedHashMap<String, String>();
						UsedBy.put(module.ModuleName, Method.mB4JName.toLowerCase());
						VarModule.UsedByModule.put(module.ModuleName, UsedBy);
					}
				}
				break;
			case ",":
				NextToken();
				// Each comma closes one name: a clone of it joins the list and the slot is reset,
				// so the next identifier starts a new variable. In "Dim a, b As Int", a is queued
				// here and b is queued by "as".
				Variables.add(Variable.Clone());
				Variable = null;
				break;
			case "(":
				NextToken();
				Variable.IsArray = true;
				break;
			case ")":
				NextToken();
				break;
			case "=":
				// Everything after "=" is copied into one sub-line that serves as the initializer
				// for every queued variable, so "Dim a, b As Int = 5" gives both the same init
				// value.
				NextToken();
				BANanoLine Line =
						new BANanoLine(module, methodName, true);
				CopyWordsUntilNotIncluded(Line, "");
				Line.LineNumber = LineNumber;
				for (BANanoVariable Var : Variables)
					Var.setInitValue(Line);
				for (BANanoVariable Var : Variables)
					module.GlobalVariables.put(Var.getB4JName(), Var.Clone());
				return;
			case "":
				for (BANanoVariable Var : Variables)
					module.GlobalVariables.put(Var.getB4JName(), Var.Clone());
				return;
			case "const":
				// "const" is skipped, so constants are parsed like ordinary Dims.
				NextToken();
				break;
			default: {
				vn = NextToken();
				// Only the first identifier after a comma or line start becomes the variable.
				// Later default tokens, such as the 10 in "Dim a(10) As Int", are consumed and
				// ignored.
				if (Variable == null) {
					Variable = new BANanoVariable();
					Variable.GlobalOriginalLine = OriginalLine;
					Variable.IsGlobal = IsGlobal;
					Variable.IsPrivate = AllPrivate;
					if (BANano.KeyWords.getOrDefault(vn, false)) {
						DebugMapLine = module.DebugMap.getOrDefault(String.format("%s", LineNumber), "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(String.format("%s%s", BANano.DebugPrefix, DebugMapLine),
									String.format("%s is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", vn),
									-29696);
						}else {
							BA.LogError(String.format("[WARNING]: [%s:%s]%s is a "
									+ "reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", 
									FixModuleName(module.ModuleName),  
									LineNumber, vn));						
						}
					}	
					Variable.setB4JName(vn);
				}
				break;
			}
			}
			w = PeekToken(index);
		} while (true);
	}

	protected String ProcessDim(boolean IsPrivate, boolean IsGlobal) {
		StringBuilder dimResult = new StringBuilder();
		
		BANanoMethod Method = module.Methods.getOrDefault(methodName, null);
		if (Method == null) {
			if (methodName.equals("process_globals") || methodName.equals("class_globals")) {
				// Dim inside a globals sub: the variables are global
				IsGlobal = true;
				Method = new BANanoMethod("");
			} else {
				BA.LogError(
						String.format("[FATAL]: ProcessDim -> Unknown method %s", methodName));
				BA.Log(ToString());
				return "";
			}
		}
		String w = PeekToken(index);
		List<BANanoVariable> Variables = new ArrayList<BANanoVariable>();
		BANanoVariable Variable = null;
		String vn;
		do {
			switch (w) {
			case "as":
				NextToken();
				String TypeIdentifier = NextToken();
				Variables.add(Variable);
				for (BANanoVariable Var : Variables) {
					Var.IsPrivate = IsPrivate;
					BANanoModule VarModule ;
					if (TypeIdentifier.toLowerCase().equals("bananoautoelement")) {
						if (BANano.IsBuild)
							VarModule = Var.setB4JType(module, "bananoelement", true, Method);
						else
							VarModule = Var.setB4JType(module, "bananoelement", IsPrivate, Method);
						Var.IsBANanoAuto = true;
					}else {
						// Unlike the global path, non-auto types here always pass true regardless
						// of build mode.
						VarModule = Var.setB4JType(module, TypeIdentifier, true, Method);
					}					
					if (TypeIdentifier.toLowerCase().equals("jqueryelement"))
						Var.IsBANanoJQ = true;
					Var.IsGlobal = IsGlobal;
					if (Var.IsClass) {
						module.UsesModules.put(VarModule.ModuleName.toLowerCase(), true);
						Map<String, String> UsedBy =
								module.UsedByModule.getOrDefault(module.ModuleName, null);
						if (UsedBy == null)
							UsedBy = new LinkedHashMap<String, String>();
						UsedBy.put(module.ModuleName, Method.mB4JName.toLowerCase());
						VarModule.UsedByModule.put(module.ModuleName, UsedBy);
					}
				}
				break;
			case ",":
				NextToken();
				Variables.add(Variable.Clone());
				Variable = null;
				break;
			case "(":
				NextToken();
				Variable.IsArray = true;
				break;
			case ")":
				NextToken();
				break;
			case "=":
				NextToken();
				BANanoLine Line =
						new BANanoLine(module, methodName, true);
				CopyWordsUntilNotIncluded(Line, "");
				Line.LineNumber = LineNumber;
				for (BANanoVariable Var : Variables)
					Var.setInitValue(Line);
				// Builds one JS assignment per variable from getJSName and getInitValue, joined by
				// ";". In debug mode a newline follows each ";", so two variables give
				// "a=..;\nb=.." instead of "a=..;b=..".
				for (int sq =0; sq < Variables.size(); sq++) {
					BANanoVariable Var = Variables.get(sq);
					Method.Variables.put(Var.getB4JName(), Var.Clone());
					if (sq > 0) {
						if (BA.debugMode)
							dimResult.append(";\n");
						else
							dimResult.append(";");
					}
					dimResult.append(String.format("%s=%s", 
							Var.getJSName(),
							Var.getInitValue(module.ModuleName)));				
				}
				return dimResult.toString();
			case "":
				for (int sq =0; sq < Variables.size(); sq++) {
					BANanoVariable Var = Variables.get(sq);
					Method.Variables.put(Var.getB4JName(), Var.Clone());
					if (sq > 0) {
						if (BA.debugMode)
							dimResult.append(";\n");
						else
							dimResult.append(";");
					}
					dimResult.append(String.format("%s=%s", 
							Var.getJSName(),
							Var.getInitValue(module.ModuleName)));				
				}
				return dimResult.toString();
			case "const":
				NextToken();
				break;
			default: {
				vn = NextToken();
				if (Variable == null) {
					Variable = new BANanoVariable();
					Variable.GlobalOriginalLine = OriginalLine;
					if (BANano.KeyWords.getOrDefault(vn, false)) {
						DebugMapLine = module.DebugMap.getOrDefault(String.format("%s", LineNumber), "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(String.format("%s%s", BANano.DebugPrefix, DebugMapLine),
									String.format("%s is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", vn),
									-29696);
						}else {
							BA.LogError(String.format("[WARNING]: [%s:%s]%s is a "
									+ "reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", 
									FixModuleName(module.ModuleName),  
									LineNumber, vn));						
						}
					}	
					Variable.setB4JName(vn);
				}
				break;
			}
			}
			w = PeekToken(index);
		} while (true);
	}
}
