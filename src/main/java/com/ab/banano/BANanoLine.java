package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import anywheresoftware.b4j.objects.collections.JSONParser;
import org.json.JSONException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@BA.Hide
public class BANanoLine {
	/**
	 * Kept only for echoing the source line in error logs.
	 */
	protected String OriginalLine = "";
	protected String CleanedLine = "";
	protected int LineNumber;
	/**
	 * These are the tokens of the line, and keyword tokens are matched in lower case.
	 */
	protected List<String> Words = new ArrayList<String>();
	/**
	 * Cursor into Words: the position of the next token. PeekToken(index) reads it without moving,
	 * NextToken moves past it, and setting it to Words.size() ends the translation of the line.
	 */
	protected  int index = 0;
	/**
	 * Must be set before ProcessVariable runs: the needs map, the debug map and the debug logging
	 * all read it.
	 */
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean IsSubLine = false;
	protected String JS = "";
	protected boolean IsMethodDeclaration = false;
	/**
	 * Set when the line was a block keyword such as If, Else, End, For, Next, Select, Case, Do,
	 * Loop, Try or Catch, by then, else, finally and end, and when the emitted text opens or closes
	 * a function block ending in "{" or "};" (an event listener function), rather than forming a
	 * plain expression.
	 */
	protected boolean LastProcessedControlWord = false;
	/**
	 * When this starts with return, Case and End Select leave out the break before them.
	 */
	protected String LineBeforeResult = "";
	protected boolean ShowDebug = false;
	protected BANanoVariable ReturnVariable = null;
	protected BANanoMethod ReturnMethod = null;
	/**
	 * Copied from the method's LineForBuild at the start of each call. When this is 2, the
	 * old-browser warnings are not logged.
	 */
	protected int ForBuild = 0;
	/**
	 * True only while the setTimeout parameters are being parsed; cleared right after GetParams
	 * returns.
	 */
	protected boolean IsTimeout = false;
	protected boolean IsInterval = false;
	/**
	 * Limits the "await " prefix to one per line.
	 */
	protected boolean DidAWait = false;
	/**
	 * The variable most recently resolved in the default branch.
	 */
	protected BANanoVariable lastVar = null;
	/**
	 * Holds the last looked-up debug-map entry, or "" when the line has no mapping; it is
	 * overwritten on every error report.
	 */
	protected String DebugMapLine = "";

	public BANanoLine(BANanoModule module, String methodName, boolean IsSubLine) {
		this.module = module;
		this.methodName = methodName;
		this.IsSubLine = IsSubLine;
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
				if (!Variables.contains(Variable)) {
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
		// the variables before this index have their type already
		int typed = 0;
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
				// applies to every name queued by commas since the last "as".
				Variables.add(Variable);
				for (BANanoVariable Var : Variables.subList(typed, Variables.size())) {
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
				typed = Variables.size();
				break;
			case ",":
				NextToken();
				// Each comma closes one name: a clone of it joins the list and the slot is reset,
				// so the next identifier starts a new variable. In "Dim a, b As Int", a is queued
				// here and b is queued by "as".
				if (!Variables.contains(Variable)) //not already typed by "as"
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
		// the variables before this index have their type already
		int typed = 0;
		String vn;
		do {
			switch (w) {
			case "as":
				NextToken();
				String TypeIdentifier = NextToken();
				Variables.add(Variable);
				for (BANanoVariable Var : Variables.subList(typed, Variables.size())) {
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
				typed = Variables.size();
				break;
			case ",":
				NextToken();
				if (!Variables.contains(Variable)) //not already typed by "as"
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

	protected void ProcessMethodDeclaration() {
		index = 0;
		BANanoMethod m;
		// Only process_globals and class_globals may lack a registered method; they get a
		// throwaway unnamed method so their declarations still parse.
		if ((m = module.Methods.getOrDefault(methodName, null)) == null){
			if (methodName.equals("process_globals") || methodName.equals("class_globals")) {
				m = new BANanoMethod("");
			} else {
				BA.LogError("[FATAL]: ProcessMethodDeclaration -> Unknown method " + methodName);
				BA.Log(ToString());
				return;
			}
		}
		String token = PeekToken(index);
		// bcount is the parenthesis depth; a depth above 1 marks an array parameter
		int bcount = 0;
		BANanoVariable var = null;
		List<BANanoVariable> vars = new ArrayList<BANanoVariable>();
		while (true) {
			switch (token) {
			case "public":
			case "private": 
			case "dim":
				// Only "private" sets IsPrivate; "public" and "dim" clear it.
				m.IsPrivate = token.equals("private");
				NextToken();
				break;
			case "(":
				NextToken();
				bcount++;
				if (bcount > 1) {
					var.IsArray = true;
				}
				break;
			case ")":
				NextToken();
				bcount--;
				break;
			// A parameter followed by a comma without an "as" type defaults to string.
			case ",":
				NextToken();
				if (!vars.contains(var)) {
					var.IsPrivate = true;
					var.IsGlobal = false;
					var.setB4JType(module, "string", true, m);
					vars.add(var);
				}
				break;
			case "as":
				NextToken();
				String TypeStr = NextToken();
				// Depth 0 means the "as" follows the closing parenthesis, so it types the return
				// value; inside the parentheses it types the current parameter.
				if (bcount == 0) {
					m.HasReturnValue = true;
					m.ReturnValue.setB4JType(module, TypeStr, false, m);
				} else {
					var.IsPrivate = true;
					var.IsGlobal = false;
					var.setB4JType(module, TypeStr, true, m);
					vars.add(var);
				}
				break;
			// The loop ends only on an empty token. Parameters reach the method only here, so the
			// error return above adds none.
			case "":
				for (BANanoVariable v : vars) {
					m.Variables.put(v.getB4JName(), v.Clone());
				}
				return;
			default: {
				String VarName = NextToken();
				var = new BANanoVariable();
				var.NeedsDim = false;
				if (BANano.KeyWords.getOrDefault(VarName, false)) {
					DebugMapLine = module.DebugMap.getOrDefault(String.valueOf(LineNumber), "");
					// Both the debug map entry and the debug prefix must be non-empty to log at
					// the mapped location; otherwise the warning names module and line.
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")){
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, VarName + " is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", -29696);
					} else BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + ":" + LineNumber + "]" + VarName + " is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.");
				}
				var.setB4JName(VarName);
				}
			}
			token = PeekToken(index);
		}
	}
	/**
	 * Unlike ProcessMethodDeclaration, this builds a new private method under the given name
	 * instead of looking one up, and returns it.
	 */
	protected BANanoMethod ProcessMethodDeclarationWaitFor(String name) {
		index = 0;
		BANanoMethod m = new BANanoMethod(name);
		m.IsPrivate = true;
		String token = PeekToken(index);
		int bcount = 0;
		BANanoVariable var = null;
		List<BANanoVariable> vars = new ArrayList<BANanoVariable>();
		while (true) {
			switch (token) {
			case "(":
				NextToken();
				bcount++;
				if (bcount > 1) {
					var.IsArray = true;
				}
				break;
			case ")":
				NextToken();
				bcount--;
				break;
			case ",":
				NextToken();
				if (var.getB4JType().equals("")) {
					var.IsPrivate = true;
					var.IsGlobal = false;
					var.setB4JType(module, "string", true, m);
					vars.add(var);
				}
				break;
			case "as":
				NextToken();
				String TypeStr = NextToken();
				if (bcount == 0) {
					m.HasReturnValue = true;
					m.ReturnValue.setB4JType(module, TypeStr, false, m);
				} else {
					var.IsPrivate = true;
					var.IsGlobal = false;
					var.setB4JType(module, TypeStr, true, m);
					vars.add(var);
				}
				break;
			case "":
				for (BANanoVariable v : vars) {
					m.Variables.put(v.getB4JName(), v.Clone());
				}
				return m;
			default: {
				String VarName = NextToken();
				var = new BANanoVariable();
				var.NeedsDim = false;
				if (BANano.KeyWords.getOrDefault(VarName, false)) {
					DebugMapLine = module.DebugMap.getOrDefault(String.valueOf(LineNumber), "");
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")){
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, VarName + " is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.", -29696);
					} else BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + ":" + LineNumber + "]" + VarName + " is a reserved BANano/B4J keyword! BANano may misinterprete this further in your code.");
				}
				var.setB4JName(VarName);
				}
			}
			token = PeekToken(index);
		}
	}
	protected String ProcessLineStart(String fromToken, String toToken, boolean isCondition, String prevResult) {
		// The main module is tracked under the "main:" key, other modules under their lowercased
		// name.
		if (module.ModuleName.equalsIgnoreCase(BANano.b4jName)) ShowDebug = BANano.TrackLines.getOrDefault("main:" + LineNumber, false);
		else
			ShowDebug = BANano.TrackLines.getOrDefault(module.ModuleName.toLowerCase() + ":" + LineNumber, false);
		LineBeforeResult = prevResult;
		return ProcessLineUntil(fromToken, toToken, isCondition, 9999999);
	}
	/**
	 * Leaves ShowDebug and LineBeforeResult as the last ProcessLineStart set them.
	 */
	protected String ProcessLine(String fromToken, String toToken, boolean isCondition) {
		return ProcessLineUntil(fromToken, toToken, isCondition, 9999999);
	}

  /**
   * Translates the tokens of Words from the current index into JavaScript and returns the text,
   * moving index forward as it goes. It stops at the first of these: index reaching untilIndex,
   * the empty end-of-line token, or the toToken that closes the nesting opened by fromToken. Many
   * keyword branches return early or set index to Words.size(), and that also ends the line for
   * the caller. Any exception is logged and the partial translation is returned.
   */
  protected String ProcessLineUntil(String fromToken, String toToken, boolean isCondition, int untilIndex) {
    String token = PeekToken(index);
    StringBuilder tmpJS = new StringBuilder();

    if (ShowDebug) {
      BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] ProcessLineUntil(fromToken: "
          + fromToken + ", toToken: " + toToken + ", until index: " + untilIndex + ")"
          + Common.CRLF + this.ToString());
    }

    if (ShowDebug) {
      BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] First token to process: " + token
          + Common.CRLF);
    }

    // Process_Globals and Class_Globals have no entry in module.Methods. They get a fresh blank
    // method on every call, so any counters kept on it do not carry over between lines. Any other
    // unknown method aborts with an empty result.
    BANanoMethod aMethod = module.Methods.getOrDefault(this.methodName, null);
    if (aMethod == null) {
      if (methodName.equals("process_globals")
          || methodName.equals("class_globals")) {
        aMethod = new BANanoMethod("");
      } else {
        BA.LogError("[FATAL]: ProcessLineUntil -> Unknown method " + methodName);
        BA.Log(this.ToString());
        return tmpJS.toString();
      }
    }
    if (aMethod != null) {
      // ForBuild mirrors the method's LineForBuild. The Sleep warning is suppressed while it is 2,
      // the value a plain Else sets at ES6IfLevel.
      this.ForBuild = aMethod.LineForBuild;
    }

    String lineEnd = "";
    // Statements are separated by CRLF only in debug builds, so release output stays on one line.
    if (BA.debugMode) {
      lineEnd = Common.CRLF;
    }
    int tokenCounter = 0;
    // sentinel that never matches a real token
    if (fromToken.equals("")) {
      fromToken = "$\u00b5\u00f9^\u00a8*\u00a3%$";
    }
    if (toToken.equals("")) {
      toToken = "$\u00b5\u00f9^\u00a8*\u00a3%$";
    }
    if (ShowDebug) {
      BA.Log("fromToken: " + fromToken);
      BA.Log("toToken: " + toToken);
    }

    try {
      while (true) {
        if (ShowDebug) {
          BA.Log("tokenCounter: "+tokenCounter);
        }

        // The bound is tested before each token, so the token at untilIndex is never consumed.
        // Passing Words.size() translates the rest of the line.
        if (index>= untilIndex) {
          if (ShowDebug) {
            BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] Reached until index, returning : " + tmpJS.toString());
          }
          return tmpJS.toString();
        }

        // tokenCounter is the nesting depth between fromToken and toToken. The first fromToken is
        // consumed but not copied, while deeper ones are copied. With from "(" and to ")", the
        // tokens "( x )" raise the depth to 1, x is translated, and ")" drops the depth to 0. Only
        // the translation of x is returned, and index then sits after the ")".
        if (token.equals(fromToken)) {
          token = NextToken();
          if (tokenCounter > 0) {
            tmpJS.append(token);
            if (token.equals("(") || token.equals(")")) {
              token = PeekToken(index);
              tokenCounter++;
              continue;
            }
          }
          token = PeekToken(index);
          tokenCounter++;
        }
        // A toToken seen before any fromToken takes the depth to -1, which is still at most 0, so
        // it ends the call at once. Callers that pass an empty fromToken rely on this to stop at a
        // single terminator such as "then", ":", "to" or "step".
        if (token.equals(toToken)) {
          tokenCounter--;
          token = NextToken();
          if (tokenCounter <= 0) {
            if (ShowDebug) {
              BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] Reached toToken, returning : " + tmpJS.toString() + ", index="+index+", next="+token);
            }
            return tmpJS.toString();
          }
          tmpJS.append(token);
          token = PeekToken(index);
          if (token.equals("(") || token.equals(")")) {
            continue;
          }
        }

        if (ShowDebug) {
          BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] Processing (index="+index+"): " + token);
        }

        // Keyword cases are lower-case, so tokens reaching this switch are compared lower-cased.
        // Each case must consume its token or move index; otherwise the same token is peeked again
        // at the bottom of the loop.
        switch (token) {
          case "": {
            if (ShowDebug) {
              BA.Log("[" + module.ModuleName + ":" + LineNumber +  "] Reached the end, returning : "
                  + tmpJS.toString());
            }
            return tmpJS.toString();
          }
          case "#if":
          case "#end":
          case "smartstringformatter":
          case "file":
          case "charstostring":
          case "setsystemproperty":
          case "density":
          case "diptocurrent":
          case "exitapplication":
          case "exitapplication2":
          case "getsystemproperty":
          case "getenvironmentvariable":
          case "isdevtool":
          case "stopmessageloop":
          case "startmessageloop": {
            // The keyword is reported and index jumps to the end of the line, so nothing after it
            // is translated, but the text built so far is still returned. The message goes through
            // the debug map when both the map entry and DebugPrefix exist; otherwise the plain log
            // gets the line and the translation so far.
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              BA.LogError("[ERROR 06]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support " + token + ".");
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support " + token + ".", Common.Colors.Red);
            }
            index = Words.size();
            break;
          }
          case "resumablesub": {
            token = NextToken();
            break;
          }
          case "return": {
            token = NextToken();
            tmpJS.append(" return ");
            // Return Me yields Self instead of a variable named me; Me.X is left to the module case.
            if (PeekTokenPure(index).equals("me") && !PeekToken(index + 1).equals(".")) {
              token = NextToken();
              tmpJS.append(BANano.Self);
            }
            // After return, any "=" in the returned expression is a comparison, so Return a = b
            // becomes return a==b.
            isCondition = true;
            break;
          }
          case "next": {
            token = NextToken();
            tmpJS.append("}");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "compareto": {
            token = NextToken();
            // localeCompare, like CompareTo, gives a negative, zero or positive result.
            JSAppend(tmpJS, "localeCompare(", "(", ")", isCondition, ")");
            break;
          }
          case "length": {
            token = NextToken();
            tmpJS.append("length");
            break;
          }
          case "charat": {
            token = NextToken();
            JSAppend(tmpJS, "charAt(", "(", ")", isCondition, ")");
            break;
          }
          case "tab": {
            token = NextToken();
            tmpJS.append("\"\\t\"");
            break;
          }
          case "crlf": {
            token = NextToken();
            tmpJS.append("\"\\n\"");
            break;
          }
          case "quote": {
            token = NextToken();
            tmpJS.append("\"\\\"\"");
            break;
          }
          case "null": {
            token = NextToken();
            tmpJS.append("null");
            break;
          }
          case "continue": {
            token = NextToken();
            tmpJS.append("continue");
            break;
          }
          case "exit": {
            token = NextToken();
            tmpJS.append("break");
            break;
          }
          case "trim": {
            token = NextToken();
            tmpJS.append("trim()");
            break;
          }
          case "type": {
            index = Words.size();
            break;
          }
          case "sender": {
            token = NextToken();
            // Generated calls pass Self as the last argument (see the Wait For, CallSub and
            // method-call branches), so Sender reads it back from the end of arguments.
            tmpJS.append("arguments[arguments.length-1]");
            break;
          }
          case "ce": {
            token = NextToken();
            tmpJS.append("2.7182818284590452353602874713527");
            break;
          }
          case "cpi": {
            token = NextToken();
            tmpJS.append("Math.PI");
            break;
          }
          case "max": {
            token = NextToken();
            JSAppend(tmpJS, "Math.max(", "(", ")", isCondition, ")");
            break;
          }
          case "min": {
            token = NextToken();
            JSAppend(tmpJS, "Math.min(", "(", ")", isCondition, ")");
            break;
          }
          case "(":
          case ")":
          case "*":
          case "+":
          case "-":
          case "/":
          case ":":
          case "<":
          case ">":
          case "[":
          case "]":
          case "!=":
          case "<=":
          case ">=":
          case "true":
          case "false": {
            token = NextToken();
            tmpJS.append(token);
            break;
          }
          case ",": {
            token = NextToken();
            tmpJS.append(token);
            break;
          }
          // The dot before As is dropped, so a cast like x.As(T) leaves no dot between x and what
          // the as branch appends.
          case ".": {
            token = NextToken();
            if (!PeekToken(index).equals("as")) {
              tmpJS.append(token);
            }
            break;
          }
          case "=": {
            token = NextToken();
            // The first "=" of a statement is an assignment and turns isCondition on, so every
            // later "=" becomes a comparison. For example, a = b = c becomes a=b==c.
            if (isCondition) {
              tmpJS.append("==");
              break;
            }
            tmpJS.append("=");
            isCondition = true;
            break;
          }
          case "<>": {
            token = NextToken();
            tmpJS.append("!=");
            break;
          }
          case "or": {
            token = NextToken();
            tmpJS.append(" || ");
            break;
          }
          case "and": {
            token = NextToken();
            tmpJS.append(" && ");
            break;
          }
          case "not": {
            token = NextToken();
            JSAppend(tmpJS, "!(", "(", ")", isCondition, ")");
            break;
          }
          case "logcolor": {
            token = NextToken();
            String logPosition = "'\u25a0'";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              // A module named like the project (b4jName) is reported as Main in the position
              // prefix.
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              logPosition = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            // The output shape is console.log('%c'+<prefix>, 'color: <colour>',<message>). The
            // message is read up to the first comma, then every remaining token, including the
            // closing parenthesis, is concatenated untranslated and passed to XUIColor.
            tmpJS.append("console.log('%c'+" + logPosition + ", 'color: ");
            String tmpLog = ProcessLine("(", ",", isCondition);
            token = NextToken();
            String JS2 = token;
            while (index < Words.size()) {
              token = NextToken();
              JS2 += token;
            }
            JS2 = XUIColor(JS2);
            tmpJS.append(JS2 + "',");
            tmpJS.append(tmpLog);
            tmpJS.append(")");
            index = this.Words.size();
            break;
          }
          case "logerror": {
            token = NextToken();
            String logPosition = "'\u25a0'";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              logPosition = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            tmpJS.append("console.log('%c'+" + logPosition
                + ", 'color: #FF0000'," + ProcessLine("(", ")", isCondition) + ")");
            index = this.Words.size();
            break;
          }
          case "logdebug":
          case "log": {
            token = NextToken();
            String logPosition = "";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              logPosition = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            // Without a position prefix the arguments go through JSAppend. With one, the prefix
            // becomes console.log's first argument and the arguments follow.
            if (logPosition.equals("")) {
              JSAppend(tmpJS, "console.log(", "(", ")", isCondition, ")");
            } else {
              tmpJS.append("console.log(" + logPosition + ",");
              tmpJS.append(ProcessLine("(", ")", isCondition) + ")");
            }
            break;
          }
          case "floor": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.floor(", "(", ")", isCondition, "))");
            break;
          }
          case "ceil": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.ceil(", "(", ")", isCondition, "))");
            break;
          }
          case "atan2d": {
            token = NextToken();
            // The inverse functions multiply their radian result by 180/π, and the others divide
            // the degree argument by 180/π first. CosD(60) gives cos(60/57.2958) = 0.5, and
            // ATanD(1) gives 45.
            JSAppend(tmpJS, "(Math.atan2(", "(", ")", isCondition, ")*(180/Math.PI))");
            break;
          }
          case "atand": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan(", "(", ")", isCondition, ")*(180/Math.PI))");
            break;
          }
          case "acosd": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.acos(", "(", ")", isCondition, ")*(180/Math.PI))");
            break;
          }
          case "asind": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.asin(", "(", ")", isCondition, ")*(180/Math.PI))");
            break;
          }
          case "cosd": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.cos((", "(", ")", isCondition, ")/(180/Math.PI)))");
            break;
          }
          case "sind": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sin((", "(", ")", isCondition, ")/(180/Math.PI)))");
            break;
          }
          case "tand": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.tan((", "(", ")", isCondition, ")/(180/Math.PI)))");
            break;
          }
          case "as": {
            // Consumes as and "(", takes the next token as the type name, and consumes ")".
            // Translation continues on a temporary variable of that type, so later members resolve
            // against it.
            token = NextToken();
            token = NextToken();
            String typeName = NextToken();
            token = NextToken();
            BANanoVariable castVar = new BANanoVariable();
            castVar.setB4JType(module, typeName.toLowerCase(), false, aMethod);
            tmpJS.append(ProcessVariable(aMethod, castVar, isCondition, "", "METHODVAR"));
            break;
          }
          case "public":
          case "private":
          case "dim": {
            token = NextToken();
            tmpJS.append(ProcessDim(true, false));
            break;
          }
          case "numberformat": {
            token = NextToken();
            List<String> lColl = GetParams(3, isCondition);
            // Parameters 0 and 2 go to BANano_r and parameter 1 to BANano_nf: NumberFormat(x, 1,
            // 2) becomes BANano_nf(BANano_r(x, 2),1).
            tmpJS.append("BANano_nf(BANano_r(" + lColl.get(0) + ", " + lColl.get(2) + ")," + lColl.get(1) + ")");
            break;
          }
          case "numberformat2": {
            token = NextToken();
            List<String> lColl = GetParams(5, isCondition);
            // NumberFormat2(x, 1, 2, 3, g) becomes BANano_nf2(BANano_r2f(x, 2, 3),1,g).
            tmpJS.append("BANano_nf2(BANano_r2f(" + lColl.get(0) + ", " + lColl.get(2) + ", " + lColl.get(3) + ")," + lColl.get(1) + "," + lColl.get(4) + ")");
            break;
          }
          case "gettype": {
            token = NextToken();
            List<String> lColl = GetParams(1, isCondition);
            tmpJS.append("typeof " + lColl.get(0));
            break;
          }
          case "iif": {
            token = NextToken();
            List<String> lColl = GetParamsIif(3, isCondition);
            // IIf(c, a, b) becomes ((c) ? a : b), so only the chosen branch is evaluated.
            tmpJS.append("((" + lColl.get(0) + ") ? " + lColl.get(1) + " : " + lColl.get(2) + ")");
            break;
          }
          case "abs": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.abs(", "(", ")", isCondition, "))");
            break;
          }
          case "asc": {
            token = NextToken();
            // The argument is followed by .charCodeAt(0), so Asc("A") yields 65.
            JSAppend(tmpJS, "", "(", ")", isCondition, ".charCodeAt(0)");
            break;
          }
          case "chr": {
            token = NextToken();
            JSAppend(tmpJS, "String.fromCharCode(", "(", ")", isCondition, ")");
            break;
          }
          case "power": {
            token = NextToken();
            JSAppend(tmpJS, "Math.pow(", "(", ")", isCondition, ")");
            break;
          }
          case "exp": {
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              BA.LogError("[ERROR 01]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support ^! Use Power instead.");
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support ^! Use Power instead.", Common.Colors.Red);
            }
            index = Words.size();
            break;
          }
          case "regex": {
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              BA.LogError("[ERROR 40]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support " + token + ". Use BANanoRegEx.");
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support " + token + ". Use BANanoRegEx.", Common.Colors.Red);
            }
            index = Words.size();
            break;
          }
          case "logarithm": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            // This is a change of base: Logarithm(8, 2) becomes Math.log(8)/Math.log(2) = 3.
            tmpJS.append("(Math.log(" + lColl.get(0) + ")/Math.log(" + lColl.get(1) + "))");
            break;
          }
          case "rnd": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            // The upper bound is exclusive: Rnd(1, 7) gives floor(random*(7 - 1) + 1), an integer
            // from 1 to 6.
            tmpJS.append("(Math.floor(Math.random() * (" + lColl.get(1) + " - " + lColl.get(0) + ") + " + lColl.get(0) + "))");
            break;
          }
          case "rndseed": {
            // ignored
            token = NextToken();
            break;
          }
          case "round": {
            token = NextToken();
            JSAppend(tmpJS, "Math.round(", "(", ")", isCondition, ")");
            break;
          }
          case "round2": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            // Shifting through the exponent text avoids binary rounding. Round2(1.005, 2) rounds
            // "1.005e+2" (100.5) to 101 and reads "101e-2" back as 1.01, whereas
            // Math.round(1.005*100) would give 100.
            tmpJS.append("(+(Math.round(" + lColl.get(0) + "+\"e+\"+" + lColl.get(1) + ")+\"e-\"+" + lColl.get(1) + "))" );
            break;
          }
          case "sqrt": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sqrt(", "(", ")", isCondition, "))");
            break;
          }
          case "cos": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.cos(", "(", ")", isCondition, "))");
            break;
          }
          case "tan": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.tan(", "(", ")", isCondition, "))");
            break;
          }
          case "sin": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sin(", "(", ")", isCondition, "))");
            break;
          }
          case "acos": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.acos(", "(", ")", isCondition, "))");
            break;
          }
          case "asin": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.asin(", "(", ")", isCondition, "))");
            break;
          }
          case "atan": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan(", "(", ")", isCondition, "))");
            break;
          }
          case "atan2": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan2(", "(", ")", isCondition, "))");
            break;
          }
          case "mod": {
            token = NextToken();
            tmpJS.append(" % ");
            break;
          }
          case "isnumber": {
            token = NextToken();
            List<String> lColl = GetParams(1, isCondition);
            // The argument text is emitted twice. "12abc" fails isFinite and "" fails parseFloat,
            // so both give false.
            tmpJS.append("(!isNaN(parseFloat(" + lColl.get(0) + ")) && isFinite(" + lColl.get(0) + "))");
            break;
          }
          case "touppercase": {
            token = NextToken();
            tmpJS.append("toUpperCase()");
            break;
          }
          case "tolowercase": {
            token = NextToken();
            tmpJS.append("toLowerCase()");
            break;
          }
          case "subexists": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            String Obj = lColl.get(0);
            // A quoted module name is unquoted and lower-cased, and a name ending in _<this
            // module> becomes Self. The sub name is lower-cased at run time, so the check ignores
            // case.
            if (Obj.startsWith("\"")) {
              Obj = RemoveOuterQuotes(Obj).toLowerCase();
            }
            if (Obj.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              Obj = BANano.Self;
            }
            tmpJS.append("(typeof " + Obj + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\")");
            break;
          }
          case "indexof": {
            token = NextToken();
            JSAppend(tmpJS, "indexOf(", "(", ")", isCondition, ")");
            break;
          }
          case "replace": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            // split/join replaces every occurrence literally, with no regular expression: "a.b.c"
            // with "." and "-" gives "a-b-c".
            tmpJS.append("split(" + lColl.get(0) + ").join(" + lColl.get(1) + ")");
            break;
          }
          case "indexof2": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            tmpJS.append("indexOf(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "substring": {
            token = NextToken();
            JSAppend(tmpJS, "substring(", "(", ")", isCondition, ")");
            break;
          }
          case "substring2": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            tmpJS.append("substring(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "contains": {
            token = NextToken();
            JSAppend(tmpJS, "contains(", "(", ")", isCondition, ")");
            break;
          }
          case "startswith": {
            token = NextToken();
            JSAppend(tmpJS, "startsWith(", "(", ")", isCondition, ")");
            break;
          }
          case "endswith": {
            token = NextToken();
            JSAppend(tmpJS, "endsWith(", "(", ")", isCondition, ")");
            break;
          }
          case "lastindexof": {
            token = NextToken();
            JSAppend(tmpJS, "lastIndexOf(", "(", ")", isCondition, ")");
            break;
          }
          case "lastindexof2": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            tmpJS.append("lastIndexOf(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "equalsignorecase": {
            token = NextToken();
            JSAppend(tmpJS, "equalsIgnoreCase(", "(", ")", isCondition, ")");
            break;
          }
          case "bytestostring": {
            token = NextToken();
            List<String> lColl = GetParams(4, isCondition);
            tmpJS.append("banano_bytesToString(" + lColl.get(0) + ".slice(" + lColl.get(1) + ",(" + lColl.get(1) + ")+(" + lColl.get(2) + ")))");
            break;
          }
          case "getbytes": {
            token = NextToken();
            GetParams(1, isCondition);
            tmpJS.append("getBytes()");
            break;
          }
          case "array": {
            token = NextToken();
            token = PeekToken(index);
            if (token.equals("as")) {
              token = NextToken();
              token = NextToken();
            }
            JSAppend(tmpJS, "[", "(", ")", false, "]");
            break;
          }
          case "bit": {
            token = NextToken();
            // Consumes Bit and the dot; the operation name is peeked and then consumed in each
            // case.
            token = NextToken();
            token = PeekToken(index);
            switch (token) {
              case "shiftleft":
              case "shiftleftlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + "<<" + lColl.get(1) + ")");
                break;
              }
              case "shiftright":
              case "shiftrightlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + ">>" + lColl.get(1) + ")");
                break;
              }
              case "not":
              case "notlong": {
                token = NextToken();
                JSAppend(tmpJS, "~", "(", ")", isCondition, "");
                break;
              }
              case "and":
              case "andlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + "&" + lColl.get(1) + ")");
                break;
              }
              case "or":
              case "orlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + "|" + lColl.get(1) + ")");
                break;
              }
              case "unsignedshiftright":
              case "unsignedshiftrightlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + ">>>" + lColl.get(1) + ")");
                break;
              }
              case "parseint":
              case "parselong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("parseInt(" + lColl.get(0) + "," + lColl.get(1) + ")");
                break;
              }
              case "xor":
              case "xorlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, isCondition);
                tmpJS.append("(" + lColl.get(0) + "^" + lColl.get(1) + ")");
                break;
              }
              case "tobinarystring": {
                token = NextToken();
                // Bit.ToBinaryString(5) yields "101"; the octal and hex forms use radix 8 and 16. The
                // Int's 32 bits are read unsigned (>>>0), so -1 gives "ffffffff" as in B4J.
                JSAppend(tmpJS, "((", "(", ")", isCondition, ")>>>0).toString(2)");
                break;
              }
              case "tooctalstring": {
                token = NextToken();
                JSAppend(tmpJS, "((", "(", ")", isCondition, ")>>>0).toString(8)");
                break;
              }
              case "tohexstring": {
                token = NextToken();
                JSAppend(tmpJS, "((", "(", ")", isCondition, ")>>>0).toString(16)");
                break;
              }
              default: {
                token = NextToken();
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  BA.LogError("[ERROR 05]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token + " --> Current index: "
                      + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", Common.Colors.Red);
                }
                index = Words.size();
                break;
              }
            }
            break;
          }
          case "if": {
            token = NextToken();
            isCondition = true;
            // The condition is read up to Then with isCondition on, so If a = 1 Then becomes if
            // (a==1) {.
            JSAppend(tmpJS, "if (", "", "then", isCondition, ") {");
            // Tokens after Then make it a one-line If, whose body is closed on the same line and
            // split at the first Else found anywhere in Words. Without such tokens the block stays
            // open, and IfLevel counts it until End If.
            if (!PeekToken(index).equals("")) {
              // single line
              isCondition = false;
              int elseIndex = Find(Words, "else");
              if (elseIndex == -1) {
                JSAppend(tmpJS, "", "", "", isCondition, ";}");
              } else {
                JSAppend(tmpJS, "", "", "else", isCondition, ";} else {");
                JSAppend(tmpJS, "", "", "", isCondition, ";}");
              }
            } else {
              // multi line
              aMethod.IfLevel++;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "then": {
            // Then ends the condition, so later "=" are assignments again.
            isCondition = false;
            token = NextToken();
            break;
          }
          case "else": {
            token = NextToken();
            isCondition = true;
            token = PeekToken(index);
            if (token.equals("if")) {
              token = NextToken();
              JSAppend(tmpJS, "} else if (", "", "then", isCondition, ") {");
              if (!PeekToken(index).equals("")) {
                // single line
                isCondition = false;
                int elseIndex = Find(Words, "else");
                if (elseIndex == -1) {
                  JSAppend(tmpJS, "", "", "", isCondition, ";}");
                } else {
                  JSAppend(tmpJS, "", "", "else", isCondition, ";} else {");
                  JSAppend(tmpJS, "", "", "", isCondition, ";}");
                }
              }
            } else {
              isCondition = false;
              tmpJS.append("} else {");
              // A plain Else at the level recorded in ES6IfLevel sets the method's LineForBuild to
              // 2 and drops this line's output entirely. End If at that same level resets it.
              if (aMethod.ES6IfLevel == aMethod.IfLevel) {
                aMethod.LineForBuild = 2;
                tmpJS = new StringBuilder();
                index = Words.size();
                LastProcessedControlWord = true;
                return "";
              }
            }
            LastProcessedControlWord = true;
            break;
          }
          case "is": {
            token = NextToken();
            token = PeekToken(index);
            // The operand of Is is the last space-separated chunk already emitted, and it is cut
            // from the output. With "_x || _y" built so far, varName is "_y" and the result is "_x
            // || is.string(_y)". Output with no space in it is taken whole.
            String childS = tmpJS.toString();
            int i = childS.lastIndexOf(" ");
            String varName;
            if (i >= 0) {
              varName = childS.substring(i + 1);
              tmpJS.delete(i + 1, tmpJS.length());
            } else {
              varName = childS;
              tmpJS = new StringBuilder();
            }
            switch (token) {
              case "double": {
                token = NextToken();
                // Records that the generated code uses the is.* helpers.
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.decimal(" + varName + ")");
                break;
              }
              case "int": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.integer(" + varName + ")");
                break;
              }
              case "string": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.string(" + varName + ")");
                break;
              }
              case "boolean": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.boolean(" + varName + ")");
                break;
              }
              case "list":
              case "array": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.array(" + varName + ")");
                break;
              }
              case "object":
              case "map": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.object(" + varName + ")");
                break;
              }
              case "json": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.json(" + varName + ")");
                break;
              }

              default: {
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  BA.LogError("[ERROR 06]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token
                      + ". Use the BANano.Is... Methods");
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token
                      + " --> Current index: " + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ". Use the BANano.Is... Methods", Common.Colors.Red);
                }
                index = Words.size();
                break;
              }

            }
            break;
          }
          // End If closes a block and lowers IfLevel; at ES6IfLevel it also clears the build
          // switch that the plain Else set.
          case "end": {
            token = NextToken();
            if (PeekToken(index).equals("if")) {
              token = NextToken();
              tmpJS.append("}");
              if (aMethod.ES6IfLevel == aMethod.IfLevel) {
                this.ForBuild = 0;
                aMethod.LineForBuild = 0;
                aMethod.ES6IfLevel = -9999;
              }
              aMethod.IfLevel--;
            }
            if (PeekToken(index).equals("try")) {
              token = NextToken();
              tmpJS.append("}");
            }
            if (PeekToken(index).equals("select")) {
              token = NextToken();
              // When the previous line starts with return, the break would follow it and is left
              // out.
              if (LineBeforeResult.trim().startsWith("return")) {
                // don't care
              } else {
                // selects holds one flag per open Select, recording whether a Case has been
                // written; selectTeller indexes the innermost one. A break is written before each
                // later Case and at End Select, so the JS cases do not fall through.
                if (aMethod.selects.get(aMethod.selectTeller)) {
                  tmpJS.append("break;" + lineEnd);
                }
              }
              tmpJS.append("}");
              // End Select pops the innermost Select from selects.
              aMethod.selects.remove(aMethod.selectTeller);
              aMethod.selectTeller--;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "do": {
            token = NextToken();
            isCondition = true;
            token = PeekToken(index);
            if (token.equals("while")) {
              token = NextToken();
              // Do Until c becomes while (!(c)) {, and Loop closes either form with "}".
              JSAppend(tmpJS, "while (", "", "", isCondition, ") {");
            } else if (token.equals("until")) {
              token = NextToken();
              JSAppend(tmpJS, "while (!(", "", "", isCondition, ")) {");
            } else {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                BA.LogError("[ERROR 08]: [" + FixModuleName(module.ModuleName)
                    + "," + methodName + ": " + LineNumber
                    + "] BANano does not support " + token + ".");
                BA.Log("--> " + OriginalLine);
                BA.Log("--> " + "Current next: " + token + " --> Current index: "
                    + index);
                BA.Log("--> Current Translation: " + tmpJS.toString());
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "BANano does not support " + token + ".", Common.Colors.Red);
              }
              BA.Log("--> Method : " + aMethod.ToString());
              index = Words.size();
              break;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "wait": {
            token = NextToken();
            token = NextToken();
            if (!token.equals("for")) {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                BA.LogError("[ERROR 51]: [" + FixModuleName(module.ModuleName)
                    + "," + methodName + ": " + LineNumber
                    + "] Error in Wait For declaration.");
                BA.Log("--> " + OriginalLine);
                BA.Log("--> " + "Current next: " + token + " --> Current index: "
                    + index);
                BA.Log("--> Current Translation: " + tmpJS.toString());
                BA.Log("--> Method : " + aMethod.ToString());
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "Error in Wait For declaration.", Common.Colors.Red);
              }
              index = Words.size();
              break;
            }
            // Any Wait For makes the enclosing method async.
            aMethod.NeedsAsync = true;
            token = NextToken();
            BANanoVariable resultVar = null;
            String WaitForArguments = "";
            BANanoMethod tmpMethod = null;
            BANanoVariable foundVar = null;
            String waitForName;
            // Parenthesised form: Wait For (sender) Complete (result As T). If the sender is a
            // local variable, its value is awaited. Otherwise it is looked up as a sub of this
            // module, which is then marked async and kept from clean-up. With Complete, the result
            // variable is added to the method with the given type.
            if (token.equals("(")) {
              token = NextToken();
              waitForName = token.toLowerCase();
              foundVar = aMethod.Variables.getOrDefault(waitForName, null);
              if (foundVar == null) {
                tmpMethod = module.Methods.getOrDefault(waitForName, null);
                if (tmpMethod != null) {
                  tmpMethod.NeedsAsync = true;
                  tmpMethod.IgnoreCleanUp = true;
                }
              }
              token = PeekToken(index);
              if (token.equals("(")) {
                WaitForArguments = ProcessLine("(", ")", isCondition);
              }
              // Skips the ")" and reads the word after it; only Complete binds a result variable.
              token = NextToken();
              token = NextToken();
              if (token.toLowerCase().equals("complete")) {
                token = NextToken();
                token = NextToken();
                resultVar = new BANanoVariable();
                resultVar.setB4JName(token);
                token = NextToken();
                token = NextToken();
                resultVar.setB4JType(module, token, false, aMethod);
                aMethod.Variables.put(resultVar.getB4JName(), resultVar.Clone());
              }
            } else {
              // Bare form: Wait For EventName. When there is no sub of that name, one is declared
              // from the rest of the line.
              waitForName = token.toLowerCase();
              if (token.equals("(")) {
                WaitForArguments = ProcessLine("(", ")", isCondition);
                token = NextToken();
              }
              tmpMethod = module.Methods.getOrDefault(waitForName, null);
              if (tmpMethod == null) {
                tmpMethod = ProcessMethodDeclarationWaitFor(waitForName);
                tmpMethod.NeedsAsync = true;
                tmpMethod.IgnoreCleanUp = true;
                // The wait is a state object WF_<name> on Self with State 0, awaited by a promise
                // that polls every 100 ms until State becomes 1. Resuming can therefore lag the
                // event by up to 100 ms. The stored parameters are then copied into local
                // variables of the same JS names.
                int at = tmpJS.length();
                tmpJS.append(BANano.Self + "['WF_" + waitForName + "']={};" + BANano.Self + "['WF_" + waitForName + "'].State=0;");
                tmpJS.append("await new Promise(function(resolve) {var interval = setInterval(function() {if (_B['WF_" + waitForName + "'].State==1) {clearInterval(interval);resolve(_B['WF_" + waitForName + "'].Objects);}},100);});");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  tmpJS.append("var " + entry.getValue().getJSName() + "=" + BANano.Self + "['WF_" + waitForName + "']['" + entry.getValue().getJSName() +"'];");
                  aMethod.Variables.put(entry.getKey(), entry.getValue());
                }
                StringBuilder SB2 = new StringBuilder();
                // The generated async function for the event stores its arguments on the module's
                // WF_<name> object and sets State to 1. It returns at once when no Wait For has
                // created that object. It is kept in ExtraJSMap under the event name, on the
                // instance of Main or of the code module. A class has no global instance: the Wait
                // For line sets it on the _B that waits, before the wait, and it reaches that
                // instance as this (CallSub calls it as a member).
                boolean inClass = this.module.TypeModule.equals("CLASS");
                String inst = inClass ? "this" : "_" + this.module.FunctionName();
                SB2.append((inClass ? BANano.Self : inst) + "." + waitForName + "=async function(");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  SB2.append(entry.getValue().getJSName() +  ",");
                }
                SB2.append(BANano.Self + ") {");
                SB2.append("if (" + inst + "['WF_" + waitForName + "']==undefined) {return;}");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  SB2.append(inst + "['WF_" + waitForName + "']['" + entry.getValue().getJSName() + "']=" + entry.getValue().getJSName() +  ";");
                }
                SB2.append(inst + "['WF_" + waitForName + "'].State=1;}\n");
                if (inClass) {
                  tmpJS.insert(at, SB2.toString().trim() + ";");
                } else {
                  this.module.ExtraJSMap.put(waitForName, SB2.toString());
                }
                // The state-object code is the whole translation of the line, and the common await
                // below is not reached.
                index = Words.size();
                break;
              } else {
                tmpMethod.NeedsAsync = true;
                tmpMethod.IgnoreCleanUp = true;
              }
            }
            index = Words.size();
            if (!WaitForArguments.equals("")) {
              WaitForArguments += ",";
            }
            // When the current method IsPromise, _BANp is passed ahead of Self. The same rule is
            // used for plain method calls and for CallSub.
            String promise = BANano.Self;
            if (aMethod.IsPromise) {
              promise = "_BANp" + "," + BANano.Self;
            }
            if (resultVar == null) {
              if (foundVar == null) {
                // Arguments come first and Self last: Wait For (Sub1(a)) gives await
                // <Self>['sub1'](<args>,<Self>).
                tmpJS.append("await " + BANano.Self + "['" + waitForName + "']("
                    + WaitForArguments + promise + ")");
              } else {
                tmpJS.append("await " + foundVar.getJSName());
              }
              break;
            }
            if (foundVar == null) {
              tmpJS.append(resultVar.getJSName() + "=await " + BANano.Self + "['" + waitForName + "']("
                  + WaitForArguments + promise + ")");
            } else {
              tmpJS.append(resultVar.getJSName() + "=await " + foundVar.getJSName());
            }
            break;
          }
          case "loop": {
            tmpJS.append("}");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "select": {
            token = NextToken();
            token = PeekToken(index);
            if (token.equals("case")) {
              token = NextToken();
            }
            // Both the selector and every case value are bracketed and prefixed with "" +, so the
            // switch compares strings. Select on 1 therefore matches Case 1 and Case "1" alike.
            JSAppend(tmpJS, "switch (\"\" + (", "", "", true, ")) {");
            // Opens a new entry in selects, marked false until its first Case.
            aMethod.selectTeller++;
            aMethod.selects.add(false);
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "case": {
            token = NextToken();
            if (LineBeforeResult.trim().startsWith("return")) {
              // don't care
            } else {
              if (aMethod.selects.get(aMethod.selectTeller)) {
                tmpJS.append("break;" + lineEnd);
              }
            }
            token = PeekToken(index);
            // A trailing colon is stripped so that "else:" still becomes default.
            if (token.endsWith(":")) {
              token = token.substring(0, token.length() - 1);
            }
            if (token.equals("else")) {
              token = NextToken();
              tmpJS.append("default:" + lineEnd);
            } else {
              // Several values become stacked labels sharing one body: Case 1, 2 gives case "" +
              // (1): followed by case "" + (2):. A value ends at a comma outside brackets.
              List<String> caseValues = new ArrayList<String>();
              do {
                caseValues.add(ProcessLineUntil("", ":", true, FindEndNextParam()));
              } while (NextToken().equals(","));
              for (int x = 0; x < caseValues.size(); x++) {
                String caseValue = caseValues.get(x);
                if (caseValue.endsWith(":")) {
                  caseValue = caseValue.substring(0, caseValue.length() - 1);
                }
                if (x < caseValues.size() - 1) {
                  tmpJS.append("case \"\" + (" + caseValue + "):" + lineEnd);
                } else {
                  tmpJS.append("case \"\" + (" + caseValue + "):");
                }
              }
            }
            index = Words.size();
            LastProcessedControlWord = true;
            // Marks the innermost Select as having a Case, so the next Case or End Select writes
            // the break.
            aMethod.selects.set(aMethod.selectTeller, true);
            break;
          }
          case "for": {
            token = NextToken();
            token = PeekToken(index);
            String stepOp = "++";
            String compareOp = "<=";
            BANanoVariable loopVar = new BANanoVariable();
            loopVar.IsPrivate = true;
            if (token.equals("each")) {
              token = NextToken();
              String varToLoop = NextToken();
              token = NextToken();
              token = NextToken();
              loopVar.setB4JType(module, token, false, aMethod);
              token = NextToken();
              String listName = PeekToken(index);
              String restOfLine = ReadToEnd(index);
              // The loop form depends on how the line ends. .Values loops over keys with for..in
              // and reads each value, .Keys loops over Object.keys, and anything else loops by
              // index up to .length. The loop variable is the source name with a leading
              // underscore and is added to the method as a private variable.
              boolean IsValues = restOfLine.endsWith(".values");
              boolean IsKeys = restOfLine.endsWith(".keys");
              String Vars = ProcessLine("", "", true);
              BANanoVariable tmpVar = FindAsVariable(aMethod, listName);
              if (tmpVar == null) {
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  BA.LogError("[ERROR 07]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token
                      + " --> Current index: " + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", Common.Colors.Red);
                }
                index = Words.size();
                break;
              }
              tmpVar.IsValues = IsValues;
              tmpVar.IsKeys = IsKeys;
              if (tmpVar.IsValues) {
                tmpJS.append("for (var _" + varToLoop + "KEY in " + Vars + ") {"
                    + lineEnd);
                tmpJS.append(
                    "var _" + varToLoop + "=" + Vars + "[_" + varToLoop + "KEY];");
                loopVar.setB4JName(varToLoop);
                loopVar.IsValues = true;
                aMethod.Variables.put(varToLoop, loopVar);
              } else if (tmpVar.IsKeys) {
                tmpJS.append(
                    "var _" + varToLoop + "Keys = Object.keys(" + Vars + ");"
                        + lineEnd);
                tmpJS.append("for (var _" + varToLoop + "index=0;_" + varToLoop
                    + "index<_" + varToLoop + "Keys.length;_" + varToLoop
                    + "index++) {" + lineEnd);
                tmpJS.append("_" + varToLoop + "=_" + varToLoop + "Keys[_"
                    + varToLoop + "index];" + lineEnd);
                loopVar.setB4JName(varToLoop);
                aMethod.Variables.put(varToLoop, loopVar);
              } else {
                tmpJS.append(
                    "for (var _" + varToLoop + "index=0;_" + varToLoop
                        + "index<" + Vars + ".length;_" + varToLoop
                        + "index++) {" + lineEnd);
                tmpJS.append("_" + varToLoop + "=" + Vars + "[_" + varToLoop
                    + "index];");
                loopVar.setB4JName(varToLoop);
                aMethod.Variables.put(varToLoop, loopVar);
              }
            } else {
              // simple loop
              String varToLoop = NextToken();
              token = NextToken();
              String StartValue = ProcessLine("", "to", true);
              String EndValue;
              // check STEP
              if (Find(Words, "step") == -1) {
                EndValue = ProcessLine("", "", true);
              } else {
                EndValue = ProcessLine("", "step", true);
                String step = ProcessLine("", "", true);
                if (step.startsWith("-")) {
                  compareOp = ">=";
                  stepOp = "-=" + step.substring(1);
                } else {
                  stepOp = "+=" + step;
                }
              }
              tmpJS.append(
                  "for (_" + varToLoop + "=" + StartValue + ";_"
                      + varToLoop + compareOp + EndValue + ";_" + varToLoop
                      + stepOp + ") {");
              loopVar.setB4JType(module, "int", false, aMethod);
              loopVar.setB4JName(varToLoop);
              aMethod.Variables.put(varToLoop, loopVar);
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "datetime": {
            // Any DateTime use records that the DateTime helper is needed, even for members that
            // are then rejected.
            BANano.NeedsDateTime = true;
            this.module.ModuleNEEDS.put("DateTime", true);
            token = NextToken();
            // Consumes DateTime, the dot and the member name, and the switch works on the consumed
            // member.
            token = NextToken();
            token = NextToken();
            switch (token) {
              case "ticksperhour": {
                tmpJS.append("DateTime.TicksPerHour()");
                break;
              }
              case "getdayofweek": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfWeek(", "(", ")", isCondition, ")");
                break;
              }
              case "getdayofyear": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfYear(", "(", ")", isCondition, ")");
                break;
              }
              case "gettimezoneoffsetat": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetTimeZoneOffsetAt(", "(", ")",
                    isCondition, ")");
                break;
              }
              case "getdayofmonth": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfMonth(", "(", ")", isCondition, ")");
                break;
              }
              case "dateparse": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.DateParse(", "(", ")", isCondition, ")");
                break;
              }
              case "ticksperday": {
                tmpJS.append("DateTime.TicksPerDay()");
                break;
              }
              case "settimezone": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.SetTimeZone(", "(", ")", isCondition,
                    ")");
                break;
              }
              case "gethour": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetHour(", "(", ")", isCondition, ")");
                break;
              }
              case "getyear": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetYear(", "(", ")", isCondition, ")");
                break;
              }
              case "add": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Add(", "(", ")", isCondition, ")");
                break;
              }
              case "now": {
                tmpJS.append("DateTime.Now()");
                break;
              }
              case "date": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Date(", "(", ")", isCondition, ")");
                break;
              }
              case "time": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Time(", "(", ")", isCondition, ")");
                break;
              }
              case "timeparse": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.TimeParse(", "(", ")", isCondition, ")");
                break;
              }
              case "timezoneoffset": {
                tmpJS.append("DateTime.TimeZoneOffset()");
                break;
              }
              case "dateformat": {
                token = PeekToken(index);
                // Followed by "=" outside a condition, DateFormat is set; anywhere else, the
                // current format is read.
                if (!isCondition && (token.equals("=") || token.equals("=="))) {
                  token = NextToken();
                  JSAppend(tmpJS, "DateTime.SetDateFormat(", "(", ")", isCondition, ")");
                } else {
                  tmpJS.append("DateTime.GetDateFormat()");
                }
                break;
              }
              case "ticksperminute": {
                tmpJS.append("DateTime.TicksPerMinute()");
                break;
              }
              case "timeformat": {
                token = PeekToken(index);
                if (!isCondition && (token.equals("=") || token.equals("=="))) {
                  token = NextToken();
                  JSAppend(tmpJS, "DateTime.SetTimeFormat(", "(", ")", isCondition, ")");
                } else {
                  tmpJS.append("DateTime.GetTimeFormat()");
                }
                break;
              }
              case "tickspersecond": {
                tmpJS.append("DateTime.TicksPerSecond()");
                break;
              }
              case "getminute": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetMinute(", "(", ")", isCondition, ")");
                break;
              }
              case "getsecond": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetSecond(", "(", ")", isCondition, ")");
                break;
              }
              case "getmonth": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetMonth(", "(", ")", isCondition, ")");
                break;
              }
              default: {
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  BA.LogError("[ERROR 04]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token + " --> Current index: "
                      + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", Common.Colors.Red);
                }
                index = Words.size();
                break;
              }
            }
            break;
          }
          case "createmap": {
            token = NextToken();
            List<String> lColl = GetParamsCreateMap(isCondition);
            String MapText = "{";
            // The pairs are joined with ", " into an object literal; with no pairs the result is
            // {}.
            for (int x = 0; x < lColl.size(); x++) {
              if (x > 0)
                MapText += ", ";
              MapText += lColl.get(x);
            }
            tmpJS.append(MapText + "}");
            break;
          }
          case "lastexception": {
            token = NextToken();
            tmpJS.append("err");
            token = PeekToken(index);
            if (token.equals(".")) {
              token = NextToken();
              tmpJS.append(".message");
              token = NextToken();
            }
            break;
          }
          case "catch": {
            token = NextToken();
            // The caught error is named err, and LastException reads it.
            tmpJS.append("} catch(err) {");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "try": {
            token = NextToken();
            tmpJS.append("try {");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }

          case "sleep": {
            if (BANano.mShowWarningsUnsupportedForOldBrowsers
                && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + ","
                    + methodName + ": " + LineNumber
                    + "] The method Sleep will not work in old browsers!");
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "The method Sleep will not work in old browsers!",
                    -29696);
              }
            }
            token = NextToken();
            List<String> lColl = GetParams(1, isCondition);
            if (!aMethod.InPromiseThenElse.isEmpty() && !aMethod.InFetchThenElse.isEmpty()) {
              aMethod.NeedsAsync = true;
            }
            // Sleep returns at once, so anything after Sleep(...) on the same line is not
            // translated.
            return "await sleep(" + lColl.get(0) + ")";
          }

          case "callsub":
          case "callsubdelayed": {
            token = NextToken();
            List<String> lColl = GetParams(2, isCondition);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            // The target is looked up with the lower-cased sub name. When the caller IsPromise,
            // _BANp is passed, and a found callee is marked as a promise and records the caller
            // and module in UsedBy. An unresolved callee name is passed to MarkAllMethods.
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> usedBy;
                usedBy = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (usedBy == null) {
                  usedBy = new LinkedHashMap<>();
                }
                usedBy.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), usedBy);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            // A target name ending in _<this module> means the module itself and becomes Self.
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self;
            }
            // The call is wrapped in an immediately invoked function that calls the sub only if
            // the object has a function under the lower-cased name. A missing sub or a null result
            // gives undefined.
            String callJS = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()](" + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            tmpJS.append(callJS);
            break;
          }
          case "callsub2":
          case "callsubdelayed2": {
            token = NextToken();
            List<String> lColl = GetParams(3, isCondition);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> usedBy;
                usedBy = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (usedBy == null) {
                  usedBy = new LinkedHashMap<>();
                }
                usedBy.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), usedBy);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self;
            }
            // The argument loses its outer square brackets and goes ahead of _BANp and Self:
            // CallSub2(obj, "Done", x) calls the sub with (x, <Self>).
            String callJS = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]("
                + RemoveOuterSquareBrackets(lColl.get(2)) + "," + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            tmpJS.append(callJS);
            break;
          }
          case "callsub3":
          case "callsubdelayed3": {
            token = NextToken();
            List<String> lColl = GetParams(4, isCondition);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> usedBy;
                usedBy = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (usedBy == null) {
                  usedBy = new LinkedHashMap<>();
                }
                usedBy.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), usedBy);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self;
            }
            String callJS = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]("
                + RemoveOuterSquareBrackets(lColl.get(2)) + ","
                + RemoveOuterSquareBrackets(lColl.get(3)) + "," + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            tmpJS.append(callJS);
            break;
          }
          default: {
            if (ShowDebug) {
              BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing a non-b4j keyword : " + token);
            }
            token = NextToken();
            // A token wrapped in escaped quotes loses the backslash before each quote, so \"abc\"
            // becomes "abc".
            if (token.trim().startsWith("\\\"") && token.trim().endsWith("\\\"")) {
              tmpJS.append(token.substring(1, token.length() - 2) + "\"");
            } else if (token.startsWith("\u00f9{")) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline javascript : " + token);
              }
              // An inline placeholder token is replaced by its stored text from ExtraJSMap. The
              // entry is then removed, so each placeholder is emitted once, and text starting with
              // a single quote is dropped. Service-worker, PHP and CSS text goes to the global
              // buffers instead of this line.
              if (this.module.ExtraJSMap.containsKey(token)) {
                String smart = GetJSSmartString(this.module.ExtraJSMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  tmpJS.append(smart);
                }
                this.module.ExtraJSMap.remove(token);
              }
            } else if (token.startsWith("\u00f9sw{")) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline Service Worker JavaScript : " + token);
              }
              if (this.module.ExtraSWMap.containsKey(token)) {
                String smart = this.module.GetSWSmartString(this.module.ExtraSWMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.SWJS.append(smart);
                }
                this.module.ExtraSWMap.remove(token);
              }
            } else if (token.startsWith("\u00f9p{")) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline php : " + token);
              }
              if (this.module.ExtraPHPMap.containsKey(token)) {
                String smart = this.module.GetPHPSmartString(this.module.ExtraPHPMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.PHP.append(smart);
                }
                this.module.ExtraPHPMap.remove(token);
              }
            } else if (token.startsWith("\u00f9c{")) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline css : " + token);
              }
              if (this.module.ExtraCSSMap.containsKey(token)) {
                String smart = this.module.GetCSSSmartString(this.module.ExtraCSSMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.CSS.append(smart);
                }
                this.module.ExtraCSSMap.remove(token);
              }
            } else if (isNumeric(token)) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a number : " + token);
              }
              tmpJS.append(token);
            } else if (token.startsWith("{")) {
              if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Processing as a replaced string : " + token);
              }
              tmpJS.append(GetString(token));
            } else {
              // Any other token must resolve as a variable, method or module, and its ProcessType
              // chooses how it is written.
              lastVar = FindAsVariable(aMethod, token);
              if (lastVar != null) {
                if (ShowDebug) {
                  BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as variable : " + lastVar.ToString());
                }
                switch (lastVar.ProcessType) {
                  case "METHODVAR": {
                    tmpJS.append(ProcessVariable(aMethod, lastVar, isCondition, "", "METHODVAR"));
                    break;
                  }
                  case "GLOBALMYCLASSVAR": {
                    // Globals declared on the class are reached through Self.
                    tmpJS.append(ProcessVariable(aMethod, lastVar, isCondition, BANano.Self + ".", "GLOBALMYCLASSVAR2"));
                    break;
                  }
                  case "METHOD": {
                    String tmpName = token;
                    String promise = BANano.Self;
                    if (aMethod.IsPromise) {
                      promise = "_BANp" + "," + BANano.Self;
                    }
                    if (PeekToken(index).equals("(")) {
                      token = NextToken();
                      String SubParams = ProcessLine("(", ")", isCondition);
                      if (!SubParams.equals("")) {
                        SubParams += ",";
                      }
                      // Arguments come first, then _BANp when the caller IsPromise, then Self:
                      // Foo(1) becomes <Self>.<name>(1,<Self>).
                      tmpJS.append(BANano.Self + "." + tmpName + "(" + SubParams + promise + ")");
                    } else {
                      tmpJS.append(BANano.Self + "." + tmpName + "(" + promise + ")");
                    }
                    ReturnMethod = this.module.Methods.getOrDefault(tmpName, null);
                    if (ReturnMethod != null && aMethod.IsPromise) {
                      ReturnMethod.IsPromise = true;
                    }
                    // A member chained after a call resolves against the method's declared return
                    // type. The method's first line is processed first so that this type is set.
                    while (PeekToken(index).equals(".")) {
                      if (ReturnMethod != null) {
                        if (ReturnMethod.Lines.size() > 0) {
                          ReturnMethod.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (!ReturnMethod.ReturnValue.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        lastVar = this.FindAsVariable(aMethod, ReturnMethod.ReturnValue.getB4JType());
                        if (lastVar != null) {
                          this.ReturnMethod.ReturnValue.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnMethod.ReturnValue.ProcessType = lastVar.ProcessType;
                        }
                        tmpJS.append(ProcessVariable(aMethod, ReturnMethod.ReturnValue, isCondition, "", "METHOD"));
                      }
                    }
                    break;
                  }
                  case "CLASS":
                  case "MAIN":
                  case "MODULE": {
                    String varType = lastVar.ProcessType;
                    // the name is this module itself: Self, or nothing before a member, which writes its own Self
                    if (lastVar.getB4JName().endsWith("_" + module.ModuleName.toLowerCase())) {
                      if (PeekToken(index).equals(".")) NextToken(); else tmpJS.append(BANano.Self);
                      break;
                    }
                    // A class-typed global of this class is reached through Self.
                    if (varType.equals("CLASS") && lastVar.OrigProcessType.equals("GLOBALMYCLASSVAR")) {
                      tmpJS.append(ProcessVariable(aMethod, lastVar, isCondition, BANano.Self + ".", "CLASS: GLOBALMYCLASSVAR"));
                    } else {
                      tmpJS.append(ProcessVariable(aMethod, lastVar, isCondition, "", varType));
                    }
                    // Chained members continue from ReturnVariable, or failing that from
                    // ReturnMethod's return value. When the output already ends with a dot and the
                    // type is not String, the next token is consumed before the member is written.
                    while (PeekToken(index).equals(".")) {
                      if (ReturnVariable != null) {
                        lastVar = this.FindAsVariable(aMethod, ReturnVariable.getB4JType());
                        if (lastVar != null) {
                          this.ReturnVariable.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnVariable.ProcessType = lastVar.ProcessType;
                        }
                        if (!ReturnVariable.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        tmpJS.append(ProcessVariable(aMethod, ReturnVariable, isCondition, "", varType + ": ReturnVariable"));
                      } else if (ReturnMethod != null) {
                        lastVar = this.FindAsVariable(aMethod, ReturnMethod.ReturnValue.getB4JType());
                        if (lastVar != null) {
                          this.ReturnMethod.ReturnValue.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnMethod.ReturnValue.ProcessType = lastVar.ProcessType;
                        }
                        if (ReturnMethod.Lines.size() > 0) {
                          ReturnMethod.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (!ReturnMethod.ReturnValue.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        tmpJS.append(
                            ProcessVariable(aMethod, ReturnMethod.ReturnValue, isCondition, "", varType + ": ReturnMethod.ReturnValue"));
                      }
                    }
                    break;
                  }
                  default: {
                    // An unresolved name is written wrapped in % signs and the rest of the line is
                    // skipped.
                    tmpJS.append("%" + token + "%");
                    DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                        "");
                    if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                      BA.LogError("[ERROR 20]: ["
                          + FixModuleName(module.ModuleName)
                          + ","
                          + methodName
                          + ": "
                          + LineNumber
                          + "] "
                          + token
                          + " is not supported in BANano!");
                      BA.Log("--> " + OriginalLine);
                      BA.Log("--> " + "Current next: " + token + " --> Current index: " + index);
                      BA.Log("--> Current Translation: " + tmpJS.toString());
                      BA.Log("--> Var : " + lastVar.ToString());
                      BA.Log("--> Method : " + aMethod.ToString());
                    } else {
                      Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                          "BANano does not support " + token + ".", Common.Colors.Red);
                    }
                    index = Words.size();
                    break;
                  }
                }
              } else {
                tmpJS.append("%" + token + "%");
                StringBuilder ERRSB = new StringBuilder();
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  ERRSB.append("[ERROR 21]: ["
                      + FixModuleName(module.ModuleName) + "," + methodName + ": "
                      + LineNumber + "] " + token + " is not supported in BANano!"
                      + "\n");
                  ERRSB.append("--> " + OriginalLine + "\n");
                  ERRSB.append("--> " + "Current next: " + token
                      + " --> Current index: " + index + "\n");
                  ERRSB.append(
                      "--> Current Translation: " + tmpJS.toString() + "\n");
                  ERRSB.append("--> Method : " + aMethod.ToString());
                  BA.LogError(ERRSB.toString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", Common.Colors.Red);
                }
                index = Words.size();
              }
            }
            break;
          }
        }
        token = PeekToken(index);
      }
    } catch (Exception e) {
      // An exception ends the line: it is logged with the position, index moves to the end of the
      // line, and the partial translation is returned.
      DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
      if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
        BA.LogError("[ERROR 99]: [" + FixModuleName(module.ModuleName) + ","
            + methodName + ": " + LineNumber + "]");
        BA.Log("--> " + OriginalLine);
        BA.Log("--> " + "Current next: " + token + " --> Current index: " + index);
        BA.Log("--> Current Translation: " + tmpJS.toString());
        BA.Log("--> Method : " + aMethod.ToString());
      } else {
        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano Fatal Error", Common.Colors.Red);
      }
      index = Words.size();
      e.printStackTrace();
      return tmpJS.toString();
    }
  }

	protected String FixModuleName(String name) {
	  String moduleName = name;
	  if (name.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
		moduleName = "Main";
		}
	  return  moduleName;		
	}
		
	// Converts an XUI color expression (numeric value, named color, ARGB or RGB) to a CSS color
	protected String XUIColor(String color) {
	    // Parentheses are stripped first, so "xui.Color_ARGB(128,10,20,30)" reaches the prefix
	    // checks below as "Color_ARGB128,10,20,30".
	    color = color.replace("(", "").replace(")", "");
		if (this.isNumeric(color) == true) {
	        int d = Integer.parseInt(color);
			// The alpha byte is masked off, so -16777216 (opaque black) gives "#000000".
			return String.format("#%06X", (0xFFFFFF & d));
	 	}

		int i = 0;
		i = color.indexOf(".");
		// Only text after the first dot is matched, so "xui.Color_Red" and "Color_Red" map alike.
		if (i >= 0) {
			color = color.substring(i + 1);
		}
		switch(color.toLowerCase()) {
			case "color_transparent": return "#00000000";
			case "color_black": return "#000000";
			case "color_darkgray": return "#666666";
			case "color_gray": return "#999999";
			case "color_lightgray": return "#cccccc";
			case "color_white": return "#ffffff";
			case "color_red": return "#ff0000";
			case "color_magenta": return "#ff00ff";
			case "color_green": return "#00ff00";
			case "color_yellow": return "#ffff00";
			case "color_blue": return "#0000ff";
			case "color_cyan": return "#00ffff";

			default:
				if (color.toLowerCase().startsWith("color_argb")) {
					color = color.toLowerCase().replace("color_argb", "").replace(")", "");
					String[] colors = color.split(",");
					// Alpha scales from 0–255 to CSS 0–1; 128 gives about 0.502.
					double alpha = Double.parseDouble(colors[0]) / 255;
					return "rgba(" + colors[1] + "," + colors[2] + "," + colors[3] + "," + alpha + ")";
				} else {
					if (color.toLowerCase().startsWith("color_rgb")) {
						color = color.toLowerCase().replace("color_rgb", "").replace(")", "");
						return "rgb(" + color + ")";
					} else {
						// Unrecognized names fall back to black.
						return "#000000";
					}
				}
		}
    }

    /**
     * Appends the JavaScript for one variable reference to res, choosing the handler by the
     * variable's type and, for unknown types, by where it is declared. callParent is used only for
     * debug output and by the timer handler.
     */
    protected String ProcessVariable(BANanoMethod method, BANanoVariable variable, boolean isCondition, String res, String callParent) {
        if (ShowDebug) BA.Log("---> Comes from: " + callParent);
        //handle arrays!
        if (variable.IsArray) {
            // Computed before dispatch so every type handler sees ArrayValue; the reset to ""
            // keeps a value from an earlier call on the same variable object from leaking into
            // this one.
            variable.ArrayValue = ProcessArray(method, variable, isCondition, res);
        } else {
            variable.ArrayValue = "";
        }
        //handle BANano variable types
        String result;
        // Case labels are lowercase and Java string switches are case-sensitive, so getB4JType
        // must return lowercase names to match; a null type would throw here.
        switch (variable.getB4JType()) {
            case "jsonparser":
            case "bananojsonparser":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONParser");
                // Unlike most cases, this handler's result is returned as is, even when empty,
                // with no bare-name fallback.
                return ProcessJSONParser(method, variable, isCondition, res);
            case "jsongenerator":
            case "bananojsongenerator":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONGenerator");
                return ProcessJSONGenerator(method, variable, isCondition, res);
            case "mqttconnectoptions":
            case "bananomqttconnectoptions":
                // Both the global flag and this module's own needs map are set, so MQTT support is
                // recorded at both levels.
                BANano.NeedsMQTT = true;
                module.ModuleNEEDS.put("MQTT", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMQTTConnectOptions");
                return ProcessMQTTConnectOptions(method, variable, isCondition, res);
            case "mqttclient":
            case "bananomqttclient":
                BANano.NeedsMQTT = true;
                module.ModuleNEEDS.put("MQTT", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMQTTClient");
                return ProcessMQTTClient(method, variable, isCondition, res);
            case "list":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a List");
                return ProcessList(method, variable, isCondition, res);
            case "map":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Map");
                return ProcessMap(method, variable, isCondition, res);
            case "timer":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a timer");
                return ProcessTimer(method, variable, isCondition, res, callParent);
            case "string":
                // Strings don't condensate other properties, they may call methods
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Is a String variable");
                //check if after variable there is a dot .
                if (PeekToken(index).equals(".")) {
                    // ProcessString's result is appended after the name, so it is expected to
                    // return only the member-access part.
                    return res + variable.getJSName() + ProcessString(method, variable, isCondition, res);
                }
                return res + variable.getJSName();
            case "banano":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANano");
                return ProcessBANano(method, variable, isCondition, res);
            case "bananosql":
                // Same pattern as MQTT: the global flag and the per-module "DB" entry are both
                // set.
                BANano.NeedsDB = true;
                module.ModuleNEEDS.put("DB", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a SQL");
                return ProcessBANanoSQL(method, variable, isCondition, res);
            case "bananourl":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoUrl");
                result = ProcessBANanoURL(method, variable, isCondition, res);
                // An empty string from the handler means it produced nothing, so fall back to res
                // plus the bare JS name.
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomutationrecord":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMutationRecord");
                result = ProcessBANanoMutationRecord(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "stringbuilder":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a StringBuilder");
                result = ProcessStringBuilder(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "future":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Future");
                result = ProcessFuture(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananohistory":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoHistory");
                result = ProcessBANanoHistory(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoconsole":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoConsole");
                result = ProcessBANanoConsole(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            // ** B4X Custom Object types
            case "bananoobject":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoObject");
                result = ProcessBANanoObject(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananorouter":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoRouter");
                result = ProcessBANanoRouter(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoscreen":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoScreen");
                result = ProcessBANanoScreen(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoawaitresult":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoAwaitResult");
                result = ProcessBANanoAwaitResult(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananowindow":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoWindow");
                result = ProcessBANanoWindow(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananofetchoptions":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetchOptions");
                result = ProcessBANanoFetchOptions(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananojsonquery":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONQuery");
                result = ProcessBANanoJSONQuery(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananofetchresponse":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetchResponse");
                result = ProcessBANanoFetchResponse(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananogeoposition":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoGeoPosition");
                result = ProcessBANanoGeoPosition(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoevent":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoEvent");
                // No bare-name fallback here either: an empty result returns "" and drops res.
                return ProcessBANanoEvent(method, variable, isCondition, res);
            case "bananofetch":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetch");
                result = ProcessBANanoFetch(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoelement":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoElement");
                result = ProcessBANanoElement(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result: " + result);
                return result;
            case "bananoregex":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoRegEx");
                result = ProcessBANanoRegEx(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomediaquery":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMediaQuery");
                result = ProcessBANanoMediaQuery(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananowebsocket":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoWebSocket");
                result = ProcessBANanoWebSocket(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoxmlhttprequest":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoXMLHttpRequest");
                result = ProcessBANanoXMLHttpRequest(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananolocation":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoLocation");
                result = ProcessBANanoLocation(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomutationobserver":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMutationObserver");
                result = ProcessBANanoMutationObserver(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoattribute":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoAttribute");
                // No bare-name fallback here either: an empty result returns "" and drops res.
                return ProcessBANanoAttribute(method, variable, isCondition, res);
            case "jqueryelement":
                // The flag is set right after this check, so the warning is printed only on the
                // first jQuery element seen across all lines.
                if (BANano.NeedsJQuery == false) {
                    BA.LogError("WARNING: This app uses jQuery! Make sure you add the needed jQuery JavaScript and CSS files.");
                }
                BANano.NeedsJQuery = true;
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a JQueryElement");
                result = ProcessJQueryElement(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananogeolocation":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoGeoLocation");
                result = ProcessBANanoGeoLocation(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananopromise":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoPromise");
                result = ProcessBANanoPromise(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananonavigator":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoNavigator");
                result = ProcessBANanoNavigator(method, variable, isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            // ** DEFAULT variable types with no methods or properties
            case "int":
            case "float":
            case "long":
            case "byte":
            case "double":
            case "boolean":
            case "object":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Is a normal variable");
                //this should be the pure naked variable!
                return res + variable.getJSName();
            // JFX code has no translation: consuming the remaining tokens drops the rest of the
            // line.
            case "jfx":
                // JFX code is not translated: skip the rest of the line
                index = Words.size();
                // This marker is returned in place of res, so any text built before this variable
                // is discarded.
                return "/* SKIP */";
            default:
                // unknown type: find out where the variable is declared, unless that is already known
                if (variable.ProcessType.equals("")) {
                    // The lookup uses the type name, not the variable name, to find the declaring
                    // variable whose ProcessType is borrowed.
                    BANanoVariable modVar = FindAsVariable(method, variable.getB4JType());
                    if (modVar == null) {
                        // DebugMap is keyed by the line number as a string; a missing key yields
                        // "" and selects the plain error branch below.
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        // Log against the mapped source position only when both the mapped line
                        // and the prefix are present; otherwise dump the full context so the line
                        // can still be found.
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, variable.getB4JName() + " -> " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!", Common.Colors.Red);
                        }
                        else {
                            BA.LogError("[ERROR 52]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + variable.getB4JName() + " -> " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + variable.ToString());
                            BA.Log("--> Method : " + method.ToString());
                        }
                        // Moving index to the end of Words makes the caller stop reading tokens
                        // for this line; the %name% marker then stays in the emitted text in place
                        // of the untranslated variable.
                        index = Words.size();
                        res += "%" + variable.getB4JName() + "%";
                        return res;
                    }
                    //set the original ProcessType!
                    variable.ProcessType = modVar.ProcessType;
                }
                // Only the default case breaks out instead of returning; every known type has
                // already returned.
                break;
        }
        // dispatch on where the variable is declared
        switch (variable.ProcessType) {
            case "MODULE":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a " + variable.getB4JType() + " variable/method");
                // Here res is replaced by the handler's result rather than appended to, so the
                // handler must return the whole text including the incoming res.
                res = ProcessModule(method, variable, isCondition, res);
                break;
            case "MAIN":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Main variable/method");
                res = ProcessMain(method, variable, isCondition, res);
                break;
            case "CLASS":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a " + variable.getB4JType() + " variable/method");
                res = ProcessClass(method, variable, isCondition, res);
                break;
            default:
                // Same reporting rule as ERROR 52: the mapped source position is used when both
                // parts are present, otherwise the full context is dumped.
                DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
			    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
				    Common.LogImpl(BANano.DebugPrefix + DebugMapLine, variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!", Common.Colors.Red);
				} 
				else {
                    BA.LogError("[ERROR 22]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!");
                    BA.Log("--> " + OriginalLine);
                    BA.Log("--> Current index: " + index);
                    BA.Log("--> Var : " + variable.ToString());
                    BA.Log("--> Method : " + method.ToString());
                }
                //stop processing this line!
                index = Words.size();
                res += "%" + variable.getB4JName() + "%";
                return res;
        }
        return res;
    }

    /*
     * Turns the WebSocket tokens of a line into JavaScript. Any token that is not a
     * WebSocket member ends the expression and returns what has been built so far.
     */
    protected String ProcessBANanoWebSocket(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        StringBuilder jsLine = new StringBuilder();
        String jsPart = "";
        List<String> jsParts = new ArrayList<String>();
        String _prop = PeekToken(index);
        BANano.NeedsWebSocket = true;
        module.ModuleNEEDS.put("WS", true);

        do {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoWebSocket() -> Process (index=" + index + "): " + _prop);
            switch (_prop) {
            case "initialize": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsPart = "=MakeSocket(" + myParams.get(0) + ", true);";
                jsLine.append(jsPart);

                jsPart = "if (typeof " + BANano.Self + ".websocket_disconnected===\"function\") {" + prefix + var.getJSName() + ".onclose = function(e) {" + BANano.Self + ".websocket_disconnected(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onerror===\"function\") {" + prefix + var.getJSName() + ".onerror = function(e) {" + BANano.Self + ".websocket_onerror(e);}};";
                jsLine.append(jsPart);
                jsPart = (prefix) + var.getJSName() + ".onmessage = function(e) {" +
                        "if(IsJson(e.data)){" +
                        "var ed=JSON.parse(e.data);ed.hasOwnProperty(\"etype\")?" +
                        "\"runmethod\"===ed.etype" +
                        "||\"runmethodWithResult\"===ed.etype" +
                        "||\"setAutomaticEvents\"===ed.etype" +
                        "||(\"runFunction\"===ed.etype" +
                        "?b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value)" +
                        ":\"runFunctionWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value))" +
                        ":\"eval\"===ed.etype" +
                        "?b4j_eval(ed.value,ed.prop)" +
                        ":\"evalWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_eval(ed.value,ed.prop))" +
                        ":\"alert\"===ed.etype" +
                        "?window.alert(ed.prop):" +
                        BANano.Self + ".websocket_onmessage(e)):" +
                        BANano.Self+".websocket_onmessage(e)}else " +
                        BANano.Self + ".websocket_onmessage(e)};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onopen===\"function\") {" + (prefix) + var.getJSName() + ".onopen = function(e) {" + BANano.Self + ".websocket_onopen(e);}}";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onconnecting===\"function\") {" + (prefix) + var.getJSName() + ".onconnecting = function(e) {" + BANano.Self + ".websocket_onconnecting(e);}}";
                jsLine.append(jsPart);
                module.HasReady = true;
                return jsLine.toString();
            }
            case "open": {
                NextToken();
                return "1";
            }
            case "connecting": {
                NextToken();
                return "0";
            }
            case "closing": {
                NextToken();
                return "2";
            }
            case "closed": {
                NextToken();
                return "3";
            }
            case "readystate": {
                NextToken();
                jsLine.append("readyState");
                return jsLine.toString();
            }
            case "send": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsLine.append("send(" + myParams.get(0) + ")");
                return jsLine.toString();
            }
            case "close": {
                NextToken();
                jsLine.append("close()");
                return jsLine.toString();
            }
            case "closereason": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                jsLine.append("close(" + myParams.get(0) + ", " + myParams.get(1) + ")");
                return jsLine.toString();
            }
            case "url": {
                NextToken();
                jsLine.append("url");
                return jsLine.toString();
            }
            case "protocol": {
                NextToken();
                jsLine.append("protocol");
                return jsLine.toString();
            }
            case "isreconnected": {
                NextToken();
                jsLine.append("IsReconnect");
                return jsLine.toString();
            }
            case "issupported": {
                NextToken();
                return "!(typeof WebSocket === 'undefined')";
            }
            case "reconnectattempts": {
                NextToken();
                jsLine.append("reconnectAttempts");
                return jsLine.toString();
            }
            case "b4jsend": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "if (" + myParams.get(0) + ".toLowerCase().endsWith('_ban')) {b4j_raiseEvent(" + prefix + var.getJSName() + ", " + myParams.get(0) + ", " + myParams.get(1) + ")} else {}";
            }
            case "runmethod": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                if (myParams.get(1).equals("\"\"") || myParams.get(1).equalsIgnoreCase("null")) {
                    jsLine.append("[" + myParams.get(0) + "]()");
                } else {
                    jsLine.append("[" + myParams.get(0) + "](" + RemoveOuterSquareBrackets(myParams.get(1)) + ")");
                }
                break;
            }
            case "runfunction": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "WSRunFunction(" + myParams.get(0) + ", " + myParams.get(1) + ")";
            }
            case "runfunctionwithresult": {
                if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method RunFunctionWithResult will not work in old browsers!", -29696);
                    } else BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method RunFunctionWithResult will not work in old browsers!");
                }
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "WSRunFunctionWithResult(" + myParams.get(0) + ", " + myParams.get(1) + ")";
            }
            case "getfield": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsLine.append("[" + myParams.get(0) + "]");
                break;
            }
            case "setfield": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                jsLine.append("[" + myParams.get(0) + "]" + "=" + myParams.get(1));
                return jsLine.toString();
            }
            case "initializeextended": {
                NextToken();
                List<String> myParams = GetParams(4, isCondition);
                if (myParams.get(2).equals("\"\"") || myParams.get(2).equalsIgnoreCase("null")) {
                    jsPart = "=MakeSocket(" + myParams.get(1) + ", " + myParams.get(3) + ");";
                } else {
                    jsPart = "=MakeSocket(" + myParams.get(1) + ", " + myParams.get(3) + ", " + myParams.get(2) + ");";
                }
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onclose===\"function\") {" + (prefix) + var.getJSName() + ".onclose = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onclose(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onerror===\"function\") {" + (prefix) + var.getJSName() + ".onerror = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onerror(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage===\"function\") {" + (prefix) + var.getJSName() + ".onmessage = function(e) {" + 
                        "if(IsJson(e.data)){var ed=JSON.parse(e.data);ed.hasOwnProperty(\"etype\")?" +
                        "\"runmethod\"===ed.etype" +
                        "||\"runmethodWithResult\"===ed.etype" +
                        "||\"setAutomaticEvents\"===ed.etype" +
                        "||(\"runFunction\"===ed.etype" +
                        "?b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value)" +
                        ":\"runFunctionWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value))" +
                        ":\"eval\"===ed.etype" +
                        "?b4j_eval(ed.value,ed.prop)" +
                        ":\"evalWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_eval(ed.value,ed.prop))" +
                        ":\"alert\"===ed.etype" +
                        "?window.alert(ed.prop):" +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)):" +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)}else " +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)}" +
                        "};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onopen===\"function\") {" + (prefix) + var.getJSName() + ".onopen = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onopen(e);}}";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onconnecting===\"function\") {" + (prefix) + var.getJSName() + ".onconnecting = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onconnecting(e);}}";
                jsLine.append(jsPart);
                if (BANano.IsForBANanoServer) module.HasReady = true;
                return jsLine.toString();
            }
            case "result": {
                NextToken();
                return jsLine.toString();
            }
            case ".": {
                NextToken();
                if (jsLine.toString().equals("") && var != null) {
                    jsLine.append(prefix + var.getJSName());
                }
                String nextProp = PeekToken(index);
                // these members add their own accessor, so no dot is written before them
                if (!nextProp.equals("getfield") && !nextProp.equals("setfield")
                        && !nextProp.equals("runmethod") && !nextProp.equals("result") && !nextProp.equals("initialize")
                        && !nextProp.equals("initializeextended") && !nextProp.equals("as")) {
                    jsLine.append(".");
                }
                break;
            }
            default:
                return jsLine.toString();
            }
            _prop = PeekToken(index);
        } while (true);
    }

	/**
	 * Translates a chain of calls on a MutationObserver variable into JavaScript. It reads tokens
	 * from index until one it does not handle, and leaves that token unconsumed for the caller.
	 */
	protected String ProcessBANanoMutationObserver(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();

		String curToken = PeekToken(index);
		List<String> temppars = new ArrayList<String>();
		// Every case that breaks instead of returning must consume at least one token, or this
		// loop never ends.
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] " + "ProcessBANAnoMutationObserver() -> Process (index=" + index + "): " + curToken);

			// Cases match lowercase literals, so mixed-case tokens fall through to default.
			switch (curToken) {
			// Operators, brackets and keywords end the expression and are left for the caller to
			// process.
			case "": {
				return sb.toString();
			}
			case "<": {
				return sb.toString();
			}
			case ">": {
				return sb.toString();
			}
			case "<=": {
				return sb.toString();
			}
			case ">=": {
				return sb.toString();
			}
			case "=": {
				return sb.toString();
			}
			case "<>": {
				return sb.toString();
			}
			case "!=": {
				return sb.toString();
			}
			case "and": {
				return sb.toString();
			}
			case "or": {
				return sb.toString();
			}
			case "+": {
				return sb.toString();
			}
			case "-": {
				return sb.toString();
			}
			case "*": {
				return sb.toString();
			}
			case "/": {
				return sb.toString();
			}
			case "else": {
				return sb.toString();
			}
			case "then": {
				return sb.toString();
			}
			case "[": {
				return sb.toString();
			}
			case "(": {
				return sb.toString();
			}
			case ")": {
				return sb.toString();
			}
			case "]": {
				return sb.toString();
			}
			case ",": {
				return sb.toString();
			}
			case ":": {
				return sb.toString();
			}
			case ".": {
				// consume the .
				NextToken();
				// The variable name is written only at the first dot, when nothing has been
				// emitted yet.
				if (sb.toString().equals("") && (var != null)) {
					// append the original global variable first
					sb.append(prefix + var.getJSName());
				}
				String nextToken = PeekToken(index);
				// No dot is written before these tokens because their cases emit bracket access or
				// an assignment directly. For example, getfield("a") becomes this.x["a"], not
				// this.x.["a"].
				if (!nextToken.equals("getfield") && !nextToken.equals("setfield") && !nextToken.equals("runmethod")
						&& !nextToken.equals("result") && !nextToken.equals("initialize") && !nextToken.equals("as")) {
					sb.append(".");
				}
				break;
			}
			case "as": {
				return sb.toString();
			}
			case "true": {
				return sb.toString();
			}
			case "false": {
				return sb.toString();
			}
			case "is": {
				return sb.toString();
			}

			// Result is consumed but adds nothing to the output.
			case "result": {
				NextToken();
				return sb.toString();
			}

			case "observe": {
				NextToken();
				
				temppars = GetParams(1, isCondition);

				// The target is the first parameter, and the options come from the BANOptions
				// object on this same variable.
				sb.append("observe(" + temppars.get(0) + "," + prefix + var.getJSName() + ".BANOptions)");

				return sb.toString();
			}
			
			case "initialize": {
				NextToken();
				
				temppars = GetParams(1, isCondition);

				// The callback is built from the unquoted, lowercased first parameter. A parameter
				// of "MyObs" gives BANano.Self + ".myobs_callback".
				sb.append("=new MutationObserver(" + BANano.Self + "." + RemoveOuterQuotes(temppars.get(0)).toLowerCase() + "_callback);");

				// The output becomes two statements separated by the semicolon above. The second
				// one resets the options object that the option setters and observe read later.
				sb.append(prefix + var.getJSName() + ".BANOptions={}");

				return sb.toString();
			}
			
			case "attributes": {
				NextToken();
				temppars = GetParams(1, isCondition);
				
				// The preceding dot case has already emitted the variable and a dot, so the
				// property is written relative to it.
				sb.append("BANOptions.attributes=" + temppars.get(0));
				

				return sb.toString();
			}
			
			case "characterdata": {
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.characterData=" + temppars.get(0));

				return sb.toString();
			}
			
			case "attributeoldvalue": {
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.attributeOldValue=" + temppars.get(0));
				

				return sb.toString();
			}
			
			case "characterdataoldvalue": {
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.characterDataOldValue=" + temppars.get(0));

				return sb.toString();
			}
			
			case "subtree": {
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.subtree=" + temppars.get(0));

				return sb.toString();
			}
			
			case "childlist": {
				//BANOptions.childList
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.childList=" + temppars.get(0));
				return sb.toString();
			}
			
			case "attributefilter": {
				//BANOptions.attributeFilter
				NextToken();
				temppars = GetParams(1, isCondition);
				
				sb.append("BANOptions.attributeFilter=" + temppars.get(0));
				return sb.toString();
			}
			
			case "disconnect": {
				//no params
				NextToken();

				sb.append("disconnect()");

				return sb.toString();
			}
			
			case "takerecords": {
				//no params
				NextToken();
				sb.append("takeRecords()");

				return sb.toString();
			}

			case "getfield": {
				NextToken();
				temppars = GetParams(1, isCondition);

				sb.append("[" + temppars.get(0) + "]");
				break;
			}
			case "setfield": {
				NextToken();
				temppars = GetParams(2, isCondition);

				// An assignment ends the expression, so this case returns, while getfield and
				// runmethod break to allow further chaining.
				sb.append("[" + (temppars.get(0)) + "]=" + temppars.get(1));
				return sb.toString();
			}
			case "runmethod": {
				NextToken();
				temppars = GetParams(2, isCondition);

				// check if there are params, if no params then omit brackets
				if (temppars.get(1).equals("\"\"") || temppars.get(1).equalsIgnoreCase("null")) {
					sb.append("[" + temppars.get(0) + "]()");
				} else {
					sb.append("[" + temppars.get(0) + "](" + RemoveOuterSquareBrackets(temppars.get(1)) + ")");
				}
				break;
			}
			default: {
				// unknown token ends this expression
				return sb.toString();
			}
			}
			curToken = PeekToken(index);
		}

	}
	
	/**
	 * Same token loop as the observer version. It maps lowercase record property tokens to their
	 * camelCase JavaScript names, and each property ends the expression.
	 */
	protected String ProcessBANanoMutationRecord(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();

		String curToken = PeekToken(index);
		List<String> temppars = new ArrayList<String>();
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] " + "ProcessBANAnoMutationRecord() -> Process (index=" + index + "): " + curToken);

			switch (curToken) {
			case "": {
				return sb.toString();
			}
			case "<": {
				return sb.toString();
			}
			case ">": {
				return sb.toString();
			}
			case "<=": {
				return sb.toString();
			}
			case ">=": {
				return sb.toString();
			}
			case "=": {
				return sb.toString();
			}
			case "<>": {
				return sb.toString();
			}
			case "!=": {
				return sb.toString();
			}
			case "and": {
				return sb.toString();
			}
			case "or": {
				return sb.toString();
			}
			case "+": {
				return sb.toString();
			}
			case "-": {
				return sb.toString();
			}
			case "*": {
				return sb.toString();
			}
			case "/": {
				return sb.toString();
			}
			case "else": {
				return sb.toString();
			}
			case "then": {
				return sb.toString();
			}
			case "[": {
				return sb.toString();
			}
			case "(": {
				return sb.toString();
			}
			case ")": {
				return sb.toString();
			}
			case "]": {
				return sb.toString();
			}
			case ",": {
				return sb.toString();
			}
			case ":": {
				return sb.toString();
			}
			case ".": {
				// consume the .
				NextToken();
				if (sb.toString().equals("") && (var != null)) {
					// append the original global variable first
					sb.append(prefix + var.getJSName());
				}
				String nextToken = PeekToken(index);
				// Unlike the observer version, initialize is not in this list, so a dot is written
				// before it.
				if (!nextToken.equals("getfield") && !nextToken.equals("setfield") && !nextToken.equals("runmethod")
						&& !nextToken.equals("result") && !nextToken.equals("as")) {
					sb.append(".");
				}
				break;
			}
			case "as": {
				return sb.toString();
			}
			case "true": {
				return sb.toString();
			}
			case "false": {
				return sb.toString();
			}
			case "is": {
				return sb.toString();
			}

			case "result": {
				NextToken();
				return sb.toString();
			}
			
			// The token typerecord is emitted as the JavaScript property type.
			case "typerecord": {
				NextToken();
				sb.append("type");

				return sb.toString();
			}
			
			case "target": {
				NextToken();
				sb.append("target");

				return sb.toString();
			}
			
			case "addednodes": {
				NextToken();
				sb.append("addedNodes");

				return sb.toString();
			}
			
			case "removednodes": {
				NextToken();
				sb.append("removedNodes");

				return sb.toString();
			}
			
			case "previoussibling": {
				NextToken();
				sb.append("previousSibling");

				return sb.toString();
			}
			
			case "nextsibling": {
				NextToken();
				sb.append("nextSibling");

				return sb.toString();
			}
			
			case "attributename": {
				NextToken();
				sb.append("attributeName");

				return sb.toString();
			}
			
			case "attributenamespace": {
				NextToken();
				sb.append("attributeNamespace");

				return sb.toString();
			}
			
			case "oldvalue": {
				NextToken();
				sb.append("oldValue");

				return sb.toString();
			}

			case "getfield": {
				NextToken();
				temppars = GetParams(1, isCondition);

				sb.append("[" + temppars.get(0) + "]");
				break;
			}
			case "setfield": {
				NextToken();
				temppars = GetParams(2, isCondition);

				sb.append("[" + (temppars.get(0)) + "]=" + temppars.get(1));
				return sb.toString();
			}
			case "runmethod": {
				NextToken();
				temppars = GetParams(2, isCondition);

				// check if there are params, if no params then omit brackets
				if (temppars.get(1).equals("\"\"") || temppars.get(1).equalsIgnoreCase("null")) {
					sb.append("[" + temppars.get(0) + "]()");
				} else {
					sb.append("[" + temppars.get(0) + "](" + RemoveOuterSquareBrackets(temppars.get(1)) + ")");
				}
				break;
			}
			default: {
				// unknown token ends this expression
				return sb.toString();
			}
			}
			curToken = PeekToken(index);
		}
	}

    //region processes
    protected String ProcessMain(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        String result = "";
        String tok = PeekToken(index);
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMain() -> Process (index=" + index + "): " + tok);
            }
            switch (tok) {
                //these tokens end the expression
                case "!=":
                case "<":
                case "<=":
                case ">":
                case ">=":
                case "<>":
                case "=":
                case "as":
                case "is":
                case ",":
                case ")":
                case "":
                    // A terminating token means the object is used on its own, so only the object
                    // name is emitted, with no member.
                    return "_banano_" + BANano.b4jName.toLowerCase();
                case ".":
                    //skip the dot and look at the next token
                    NextToken();
                    tok = PeekToken(index);
                    continue;
                default:
                    // The token is kept before advancing so the error message can name what was
                    // looked up.
                    String objectCheck = tok;
                    tok = NextToken();
                    //now we process the next
                    BANanoModule mainModule = BANano.BANanoModules.getOrDefault(BANano.b4jName.toLowerCase(), null);
                    if (mainModule == null) {
                        //maybe we are in libraries
                        mainModule = BANano.BANanoLibraries.getOrDefault(BANano.b4jName.toLowerCase(), null);
                    }
                    if (mainModule == null) {
                        //logs
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  "something went wrong processing main, finding: " + BANano.b4jName.toLowerCase() + "!", -29696);
                        } else {
                            BA.LogError("[ERROR 23]: [" + methodName + ": " + LineNumber + "] " + "something went wrong processing main, finding: " + BANano.b4jName.toLowerCase() + "!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + var.ToString());
                            BA.Log("--> Method : " + method.ToString());
                        }
                        //move to end
                        index = Words.size();
                        return "";
                    }
                    // The usage map is created on demand but is written back only when a method
                    // matches.
                    Map modUsedBy = mainModule.UsedByModule.getOrDefault(module.ModuleName, null);
                    if (modUsedBy == null) {
                        modUsedBy = new LinkedHashMap();
                    }
                    //check the global variables
                    BANanoVariable globVar = mainModule.GlobalVariables.getOrDefault(tok, null);
                    // ReturnVariable is assigned even when no global matches, so it is null in
                    // that case.
                    ReturnVariable = globVar;
                    if (globVar != null) {
                        result = "_banano_" + BANano.b4jName.toLowerCase();
                        result += "." + ProcessVariable(method, globVar, isCondition, "", "ProcessMain: GlobalVar");
                        return result;
                    }
                    //check the method
                    BANanoMethod method_in_module = mainModule.Methods.getOrDefault(tok, null);
                    ReturnMethod = method_in_module;
                    if (method_in_module != null) {

                        //add to the table
                        modUsedBy.put(mainModule.ModuleName, method.mB4JName.toLowerCase());
                        mainModule.UsedByModule.put(module.ModuleName, modUsedBy);
                        module.UsesModules.put(mainModule.ModuleName.toLowerCase(), true);

                        // Records, per calling method, every module that calls this method.
                        Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
                        if (UsedBy == null) {
                            UsedBy = new LinkedHashMap();
                        }
                        UsedBy.put(module.ModuleName, true);
                        method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
                        String awt = "";
                        // Only the first call ending in "wait" on this line gets the "await "
                        // prefix, because DidAWait is kept per line. The enclosing method is
                        // marked NeedsAsync on every such call, so the await it emits stays inside
                        // an async function.
                        if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {
                            if (DidAWait == false) {
                                awt = "await ";
                                DidAWait = true;
                            }
                            method.NeedsAsync = true;
                        }
                        // The promise flag is pushed from the calling method onto the called one,
                        // never the other way.
                        if (method.IsPromise == true) {
                            ReturnMethod.IsPromise = true;
                        }
                        // The callee's declaration line is processed before the call text is
                        // built, so its signature is known by the time it is referenced.
                        if (method_in_module.Lines.size() > 0) {
                            method_in_module.Lines.get(0).ProcessMethodDeclaration();
                        }
                        // A following "." or "," or any token other than "(" yields an empty call
                        // "()". Only "(" consumes an argument list.
                        if (PeekToken(index).equals(".")) {
                            result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                        } else {
                            if (PeekToken(index).equals(",")) {
                                result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                            } else {
                                if (PeekToken(index).equals("(")) {
                                    //we must add the parameters within the parens
                                    BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
                                    String lineResult = ProcessLine("(", ")", isCondition);
                                    result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "(" + lineResult + ")";
                                    //reset the return method to the copy
                                    ReturnVariable = null;
                                    ReturnMethod = tmpReturnMethod;
                                } else {
                                    result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                                }
                            }
                        }
                        BA.Log(result);
                        return result;
                    }

                    //logs
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  objectCheck + " was neither found as global variable, nor method in " + BANano.b4jName.toLowerCase() + "!", Common.Colors.Red);
                    } else {
                        BA.LogError("[ERROR 26]: [" + methodName + ": " + LineNumber + "] " + objectCheck + " was neither found as global variable, nor method in " + BANano.b4jName.toLowerCase() + "!");
                        BA.Log("--> " + OriginalLine);
                        BA.Log("--> Current index: " + index);
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + method.ToString());
                    }
                    //move to end
                    index = Words.size();
                    return "";
            }
        }
    }

    //endregion

    //region processes
    protected String ProcessModule(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        String result = "";
        String tok = PeekToken(index);
        String objectCheck = "";
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessModule() -> Process (index=" + index + "): " + tok);
            }
            switch (tok) {
                //these tokens end the expression
                case "!=":
                case "<":
                case "<=":
                case ">":
                case ">=":
                case "<>":
                case "=":
                case "as":
                case "is":
                case ",":
                case ")":
                case "":
                    // This prefix comes from the current module's LibName. The member forms below
                    // take it from varModule instead.
                    result = "_banano_" + module.LibName() + "_" + var.getB4JType().toLowerCase();
                    return result;
                case ".":
                    //skip the dot and look at the next token
                    NextToken();
                    tok = PeekToken(index);
                    continue;
                default:
                    objectCheck = tok;
                    tok = NextToken();
                    //now we process the next
                    BANanoModule varModule = BANano.BANanoModules.getOrDefault(var.getB4JType().toLowerCase(), null);
                    if (varModule == null) {
                        //maybe we are in libraries
                        varModule = BANano.BANanoLibraries.getOrDefault(var.getB4JType().toLowerCase(), null);
                    }
                    if (varModule == null) {
                        //logs
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  "something went wrong processing module, finding: " + var.getB4JType().toLowerCase() + "!", -29696);
                        } else {
                            BA.LogError("[ERROR 24]: [" + methodName + ": " + LineNumber + "] " + "something went wrong processing module, finding: " + var.getB4JType().toLowerCase() + "!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + var.ToString());
                            BA.Log("--> Method : " + method.ToString());
                        }
                        //move to end
                        index = Words.size();
                        return "";
                    }
                    Map modUsedBy = varModule.UsedByModule.getOrDefault(module.ModuleName, null);
                    if (modUsedBy == null) {
                        modUsedBy = new LinkedHashMap();
                    }
                    //check the global variables
                    BANanoVariable globVar = varModule.GlobalVariables.getOrDefault(tok, null);
                    ReturnVariable = globVar;
                    if (globVar != null) {
                        result = "_banano_" + varModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + ProcessVariable(method, globVar, isCondition, "", "ProcessModule: globalVar");
                        return result;
                    }
                    //check the method
                    BANanoMethod method_in_module = varModule.Methods.getOrDefault(tok, null);
                    ReturnMethod = method_in_module;
                    if (method_in_module != null) {
                        //add to the table
                        modUsedBy.put(varModule.ModuleName, method.mB4JName.toLowerCase());
                        //check if the method returns a class
                        if (method_in_module.ReturnValue != null && method_in_module.ReturnValue.IsClass== true) {
                            BANanoModule rvMod = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
                            if (rvMod == null) {
                                rvMod = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
                            }
                            if (rvMod != null) {
                                module.UsesModules.put(rvMod.ModuleName.toLowerCase(), true);
                            }
                        }
                        // The usage map is stored back only after the return type's module has
                        // been recorded.
                        varModule.UsedByModule.put(module.ModuleName, modUsedBy);
                        module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);

                        Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
                        if (UsedBy == null) {
                            UsedBy = new LinkedHashMap();
                        }
                        UsedBy.put(module.ModuleName, true);
                        method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);

                        String awt = "";
                        // The same await rule as in ProcessMain: the prefix is added once per
                        // line, and NeedsAsync is set on every "wait" call.
                        if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {
                            if (DidAWait == false) {
                                awt = "await ";
                                DidAWait = true;
                            }
                            method.NeedsAsync = true;
                        }
                        if (method.IsPromise == true) {
                            ReturnMethod.IsPromise = true;
                        }
                        if (method_in_module.Lines.size() > 0) {
                            method_in_module.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (PeekToken(index).equals(".")) {
                            result = awt + "_banano_" + varModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                        } else {
                            if (PeekToken(index).equals(",")) {
                                result = awt + "_banano_" + varModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                            } else {
                                if (PeekToken(index).equals("(")) {
                                    //we must add the parameters within the parens
                                    BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
                                    String lineResult = ProcessLine("(", ")", isCondition);
                                    result = awt + "_banano_" + varModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "(" + lineResult + ")";
                                    //reset the return method to the copy
                                    ReturnVariable = null;
                                    ReturnMethod = tmpReturnMethod;
                                } else {
                                    result = awt + "_banano_" + varModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + method_in_module.getB4JName().toLowerCase() + "()";
                                }
                            }
                        }
                        return result;
                    }

                    //logs
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  objectCheck + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!", Common.Colors.Red);
                    } else {
                        BA.LogError("[ERROR 27]: [" + methodName + ": " + LineNumber + "] " + objectCheck + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!");
                        BA.Log("--> " + OriginalLine);
                        BA.Log("--> Current index: " + index);
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + method.ToString());
                    }
                    //move to end
                    index = Words.size();
                    return "";
            }
        }
    }

    //endregion

	/**
	 * Translates a member access on var into JavaScript, with prefix in front. Members are
	 * looked up in this order: global variable, method, then "set"+name or "get"+name. Returns ""
	 * when the type or member cannot be resolved.
	 */
	protected String ProcessClass(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		// get a possible member operation/assignment
		String ret = "";
		String MemberName = "";		
		String FoundWord = PeekToken(index);
		// Leading dots are skipped; a closing, separating or comparing token, or an empty one,
		// means var is used on its own with no member.
		nextToken:
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessClass() -> Process (index=" + index + "): " + FoundWord);
			switch (FoundWord) {
				case ".":
					NextToken();	
					FoundWord = PeekToken(index);
					continue;
				case ")":
				case ",":
				case "=":
				case "<":
				case ">":
				case "<=":
				case ">=":
				case "!=":
				case "<>":
				case "is":
				case "as":
				case "": // empty
					// no member follows: just the variable itself
					return prefix + var.getJSName();
				default:
					break nextToken;
			}
		}
		
		MemberName = FoundWord;
		FoundWord = NextToken();
		
		//find the module of var.B4JType
		// start with the normal modules
		BANanoModule varModule = BANano.BANanoModules.getOrDefault(var.getB4JType().toLowerCase(), null);		
		// Project modules take priority over libraries when both have a type of the same
		// lowercased name.
		if (varModule == null) { 
			//if not found get from the libraries
			varModule = BANano.BANanoLibraries.getOrDefault(var.getB4JType().toLowerCase(), null);
		
		}
		if (varModule == null)  {
			DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, ""); // debugger map	
			if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
				Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "something went wrong processing class, finding: " + var.getB4JType().toLowerCase() + "!", -29696);
			} else {
				BA.LogError("[ERROR 25]: [" + methodName + ": " + LineNumber + "] something went wrong processing class, finding: " + var.getB4JType().toLowerCase() + "!");
				BA.Log("--> " + OriginalLine);
				BA.Log("--> Current index: " + index);
				BA.Log("--> Var : " + var.ToString());
				BA.Log("--> Method : " + method.ToString());
			}
			// Moving the position to the end of the line means nothing more on this line is
			// processed after the error.
			index = Words.size();
			return "";
		}
		// Keyed by the calling module's name, this map holds one calling method per used module,
		// so a later call overwrites an earlier one. It is only stored back when a method, setter
		// or getter is found.
		Map UsedByModule = varModule.UsedByModule.getOrDefault(module.ModuleName, null);
		if (UsedByModule == null) UsedByModule = new LinkedHashMap<String, String>();
						
		//first of all check if the member is a global var of the class
		BANanoVariable globVar = varModule.GlobalVariables.getOrDefault(FoundWord, null);
		ReturnVariable = globVar;
		// A global variable match returns early without recording any module or method usage.
		if (globVar != null) {
			ret = prefix + var.getJSName() + "." + ProcessVariable(method, globVar, isCondition, "", "ProcessClass: globalVar");
			return ret;
		}
		//if not, then we call the methods in the varModule
		BANanoMethod method_in_module = varModule.Methods.getOrDefault(FoundWord, null);
		ReturnMethod = method_in_module;
		if (method_in_module != null) {			
			UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
			if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
				if (method_in_module.ReturnValue.IsClass) {
					BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
					if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
					if (tmpModule != null) {						
						module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
					}					
				}
			}
			//js modules...
			varModule.UsedByModule.put(module.ModuleName, UsedByModule);
			module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
			//method
			Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
			if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
			UsedBy.put(module.ModuleName, true);
			method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
			
			// "wait" methods need an 'await' and make the calling method async
			String await = "";
			// Only the first "wait" call on a line gets "await", but every such call still makes
			// the calling method async.
			if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
				if (! DidAWait) {
					await = "await "; //only once per line
					DidAWait = true;				
				}									
				method.NeedsAsync = true;					
			}
			
			// pass the promise flag on to the called method
			if (method.IsPromise) ReturnMethod.IsPromise = true;
			
			// process the declaration of the called method
			if (method_in_module.Lines.size() > 0) {
				method_in_module.Lines.get(0).ProcessMethodDeclaration();
			}
			
			// Arguments are read only when "(" follows; after ".", "," or anything else, empty
			// parentheses are emitted.
			if (PeekToken(index).equals(".")) {				
				ret = await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";				
			} else if (PeekToken(index).equals(",")) {				
				ret = await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";				
			} else if (PeekToken(index).equals("(")) {
				// ProcessLine can overwrite ReturnMethod while it processes the arguments, so a
				// clone is kept and put back afterwards.
				BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
				ret = await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "(" + ProcessLine("(", ")", isCondition) + ")";				
				ReturnVariable = null;		
				ReturnMethod = tmpReturnMethod; // restore return method
			} else {				
				ret = await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";
			}			
			if (ShowDebug) BA.Log("[" + varModule.ModuleName + ":" + LineNumber + "] ProcessClass() -> Process (index=" + index + "): " + FoundWord + ", ret=" + ret);
			return ret;
		} else {
			// Inside a condition "=" is a comparison, so it falls through to the getter instead of
			// being treated as a setter. For example, a member Text followed by "=" looks up the
			// method stored under "setText", and the rest of the line becomes its single argument.
			if (PeekToken(index).equals("=") && !isCondition) {
				//if not, then we try to find a 'set' (like Java): setProperty(value), and return var.setProperty(value) 	
				method_in_module = varModule.Methods.getOrDefault("set" + FoundWord, null);
				ReturnMethod = method_in_module;
				if (method_in_module != null) {
					UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
					if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
						if (method_in_module.ReturnValue.IsClass) {
							BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule != null) {						
								module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
							}					
						}
					}
					//js modules...
					varModule.UsedByModule.put(module.ModuleName, UsedByModule);
					module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
					//method
					Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
					if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
					UsedBy.put(module.ModuleName, true);
					method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
					
					// "wait" methods need an 'await' and make the calling method async
					String await = "";
					if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
						if (! DidAWait) {
							await = "await "; //only once per line
							DidAWait = true;				
						}									
						method.NeedsAsync = true;					
					}
					
					// pass the promise flag on to the called method
					if (method.IsPromise) ReturnMethod.IsPromise = true;
					
					// process the declaration of the called method
					if (method_in_module.Lines.size() > 0) {
						method_in_module.Lines.get(0).ProcessMethodDeclaration();
					}
					
					// Consumes the "=" so that ProcessLine starts at the assigned value.
					NextToken();
					BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
					ret = await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "(" + ProcessLine("", "", isCondition) + ")";
					ReturnVariable = null;		
					ReturnMethod = tmpReturnMethod; // restore return method
					return ret;
				}
			} else {
				//if not, then we try to find a 'get' (like Java): getProperty(), and return var.getProperty() 		
				method_in_module = varModule.Methods.getOrDefault("get" + FoundWord, null);
				ReturnMethod = method_in_module;
				if (method_in_module != null) {
					UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
					if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
						if (method_in_module.ReturnValue.IsClass) {
							BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule != null) {						
								module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
							}					
						}
					}
					//js modules...
					varModule.UsedByModule.put(module.ModuleName, UsedByModule);
					module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
					//method
					Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
					if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
					UsedBy.put(module.ModuleName, true);
					method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
					
					// "wait" methods need an 'await' and make the calling method async
					String await = "";
					if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
						if (! DidAWait) {
							await = "await "; //only once per line
							DidAWait = true;				
						}									
						method.NeedsAsync = true;					
					}
					
					// pass the promise flag on to the called method
					if (method.IsPromise) ReturnMethod.IsPromise = true;
					
					// process the declaration of the called method
					if (method_in_module.Lines.size() > 0) {
						method_in_module.Lines.get(0).ProcessMethodDeclaration();
					}
					
					// A getter never takes arguments, so no tokens are consumed here and
					// ReturnMethod is kept.
					ret =  await + prefix + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";
					ReturnVariable = null;		
					return ret;
				}
			}
		}
		// This point is reached when the member is none of a global variable, a method, a setter
		// or a getter.
		DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, ""); // debugger map	
		if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
			Common.LogImpl(BANano.DebugPrefix + DebugMapLine, MemberName + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!", Common.Colors.Red);
		} else {				
			BA.LogError("[ERROR 28]: [" + methodName + ": " + LineNumber + "] " + MemberName + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!");
			BA.Log("--> " + OriginalLine);
			BA.Log("--> Current index: " + index);
			BA.Log("--> Var : " + var.ToString());
			BA.Log("--> Method : " + method.ToString());
		}
		index = Words.size();
		return "";
	}	

    /**
     * This translates one member access on an MQTT client variable into Paho JavaScript. Each
     * known member consumes its tokens and returns at once. An unknown member is logged and yields
     * "".
     */
    protected String ProcessMQTTClient(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String br = "\n";
		// In release builds the generated statements are joined without line breaks.
		if (!BA.debugMode)
			br = ""; 
        StringBuilder output = new StringBuilder();
        String VariableName = var.getJSName();
        String next = PeekToken(index);
        List<String> params = new ArrayList<>();
        loop:
        while (true) {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMQTTClient() -> Process (index=" + index + "): " + next);
            switch (next) {
                case ".":
                    NextToken();
                    next = PeekToken(index);
                    continue;
                case "": break;
                case "(": case "[": break;
                case ")": case "]": break;
                case ",": case ":": case "as": break;
                case "and": case "or": case "then": case "else": break;
                case "=": case "<>": case "!=": case "is": break;
                case "<": case ">": case "<=": case ">=": break;
                case "true": case "false": break;
                case "+": case "-": case "*": case "/": break;
                // Once translated, the client always counts as initialized.
                case "isinitialized":
                    NextToken();
                    output.append("true");
                    return output.toString();
                case "close":
                    NextToken();
                    output.append(prefix).append(VariableName).append(".disconnect()");
                    return output.toString();
                case "clientid":
                    NextToken();
                    output.append(prefix).append(VariableName).append(".clientId");
                    return output.toString();
                case "initialize": {
                	NextToken();
                    params = GetParams(6, isCondition);
                    // Initialize must be translated before connect2 or any callback for the same
                    // prefix plus VariableName, because the event name stored here, with its
                    // quotes stripped, is read back from mqttVars to build the handler names.
                    module.mqttVars.put(prefix + VariableName, params.get(0).replace("\"", ""));
                    // The SSL flag is kept apart because it is not passed to the client
                    // constructor; connect2 reads it back and falls back to "false" when
                    // initialize was never seen.
                    module.mqttVarsSSL.put(prefix + VariableName, params.get(4));
                    // Only arguments 1, 2, 3 and 5 go to the Paho client; argument 0 is the event
                    // name and argument 4 is the SSL flag.
                    output.append(prefix).append(VariableName).append(" =new Paho.MQTT.Client(").append(params.get(1)).append(",").append(params.get(2)) .append(",").append(params.get(3)) .append(",").append(params.get(5)).append(");") .append(br); 
                    // Handlers are named from the lowercased event name, so an event name of
                    // "Broker" calls broker_disconnected on BANano.Self.
                    output.append(prefix).append(VariableName).append(".onConnectionLost=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()) .append("_disconnected();};") .append(br);
                    output.append(prefix).append(VariableName).append(".onMessageArrived=function(message) {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()).append("_messagearrived(message.destinationName, message.payloadBytes);};").append(br);
                    // This options object has no prefix, and connect refers to it by the
                    // same unprefixed name, so the two must stay in step.
                    output.append("var ").append(VariableName).append("_conn={onSuccess:function() {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()).append("_connected(true);}, onFailure: function() {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()).append("_connected(false);}, useSSL: ") .append(params.get(4)).append("}");
                    return output.toString();
                }  
                case "connect":
                    NextToken();
                    output.append(prefix).append(VariableName).append(".connect(").append(VariableName).append("_conn)");               
                    return output.toString();
                case "connect2":
                    NextToken();
                    params = GetParams(1, isCondition);
                    // Connect2 replaces the options with the caller's object under the
                    // prefixed name and then adds the SSL flag and the connect handlers to
                    // it.
                    output.append(prefix).append(VariableName).append("_conn=").append(params.get(0)).append(";").append(br);
                    output.append(prefix).append(VariableName).append("_conn.useSSL=") .append(module.mqttVarsSSL.getOrDefault(prefix + VariableName, "false")).append(";").append(br);
                    output.append(prefix).append(VariableName).append("_conn.onSuccess=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()).append("_connected(true);};").append(br);
                    output.append(prefix).append(VariableName).append("_conn.onFailure=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(prefix + VariableName).toLowerCase()).append("_connected(false);};").append(br);
                    output.append(prefix).append(VariableName).append(".connect(").append(prefix).append(VariableName).append("_conn)");               
                    return output.toString();
                case "subscribe":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // The module-wide counter keeps each subscribe's options variable distinct, so
                    // the third subscribe on client c declares _c_opts3.
                    module.mqttTeller++;
                    output.append("var _").append(VariableName).append("_opts").append(module.mqttTeller).append("={qos: ").append(params.get(1)).append("};").append(br);
                    output.append(prefix).append(VariableName).append(".subscribe(").append(params.get(0)).append(",_").append(VariableName).append("_opts").append(module.mqttTeller).append(")");               
                    return output.toString();
                case "publish":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // A trailing ".getBytes()" is removed so the payload expression goes to send
                    // unchanged.
                    output.append(prefix).append(VariableName).append(".send(").append(params.get(0)).append(", ").append(params.get(1).replace(".getBytes()", "")).append(")");
                    return output.toString();
                case "publish2":
                    NextToken();
                    params = GetParams(4, isCondition);
                    output.append(prefix).append(VariableName).append(".send(").append(params.get(0)).append(", ").append(params.get(1).replace(".getBytes()", "")).append(", ").append(params.get(2)).append(", ").append(params.get(3)).append(")");
                    return output.toString();
                case "unsubscribe":
                    NextToken();
                    params = GetParams(1, isCondition);
                    output.append(prefix).append(VariableName).append(".unsubscribe(").append(params.get(0)).append(")");               
                    return output.toString();
                // The QoS constants become their literal levels 0, 1 and 2.
                case "qos_0_most_once":
                    NextToken();
                    output.append("0");
                    return output.toString();
                case "qos_1_least_once":
                    NextToken();
                    output.append("1");
                    return output.toString();
                case "qos_2_exactly_once":
                    NextToken();
                    output.append("2");
                    return output.toString();
                default:
                    // unknown member: reported below
                    break loop;
                }
            // an operator or keyword follows: the variable stands on its own
            return prefix + VariableName;
        }
            
        // The debug map is keyed by the line number as a string. The short, location-linked
        // message is used only when both the map entry and the prefix are non-empty; otherwise the
        // long diagnostic follows.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (!(DebugMapLine.equals("") || BANano.DebugPrefix.equals("")))
            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
        else {
            BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
            BA.Log("--> " + OriginalLine);
            BA.Log("--> Current next: " + next + " --> Current index: " + index);
            BA.Log("--> Current Translation: " + output.toString());
            BA.Log("--> Var : " + var.ToString());
            BA.Log("--> Method : " + method.ToString());
        }
        // Moving index to the end consumes the rest of the line, so the caller stops translating
        // it.
        index = Words.size(); return "";
    }

    /**
     * This translates member access on connect-options variables the same way, setting plain
     * fields of the JavaScript options object.
     */
    protected String ProcessMQTTConnectOptions(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String br = "\n";
		if (!BA.debugMode)
			br = ""; 
        StringBuilder output = new StringBuilder();
        String VariableName = var.getJSName();
        String next = PeekToken(index);
        List<String> params = new ArrayList<>();
        loop:
        while (true) {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMQTTConnectOptions() -> Process (index=" + index + "): " + next);
            switch (next) {
                case ".":
                    NextToken();
                    next = PeekToken(index);
                    continue;
                case "": break;
                case "(": case "[": break;
                case ")": case "]": break;
                case ",": case ":": case "as": break;
                case "and": case "or": case "then": case "else": break;
                case "=": case "<>": case "!=": case "is": break;
                case "<": case ">": case "<=": case ">=": break;
                case "true": case "false": break;
                case "+": case "-": case "*": case "/": break;
                case "isinitialized":
                    NextToken();
                    output.append("true");
                    return output.toString();
                case "username":
                    NextToken();
                    output.append(prefix).append(VariableName).append(".userName");
                    return output.toString();
                case "password":
                    NextToken();
                    output.append(prefix).append(VariableName).append(".password");
                    return output.toString();
                case "initialize": { // userName, password
                	NextToken();
                    params = GetParams(2, isCondition);
                    output.append(prefix).append(VariableName).append(".userName=").append(params.get(0)).append(";").append(br);
                    output.append(prefix).append(VariableName).append(".password=").append(params.get(1));
                    return output.toString();
                }
                case "setlastwill": { // destinationName, message, qos, retained
                	NextToken();
                    params = GetParams(4, isCondition);
                    // The will message object must exist before its destination, qos and retained
                    // fields are set below.
                    output.append(prefix).append(VariableName).append(".willMessage=new Paho.MQTT.Message(").append(params.get(1).replace(".getBytes()", "")).append(");").append(br);
                    output.append(prefix).append(VariableName).append(".willMessage.destinationName=").append(params.get(0)).append(";").append(br);
                    output.append(prefix).append(VariableName).append(".willMessage.qos=").append(params.get(2)).append(";").append(br);
                    output.append(prefix).append(VariableName).append(".willMessage.retained=").append(params.get(3));
                    return output.toString();
                }    
                case "cleansession":
                	NextToken();
                    params = GetParams(1, isCondition);
                    output.append(prefix).append(VariableName).append(".cleanSession=").append(params.get(0));
                    return output.toString();
                default:
                    // unknown member: reported below
                    break loop;
                }
            // an operator or keyword follows: the variable stands on its own
            return prefix + VariableName;
        }
            
        // The same fallback reporting as for the client is used here, and it ends the line in the
        // same way.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (!(DebugMapLine.equals("") || BANano.DebugPrefix.equals("")))
            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
        else {
            BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
            BA.Log("--> " + OriginalLine);
            BA.Log("--> Current next: " + next + " --> Current index: " + index);
            BA.Log("--> Current Translation: " + output.toString());
            BA.Log("--> Var : " + var.ToString());
            BA.Log("--> Method : " + method.ToString());
        }
        index = Words.size(); return "";
    }

    /**
     * Translates one BANanoSQL call on this line into alasql JavaScript and returns it. Open or
     * OpenWait must come earlier for the same key, because the Execute forms read dbVars and
     * dbVarsDB under prefix plus the variable's JS name.
     */
    protected String ProcessBANanoSQL(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        String CR = "";
        // Line breaks are emitted only in debug builds, so release output stays on one line.
        if (BA.debugMode) CR = "\n";
        StringBuilder sbSQLStatement = new StringBuilder();
        String strSQLToken = PeekToken(index); //get the first word
        List<String> lstParams = new ArrayList<>(); //used to get parameters
        boolean bMethodFound;
        mainloop:
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessSQL() -> Process (index=" + index + "): " + strSQLToken);
            }
            switch (strSQLToken) {
                // These words end the SQL expression. The switch falls through to the break after
                // it and the method returns just the variable name, so the object is used as a
                // plain value.
                case "": //end of line
                case "(": //function start
                case ")": //function end
                case "[": //index start
                case "]": //index end
                case ",": //next parameter
                case "=": //equal
                case ":": //colon
                case "is": //is
                case "<": //smaller
                case "<=": //smaller or equal
                case "<>": //smaller or greater
                case "!=": //not equal
                case ">": //greater
                case ">=": //greater or equal
                case "true": //boolean
                case "false": //boolean
                case "then":
                case "else":
                case "as":
                case "and":
                case "or":
                case "+": //plus
                case "-": //minus
                case "*": //multiply
                case "/": //divide
                    break;

                // A period only joins the variable to its member, so it is consumed and the word
                // after it is examined instead.
                case ".": //skip the period
                    NextToken(); //remove the period
                    strSQLToken = PeekToken(index);
                    continue;

                case "open":
                    // The method word is consumed before GetParams, so parameter parsing starts
                    // after it.
                    NextToken();
                    lstParams = GetParams(2, isCondition);

                    // The event name is stored without quotes and later builds callbacks such as
                    // <event>_sqlopened and <event>_sqlexecuteerror. The database argument is kept
                    // as written.
                    module.dbVars.put(prefix + var.getJSName(), lstParams.get(0).replace("\"", ""));
                    module.dbVarsDB.put(prefix + var.getJSName(), lstParams.get(1));
                    // The JS variable name joins the variable's JS name with the database argument
                    // stripped of its outer quotes. With name _sql and argument "db1" this gives
                    // _sqldb1="db1";
                    sbSQLStatement.append(prefix + var.getJSName() + RemoveOuterQuotes(lstParams.get(1)) + "=" + lstParams.get(1) + ";" + CR);
                    sbSQLStatement.append("alasql.promise(\"CREATE INDEXEDDB DATABASE IF NOT EXISTS \" + " + lstParams.get(1) + " + \";\").then(function(res){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(prefix + var.getJSName()).toLowerCase() + "_sqlopened();" + CR);
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(prefix + var.getJSName()).toLowerCase() + "_sqlexecuteerror(\"CREATEDB\", reason);" + CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();
                case "openwait":
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        // Without a debug map entry for this line or a debug prefix, the message
                        // falls back to the module, method and line number.
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method OpenWait will not work in old browsers!");
                        }
                        else {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method OpenWait will not work in old browsers!", -29696);
                        }
                    }
                    NextToken();
                    lstParams = GetParams(2, isCondition);

                    module.dbVars.put(prefix + var.getJSName(), lstParams.get(0).replace("\"", ""));
                    module.dbVarsDB.put(prefix + var.getJSName(), lstParams.get(1));
                    sbSQLStatement.append(prefix + var.getJSName() + RemoveOuterQuotes(lstParams.get(1)) + "=" + lstParams.get(1) + ";" + CR);
                    sbSQLStatement.append("await BananoSQLOpen(" + lstParams.get(1) + ")");
                    // An await is emitted here, so the enclosing JS function has to be declared
                    // async.
                    method.NeedsAsync = true;
                    return sbSQLStatement.toString();

                case "dropdatabasewait":
                    NextToken();
                    lstParams = GetParams(1, isCondition);
                    sbSQLStatement.append("await BananoSQLDrop(" + lstParams.get(0) + ")");
                    return sbSQLStatement.toString();

                case "executewait":
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ExecuteWait will not work in old browsers!");
                        }
                        else {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ExecuteWait will not work in old browsers!", -29696);
                        }
                    }
                    NextToken();
                    lstParams = GetParams(2, isCondition);

                    // The third argument is the database variable assigned by OpenWait, so the
                    // same key must have gone through OpenWait or Open first.
                    sbSQLStatement.append("await BananoSQLRunExecute(" + lstParams.get(0) + ", " + lstParams.get(1) + "," + prefix + var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(prefix+var.getJSName())) + ")");
                    method.NeedsAsync = true;
                    return sbSQLStatement.toString();

                case "executecallback":
                    NextToken();
                    lstParams = GetParams(4, isCondition);

                    sbSQLStatement.append("alasql(\"ATTACH INDEXEDDB DATABASE \" + " + prefix+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(prefix+var.getJSName())) + " + \"; USE \" + " + prefix+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(prefix+var.getJSName())) + " + \";\", function() {" + CR);
                    // An argument list written as "" or null is left out, and alasql.promise then
                    // gets only the query.
                    if (lstParams.get(1).equals("\"\"") || lstParams.get(1).equalsIgnoreCase("null")) {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ").then(function(res){" + CR);
                    }
                    else {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ", " + lstParams.get(1) + ").then(function(res){" + CR);
                    }
                    String strModule = lstParams.get(2);
                    // A quoted module name is compared in lower case. A name ending in _ plus this
                    // module's name means the current module, and the callback target becomes
                    // BANano.Self.
                    if (strModule.startsWith("\"")) {
                        strModule = RemoveOuterQuotes(strModule).toLowerCase();
                    }
                    if (strModule.endsWith("_" + module.ModuleName.toLowerCase())) {
                        bMethodFound = FindMethod(method,false, module.ModuleName.toLowerCase(), lstParams.get(3)) != null;
                        if (bMethodFound == false) {
                            MarkAllMethods(method, lstParams.get(3), false);
                        }
                        strModule = BANano.Self;
                    }
                    else {
                        bMethodFound = FindMethod(method,false, strModule, lstParams.get(3)) != null;
                        if (bMethodFound == false) {
                            MarkAllMethods(method, lstParams.get(3), false);
                        }
                    }
                    // The emitted code looks up the callback by lower-cased name at run time and
                    // calls it only if it is a function. It passes (true, res, "") on success and
                    // (false, null, reason) on failure.
                    sbSQLStatement.append("if (typeof " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()]===\"function\") {return " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()](true, res, \"\")};");
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append("if (typeof " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()]===\"function\") {return " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()](false, null, reason)};");
                    sbSQLStatement.append("});" +  CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();

                case "execute":
                    NextToken();
                    lstParams = GetParams(3, isCondition);

                    sbSQLStatement.append("alasql(\"ATTACH INDEXEDDB DATABASE \" + " + prefix+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(prefix+var.getJSName())) + " + \"; USE \" + " + prefix+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(prefix+var.getJSName())) + " + \";\", function() {" + CR);
                    if (lstParams.get(1).equals("\"\"") || lstParams.get(1).equalsIgnoreCase("null")) {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ").then(function(res){" + CR);
                    }
                    else {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ", " + lstParams.get(1) + ").then(function(res){" + CR);
                    }
                    // Results go to <event>_sqlexecuteresult, errors to <event>_sqlexecuteerror.
                    // Both receive the third argument as a tag.
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(prefix + var.getJSName()).toLowerCase() + "_sqlexecuteresult(" + lstParams.get(2) + ",res);" + CR);
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(prefix + var.getJSName()).toLowerCase() + "_sqlexecuteerror(" + lstParams.get(2) + ", reason);" + CR);
                    sbSQLStatement.append("});" +  CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();

                case "lastinserted":
                    NextToken();
                    lstParams = GetParams(2, isCondition);
                    return "alasql.autoval(" + lstParams.get(0) + ", " + lstParams.get(1) + ")";

                case "nextinserted":
                    NextToken();
                    lstParams = GetParams(2, isCondition);
                    // The only difference from LastInserted is the trailing true passed to
                    // alasql.autoval.
                    return "alasql.autoval(" + lstParams.get(0) + ", " + lstParams.get(1) + ",true)";


                default:
                {
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                        BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + strSQLToken + " is not supported in BANano!");
                        BA.Log("--> " +  OriginalLine);
                        BA.Log("--> " + "Current next: " + strSQLToken + " --> Current index: " + index);
                        BA.Log("--> " + "Current Translation: " + sbSQLStatement.toString());
                        BA.Log("--> " + "Var : " + var.ToString());
                        BA.Log("--> " + "Method : " + method.ToString());
                    }
                    else {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + strSQLToken + ".", Common.Colors.Red);
                    }
                    // Setting index to the word count makes the caller stop reading this line. The
                    // empty return means nothing is emitted for the unsupported call.
                    index = Words.size(); //end this loop now
                    return "";
                }
            }
            //we only arrive here for the final words nothing else
            break;
        }
        return prefix+var.getJSName();
    }

	/**
	 * Translates the member accessed on an event variable into JavaScript. On entry, index points
	 * at the token after the variable. Cases match lowercase tokens only. Operators, keywords and
	 * separators return the bare variable name without consuming, and leave that token for the
	 * caller.
	 */
	protected String ProcessBANanoEvent(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		
		String next = PeekToken(index);
	
		List<String> params = new ArrayList<>();

		while (true) {
			if (ShowDebug) {
				BA.Log(String.format("[%s:%d] ProcessBANanoEvent() -> Process (index=%d): %s", module.ModuleName, LineNumber, index, next));
			}
			switch (next) {
				case "false": 
					return prefix + var.getJSName();
				case "true": 
					return prefix + var.getJSName();
				case "then": //IF 
					return prefix + var.getJSName();
				case "else": //IF
					return prefix + var.getJSName();
				case "returnvalue": //bool
					NextToken();
					return prefix + var.getJSName() + ".returnValue";
				case "stoppropagation": //prevents from propagating the event
					NextToken();
					// In a condition the method is emitted as a reference without a call.
					// Elsewhere it is invoked.
					if (isCondition) {
						return prefix + var.getJSName() + ".stopPropagation";
					} else {
						return prefix + var.getJSName() + ".stopPropagation()";
					}
				case "offsetx":
					NextToken();
					return prefix + var.getJSName() + ".offsetX";
				case "offsety":
					NextToken();
					return prefix + var.getJSName() + ".offsetY";		
				case "clientx":
					NextToken();
					return prefix + var.getJSName() + ".clientX";
				case "clienty":
					NextToken();
					return prefix + var.getJSName() + ".clientY";
				case "shiftkey": //shift
					NextToken();
					return prefix + var.getJSName() + ".shiftKey";
				case "screenx":
					NextToken();
					return prefix + var.getJSName() + ".screenX";
				case "screeny":
					NextToken();
					return prefix + var.getJSName() + ".screenY";
				case "altkey": //alt
					NextToken();
					return prefix + var.getJSName() + ".altKey";
				case "pagex":
					NextToken();
					return prefix + var.getJSName() + ".pageX";
				case "pagey":
					NextToken();
					return prefix + var.getJSName() + ".pageY";
				case "ctrlkey": //ctrl
					NextToken();
					return prefix + var.getJSName() + ".ctrlKey";
				case "metakey": //meta
					NextToken();
					return prefix + var.getJSName() + ".metaKey";
				case "deltax":
					NextToken();
					return prefix + var.getJSName() + ".deltaX";
				case "deltay":
					NextToken();
					return prefix + var.getJSName() + ".deltaY";
				case "deltaz":
					NextToken();
					return prefix + var.getJSName() + ".deltaZ";
				case "deltamode":
					NextToken();
					return prefix + var.getJSName() + ".deltaMode";
				case "timestamp":
					NextToken();
					return prefix + var.getJSName() + ".timeStamp";
				case "reason": 
					NextToken();
					return prefix + var.getJSName() + ".reason";
				case "detail": 
					NextToken();
					// An argument turns this into an index lookup. For a variable named _e,
					// detail(0) becomes _e.detail[0]. Without one it is plain _e.detail.
					if (PeekToken(index).equals("(")) {
						// GetParams must yield at least one entry, because only the first one is
						// used.
						params = GetParams(1, isCondition);
						return prefix + var.getJSName() + ".detail[" + params.get(0) + "]";
					} else {
						return prefix + var.getJSName() + ".detail";
					}
				case "key": 
					NextToken();
					return prefix + var.getJSName() + ".key";
				case "char": 
					NextToken();
					return prefix + var.getJSName() + ".char";
				case "keycode": 
					NextToken();
					return prefix + var.getJSName() + ".keyCode";
				// This reads the id of the element the event was dispatched to, not a property of
				// the event itself.
				case "id": 
					NextToken();
					return prefix + var.getJSName() + ".target.id";
				case "tag": 
					NextToken();
					return prefix + var.getJSName() + ".tag";
				case "type": 
					NextToken();
					return prefix + var.getJSName() + ".type";						
				case "data": 
					NextToken();
					return prefix + var.getJSName() + ".data";						
				case "target": //the element the event was dispatched to
					NextToken();
					return prefix + var.getJSName() + ".target";
				case "currenttarget":
					NextToken();
					return prefix + var.getJSName() + ".currentTarget";
				case "preventdefault":
					NextToken();
					if (isCondition) {
						return prefix + var.getJSName() + ".preventDefault";
					} else {
						return prefix + var.getJSName() + ".preventDefault()";
					}
				case "otherfield":
					NextToken();
					//get parameters
					params = GetParams(1, isCondition);
					StringBuilder sb = new StringBuilder();					
					sb.append(prefix + var.getJSName() + "[" + params.get(0) + "]");
					//if next is dot, add it back.
					if (PeekToken(index).equals(".")) {
						NextToken();
						String nextToken = PeekToken(index);
						//these are appended without a leading dot
						if (!nextToken.equals("getfunction") && !nextToken.equals("getfield") && !nextToken.equals("setfield") && !nextToken.equals("runmethod") && !nextToken.equals("result") && !nextToken.equals("initialize3") && !nextToken.equals("execute") && !nextToken.equals("as")) {
							sb.append(".");
						}
						sb.append(ProcessBANanoObject(method, var, isCondition, prefix));
					}
					return sb.toString();	
				case "relatedtarget":
					NextToken();
					return prefix + var.getJSName() + ".relatedTarget";
				case "charcode": //key events
					NextToken();
					return prefix + var.getJSName() + ".charCode";
				case "buttons": //mouse events
					NextToken();
					return prefix + var.getJSName() + ".buttons";
				case "button": //mouse events
					NextToken();
					return prefix + var.getJSName() + ".button";
				case "value":
					NextToken();
					return prefix + var.getJSName() + ".value";
				case "and":
					return prefix + var.getJSName();
				case "or":
					return prefix + var.getJSName();
				case "<": 
					return prefix + var.getJSName();
				case ">": 
					return prefix + var.getJSName();
				case "=":
					return prefix + var.getJSName();
				case "!=":
					return prefix + var.getJSName();
				case "<>":
					return prefix + var.getJSName();
				case ">=":
					return prefix + var.getJSName();
				case "<=":
					return prefix + var.getJSName();
				case "(":
					return prefix + var.getJSName();
				case ")":
					return prefix + var.getJSName();
				case "[":
					return prefix + var.getJSName();
				case "]":
					return prefix + var.getJSName();
				// This is the only case that loops. It consumes the dot and re-examines the
				// following token, so "e.Target" and "Target" both resolve the same way.
				case ".":
					//skip the dot and continue with the next token
					NextToken();
					next = PeekToken(index);	
					break;
				case ":":
					return prefix + var.getJSName();	
				case "as": 
					return prefix + var.getJSName();
				case "is": 
					return prefix + var.getJSName();
				case "*": 
					return prefix + var.getJSName();
				case "+": 
					return prefix + var.getJSName();
				case "-": 
					return prefix + var.getJSName();
				case "/": 
					return prefix + var.getJSName();
				case ",": 
					return prefix + var.getJSName();
				case "": 
					return prefix + var.getJSName();
				default :
					// DebugMap is keyed by the line number as a string. The error goes to the
					// browser console only when both a mapped line and a DebugPrefix exist;
					// otherwise it is logged in the IDE.
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "",  ""); 
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("") ) {
						//debug in browser console
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					} else {
						//debug in IDE console
						BA.LogError("[ERROR 10]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + this.OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					// Moving the cursor to the end of Words stops any further processing of this
					// line after an unsupported member, so the caller gets "" rather than a
					// partial expression.
					index = Words.size();
					return "";
			}
		}
	}
	/**
	 * Same contract as ProcessBANanoEvent, for an attribute variable. Setvalue and getvalue both
	 * map to the JavaScript value property.
	 */
	protected String ProcessBANanoAttribute(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		
		String next = PeekToken(index);
	
		List<String> params = new ArrayList<>();

		while (true) {
			if (ShowDebug) {
				BA.Log(String.format("[%s:%d] ProcessBANanoAttribute() -> Process (index=%d): %s", module.ModuleName, LineNumber, index, next));
			}
			switch (next) {
		
				case "isid": 
					NextToken();
					return prefix + var.getJSName() + ".isId";
				case "name":
					NextToken();
					return prefix + var.getJSName() + ".name";	
				case "true": 
					return prefix + var.getJSName();
				case "false": 
					return prefix + var.getJSName();
				case "setvalue":
					NextToken();
					// Only the first parameter is used, and the result is an assignment
					// expression: _a.value=<param>.
					params = GetParams(1, isCondition);
					return  prefix + var.getJSName() + ".value=" + params.get(0);
				case "getvalue":
					NextToken();
					return  prefix + var.getJSName() + ".value";
				case "and":
					return prefix + var.getJSName();
				case "or":
					return prefix + var.getJSName();
				case "then": //IF 
					return prefix + var.getJSName();
				case "else": //IF
					return prefix + var.getJSName();
				case "<": 
					return prefix + var.getJSName();
				case ">": 
					return prefix + var.getJSName();
				case "=":
					return prefix + var.getJSName();
				case "!=":
					return prefix + var.getJSName();
				case "<>":
					return prefix + var.getJSName();
				case ">=":
					return prefix + var.getJSName();
				case "<=":
					return prefix + var.getJSName();
				case "(":
					return prefix + var.getJSName();
				case ")":
					return prefix + var.getJSName();
				case "[":
					return prefix + var.getJSName();
				case "]":
					return prefix + var.getJSName();
				case ".":
					//skip the dot and continue with the next token
					NextToken();
					next = PeekToken(index);	
					break;
				case ":":
					return prefix + var.getJSName();
				case "as": 
					return prefix + var.getJSName();
				case "is": 
					return prefix + var.getJSName();
				case "*": 
					return prefix + var.getJSName();
				case "+": 
					return prefix + var.getJSName();
				case "-": 
					return prefix + var.getJSName();
				case "/": 
					return prefix + var.getJSName();
				case "": 
					return prefix + var.getJSName();
				case ",": 
					return prefix + var.getJSName();
				default :
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "",  ""); 
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("") ) {
						//debug in browser console
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					} else {
						//debug in IDE console
						BA.LogError("[ERROR 10]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + this.OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					index = Words.size();
					return "";
			}
		}
	}

	/**
	 * Translates the chain of BANanoElement members that starts at the current token into
	 * JavaScript, moving index past each member it reads. prefix is put before the variable's JS
	 * name. An unknown member is logged and gives "".
	 */
	protected String ProcessBANanoElement(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        StringBuilder output = new StringBuilder();		
        String NewLine = "\n";
        // Outside debug mode, generated code has no line breaks.
        if (BA.debugMode == false) {
        	NewLine = "";
        }
		String Word = PeekToken(index);
		// The loop reads one member per pass. Cases that end with break let the chain continue
		// with the next peeked token. Cases that return end the element expression. Only an
		// unknown word leaves the loop, and that leads to the error report below.
		mainloop:
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoElement() -> Process (index=" + index + "): " + Word);
			String next = Word;
			switch(next) {
				case "initialize":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                // Returns at once and ignores any chain built so far, so the result is always
	                // an assignment to the variable.
	                return prefix + var.getJSName() + "=u(" + Parameters.get(0) + ")";
				}
				case ".":
				{
					next = NextToken();
					next = PeekToken(index);
					if (!next.equals("as")) {
						if (output.toString().equals("") && var != null)
							output.append(prefix + var.getJSName());
						// The load-layout cases build their own call around the chain, so no
						// member dot is added before them.
						if (!next.equals("loadlayout") && !next.equals("loadlayoutarray") && !next.equals("loadlayoutappend"))
							output.append(".");
					}
					else {
						// The cast form is consumed as four tokens: As, "(", the type name and
						// ")".
						next = NextToken(); //Skip AS
						next = NextToken(); //Skip (
						final String TypeToCast = NextToken();// variabletype
						next = NextToken(); //Skip )
						BANanoVariable castVar = new BANanoVariable();
						
						// var is used without a null check in these branches, so a cast needs a
						// variable.
						switch (TypeToCast.toLowerCase()) {
							case "jqueryelement" :
							{
								output.append("$(" + prefix + var.getJSName() + ".nodes[0])");
								break;
							}
							case "bananoobject" :
							{
								output.append(prefix + var.getJSName() + ".nodes[0]");
								break;
							}
							default :
							{
								//no casting needed, as we handle variables
								if (output.toString().equals("") && var != null)
									output.append(prefix + var.getJSName());
								
							}
						}
						
						// A temporary variable of the cast type translates the rest of the chain
						// with that type's rules.
						castVar.setB4JType(module,TypeToCast.toLowerCase(),false, method); //shadow variable
						output.append(ProcessVariable(method, castVar, isCondition, "","METHODVAR"));
					}
					break;
				}
				case "handleevents":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(3,isCondition);
					//create this method if not found, or mark for inclusion
					String ClassName = Parameters.get(1);
					if (ClassName.startsWith("\""))
						ClassName = RemoveOuterQuotes(ClassName).toLowerCase();
					// A class name ending in "_" + this module's name means this module. The
					// handler is then looked up here and called on BANano.Self.
					if (ClassName.endsWith("_" + module.ModuleName.toLowerCase())) {
						// If no such method is found, MarkAllMethods is called with the event
						// method name.
						if (FindMethod(method, false, module.ModuleName.toLowerCase(),Parameters.get(2)) == null) {
							this.MarkAllMethods(method, Parameters.get(2),false); //include everything
						}
						ClassName = BANano.Self;
					}
					else {
						if (FindMethod(method, false, ClassName,Parameters.get(2)) == null) {
							this.MarkAllMethods(method, Parameters.get(2),false); //include everything
						}
					}
					// The generated handler calls the method only if it exists as a function, with
					// its name lowercased at run time. A missing handler therefore does nothing.
					output.append("handle(" + Parameters.get(0) + ", function(event) {if (typeof " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()]===\"function\") {return " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()](event," + BANano.Self + ")}})") ;
					break;
                }
				case "siblings":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                // A literal empty string means no selector, so the call is made with no
	                // arguments. The result is wrapped with toU() and the chain ends.
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("siblings().toU()");
	                else
	                	output.append("siblings(" + Parameters.get(0) + ").toU()");
	                return output.toString();
				}
				case "parent":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("parent().toU()");
	                else
	                	output.append("parent(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "children":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("children().toU()");
	                else
	                	output.append("children(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "closest":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("closest().toU()");
	                else
	                	output.append("closest(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "clientleft":
				{
					next = NextToken();
					// These DOM properties are read from the first raw node, and the chain ends
					// after them.
					output.append("nodes[0].");
					output.append("clientLeft");
					return output.toString();
				}
				case "clienttop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientTop");
					return output.toString();
				}
				case "clientwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientWidth");
					return output.toString();
				}
				case "clientheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientHeight");
					return output.toString();
				}
				case "scrollwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollWidth");
					return output.toString();
				}
				case "scrollheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollHeight");
					return output.toString();
				}
				case "setscrolltop":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].");
					output.append("scrollTop=" + Parameters.get(0));
					return output.toString();
				}
				case "setscrollleft":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].");
					output.append("scrollLeft=" + Parameters.get(0));
					return output.toString();
				}
				case "getscrolltop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollTop");
					return output.toString();
				}
				case "getscrollleft":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollLeft");
					return output.toString();
				}
				case "scroll":
                {
                  next=NextToken();
                  output.append("scroll()");
                  return output.toString();
                }
				case "length":
                {
                  next=NextToken();
                  output.append("length");
                  return output.toString();
                }
				case "offsetheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetHeight");
					return output.toString();
				}
				case "offsetleft":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetLeft");
					return output.toString();
				}
				case "offsettop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetTop");
					return output.toString();
				}
				case "offsetwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetWidth");
					return output.toString();
				}
				case "hasattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("hasAttr(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "getdata":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("data(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setdata":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                output.append("data(" + Parameters.get(0) + "," + Parameters.get(1) + ")");
                  // Setters break instead of returning, so further members can be chained after
                  // them.
                  break;
                }
				case "getattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("attr(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                output.append("attr(" + Parameters.get(0) + "," + Parameters.get(1) + ")");
                  break;
                }
				case "on":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(3,isCondition);
					//create this method if not found, or mark for inclusion
					String ClassName = Parameters.get(1);
					if (ClassName.startsWith("\""))
						ClassName = RemoveOuterQuotes(ClassName).toLowerCase();
					if (ClassName.endsWith("_" + module.ModuleName.toLowerCase())) {
						if (FindMethod(method, false, module.ModuleName.toLowerCase(),Parameters.get(2)) == null) {
							this.MarkAllMethods(method, Parameters.get(2),false); //include everything
						}
						ClassName = BANano.Self;
					}
					else {
						if (FindMethod(method, false, ClassName,Parameters.get(2)) == null) {
							this.MarkAllMethods(method, Parameters.get(2),false); //include everything
						}
					}
					output.append("on(" + Parameters.get(0) + ", function(event) {if (typeof " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()]===\"function\") {return " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()](event," + BANano.Self + ")}})") ;
					break;
                }
				case "trigger":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                // An empty string or null second argument gives a one-argument trigger. An
	                // argument starting with "[" has its outer brackets removed by RemoveOuters.
	                if (!Parameters.get(1).equals("\"\"") && !Parameters.get(1).equalsIgnoreCase("null")) {
	                	if (Parameters.get(1).startsWith("["))
	                		output.append("trigger(" + Parameters.get(0) + ", " + RemoveOuters(Parameters.get(1)) + ")");
	                	else output.append("trigger(" + Parameters.get(0) + ", " + Parameters.get(1) + ")");
	                }
	                else output.append("trigger(" + Parameters.get(0) + ")");
	                break;
				}
				case "toobject":
				{
					next = NextToken();
					output.append("nodes[0]");
					next = PeekToken(index);
					//skip empty brackets
					if (next.equals("(") && PeekToken(index + 1).equals(")")) {
						next = NextToken();
						next = NextToken();
						next = PeekToken(index);
					}
					if (next.equals(".")) {
						next=NextToken();
						next=PeekToken(index);
						// These words are passed to ProcessBANanoObject without a leading dot.
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, isCondition, prefix));
					}
					return output.toString();
				}
				case "addeventlisteneropenasync":
				{
					// The warning is shown only when the option is on, ForBuild is not 2 and
					// old-browser warnings are not ignored.
					if (BANano.mShowWarningsUnsupportedForOldBrowsers) {
						if (ForBuild != 2) {
							if (BANano.IgnoreWarningsOldBrowsers == false) {
								// DebugMap maps this line number, as text, to a source position.
								// With no mapping or no DebugPrefix, the plain message with
								// module, method and line is logged instead.
								DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
								if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
									BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName)  + "," + methodName + ": " + LineNumber+ "] The method AddEventlistenerOpenAsync will not work in old browsers!");
								else Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"The method AddEventlistenerOpenAsync will not work in old browsers!",-29696);
							}
						}
					}
					next = NextToken();
					List<String> Parameters = GetParams(2,isCondition);
					output.append("nodes[0].");
					// This opens a function body that a later CloseEventListener closes with "};".
					output.append(RemoveOuterQuotes(Parameters.get(0)) + "=async function(" + RemoveOuterSquareBrackets(Parameters.get(1)) + ") {");
					// The flag is set whenever a block is opened or closed here.
					LastProcessedControlWord =  true;
					return output.toString();
				}
				case "runmethod":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
					output.append("nodes[0]");
					// An empty or null argument list gives a call with no arguments. Otherwise the
					// outer square brackets are removed, so ["a",1] becomes nodes[0][name]("a",1).
					if (!(Parameters.get(1)).equals("\"\"") && !(Parameters.get(1)).equalsIgnoreCase("null"))
						output.append("[" + Parameters.get(0) + "](" + RemoveOuterSquareBrackets(Parameters.get(1)) + ")" );
					else output.append("[" + Parameters.get(0) + "]()");
					if (PeekToken(index).equals(".")) {							
						next=NextToken();
						//cast
						next=PeekToken(index);
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, isCondition, prefix));
					}
					// break rather than return, so members after the call keep being read in this
					// loop.
					break;
				}
				case "gethtml":
				{
					next = NextToken();
					output.append("html()");
					return output.toString();
				}
				case "sethtml":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("html(" + Parameters.get(0) + ")");
					break;
				}
				case "replace":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("replace(" + Parameters.get(0) + ")");
					break;
                }
				case "wrap":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("wrap(" + Parameters.get(0) + ")");
	                break;
                }
				case "render":
				{
					// Each render form sets the Mustache need both globally and for this module.
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(3,isCondition);
	                // An empty data argument renders with {}. Otherwise the literal is passed to
	                // JSON.parse after each backslash-n pair is removed and each &quote; becomes
	                // \".
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("html(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("html(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderafter":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("after(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("after(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderbefore":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("before(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("before(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderappend":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("append(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("append(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderprepend":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("prepend(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("prepend(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderreplace":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("replace(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("replace(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "get":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					// Get returns the first match and, unlike Find, lets the chain go on.
					output.append("find(" + Parameters.get(0) + ").bananofirst()");
					break;
				}
				case "find":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("find().toU()");
	                else output.append("find(" + Parameters.get(0) + ").toU()");
 	    	    	return output.toString();	                		                
				}
				case "filter":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("filter().toU()");
	                else output.append("filter(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "not":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("not().toU()");
	                else output.append("not(" + Parameters.get(0) + ").toU()");
	                return output.toString();
		
                }
				case "last":
				{
					next = NextToken();
					output.append("bananolast()");
					return output.toString();
		
				}
				case "first":
				{
					next = NextToken();
					output.append("bananofirst()");
					return output.toString();
				}
				case "empty":
				{
					next = NextToken();
					output.append("empty()");
					break;
				}
				case "remove":
				{
					next = NextToken();
					output.append("remove()");
					break;
				}
				case "before":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("before(" + Parameters.get(0) + ")");
					break;
				}
				case "after":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("after(" + Parameters.get(0) + ")");
					break;
				}
				case "append":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("append(" + Parameters.get(0) + ")");
					break;
				}
				case "prepend":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("prepend(" + Parameters.get(0) + ")");
					break;
				}
				case "addclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("addClass(" + Parameters.get(0) + ")");
					break;
				}
				case "hasclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("hasClass(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "removeattr":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].removeAttribute(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "removeclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("removeClass(" + Parameters.get(0) + ")");
					break;
				}
				case "toggleclass":
		    	{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("toggleClass(" + Parameters.get(0) + ")");
					break;
		    	}
				case "addeventlisteneropen":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
					output.append("nodes[0].");
					output.append(RemoveOuterQuotes(Parameters.get(0)) + "=function(" + RemoveOuterSquareBrackets(Parameters.get(1)) + ") {");
					LastProcessedControlWord =  true;
					return output.toString();
				}
				case "getnameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].attributes.");
					output.append("getNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
					
				}
				case "removenameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].attributes.");
					output.append("removeNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "setnameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0].attributes.");
					output.append("setNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
				}
				// Both .id and .name read the id attribute.
				case "id":
				case "name":
	            {
					//change next .id or .name to .attr('id')
					next = NextToken();					
					output.append("attr('id')");
					return output.toString();
	            }
				case "setfield":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
					output.append("nodes[0]");
					output.append("[" + Parameters.get(0) + "]=" + Parameters.get(1));
					return output.toString();
                }	
				case "getfield":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("nodes[0]");
					output.append("[" + Parameters.get(0) + "]");
					//continue on a following member
					if (PeekToken(index).equals(".")) {							
						next=NextToken();
						//cast
						next=PeekToken(index);
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, isCondition, prefix));
					}
                  return output.toString();
								
                }
				case "attributes":
		        {
					next = NextToken();
					// The parameter list is consumed and thrown away; only the attributes
					// collection is emitted.
					GetParams(1,isCondition);					
					output.append("nodes[0].attributes");
					return output.toString();
		        }
				case "setstyle":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("css(JSON.parse(" + Parameters.get(0).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + "))");
                  return output.toString();
                }
				case "getstyle":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("css(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setvalue":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
					output.append("value(" + Parameters.get(0) + ")");
					return output.toString();
                }
				case "getvalue":
                {
					next = NextToken();
                	output.append("value()");
                	return output.toString();
                }
				case "getchecked":
                {
										
					next = NextToken();
					output.append("nodes[0].checked");
					return output.toString();
                }
				case "setchecked":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
                	output.append("nodes[0].checked=" + Parameters.get(0));
                	return output.toString();
                }
				case "settext":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("text(" + Parameters.get(0) + ")");
	                return output.toString(); 
                }
				case "gettext":
                {
					next = NextToken();
	                output.append("text()");
	                return output.toString();
                }
				case "eachstart":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(2,isCondition);
	                // This opens a callback body: the first argument is assigned the wrapped node
	                // and the second the index. EachEnd closes it with "})".
	                output.append("each(function(node, i){" + Parameters.get(0) + "=u(node);" + Parameters.get(1) + "=i;");
                  return output.toString();
                }
				case "eachend":
                {
					next = NextToken();
                	// Returns only the closing text and drops any chain built before it.
                	return "})";
                }
				case "off":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,isCondition);
	                output.append("off(" + Parameters.get(0) + ")");
                  break;
                }
				case "addeventlistener":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(3,isCondition);
					output.append("nodes[0].");
					output.append("addEventListener(" + Parameters.get(0) +  ", " + Parameters.get(1) +  ", " + Parameters.get(2) + ")");
					return output.toString();

                }
				case "removeeventlistener":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(3,isCondition);
					output.append("nodes[0].");
					output.append("removeEventListener(" + Parameters.get(0) +  ", " + Parameters.get(1) +  ", " + Parameters.get(2) + ")");
					return output.toString();

                }
				case "closeeventlistener":
                {
					next = NextToken();
					LastProcessedControlWord =  true;
					return "};";

                }
				//operators and keywords end the element expression
				case "":
				case "(":
				case ")":
				case "*":
				case "+":
				case ",":
				case "-":
				case "/":
				case ":":
				case "<":
				case "=":
				case ">":
				case "[":
				case "]":
				case "!=":
				case "<=":
				case "<>":
				case ">=":
				case "as":
				case "is":
				case "or":
				case "and":
				case "else":
				case "then":
				case "true":
				case "false":
					// The terminator is not consumed, so the caller sees it next.
					return output.toString();
				case "loadlayoutarray":
	            {
	            	int j;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(2,isCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					// The layout is looked up at build time through BANano.GetLayout, so only a
					// quoted string literal can be resolved. Any other expression is reported and
					// the line is abandoned.
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber+ "] LoadLayoutArray can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutArray can not work with a variable for the layout name!",Common.Colors.Red);
				      
						// Every failure path sets index to Words.size() and returns "", so the
						// rest of the line is dropped rather than half translated.
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	// Retry with the text after the last underscore, e.g. "main_layout1"
				    	// becomes "layout1". A name without "_" fails straight away.
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName)  + "," + methodName + ": " + LineNumber + "] LoadLayoutArray: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutArray: No layout found named: " + layout + "!",Common.Colors.Red);
				      
						index = Words.size();
						return "";
					}
					//found the layout, mark it as used by this module
					int i = 0;
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    // For a BANano server build the loader is attached to BANano.Self; otherwise
				    // it is attached to this.
				    if (BANano.IsForBANanoServer)
				    	output.append(NewLine + BANano.Self + "." + layout + "=function(Par,Empty) {" + NewLine );
				    else output.append("this." + layout + "=function(Par,Empty) {" + NewLine );
					//empty the parent if asked
				    output.append("if (Empty) {u(Par).empty();" + BANano.Self + "._" + layout + "={};};" + NewLine);
				    // The per-layout store on BANano.Self is created on first use, and also reset
				    // when Empty is passed, so entries from earlier calls are kept otherwise.
				    output.append("if (" + BANano.Self + "._" + layout + "==undefined) {" + BANano.Self + "._" + layout + "={};};" + NewLine);
				    // Debug output uses the readable names _tmp<layout> and _BANUnique; other
				    // builds use _T and _BU. The same choice must be made wherever these names are
				    // read below.
				    if (BA.debugMode) {
				    	output.append("var _tmp" + layout + "={};" + NewLine);
				    	// The counter goes up once per call and is appended to every view id, so
				    	// loading the same layout several times gives distinct ids. The function
				    	// returns that counter value.
				    	output.append("_BANUnique++;" + NewLine);
				    }
				    else {
				    	output.append("var _T={};" + NewLine);
				    	output.append("_BU++;" + NewLine);
				    }
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							// d.Parent is changed in place on the design entry. The "u('#" prefix
							// check means a parent that was already rewritten is not wrapped a
							// second time.
							if (!d.Parent.startsWith("u('#"))
								if (BA.debugMode)
									d.Parent = "u('#" + d.Parent.toLowerCase() + "_' + _BANUnique)";
								else d.Parent = "u('#" + d.Parent.toLowerCase() + "_' + _BU)";
						}
						if (i > 0)
							output.append(";" + NewLine);
						// lastIndexOf returns -1 when there is no dot, so the whole CallClass is
						// used. For example, "a.b.mycomp" gives "mycomp" and "mycomp" stays
						// "mycomp".
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	// A variable of that name in scope supplies its B4J name. Otherwise the
				    	// name is built as "banano_" + the lowercased b4jName + "_" + the class
				    	// part.
				    	BANanoVariable foundVar = FindAsVariable(method,VariableToCheck);
						String VarName = "";
				    	if (foundVar != null) {
				    		VarName = foundVar.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	// Every view name from the layout is recorded in ExtraGlobalVars for this
				    	// module.
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
    			    	StringBuilder customPropsText = new StringBuilder();
    			        int propCount = 0;
    					for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
    						// The continue inside this switch moves on to the next map entry, so
    						// these type keys never reach the generated property object.
    						switch (entry.getKey()) {
	    						case "type":
	    						case "customType" :
	    						case "csType" :
	    						case "shortType" : { //skip
								  continue;
							   }

    						}
    						//translate a BANano Color to an rgba string
    						String EntryValue = entry.getValue();
    						if (EntryValue.startsWith("{")) {
    		    				// A value starting with "{" must have a second comma-separated
    		    				// part of at least 7 characters. The first 7 are skipped and the
    		    				// last character is dropped. With a "0x" prefix, the hex digits
    		    				// between "0x" and that last character go to HexToColor; otherwise
    		    				// the text is used as it is.
    		    				String BColor = EntryValue.split(",")[1].substring(7);

    		    				if (BColor.startsWith("0x"))  {
    		    					int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
    		    					// The fourth array entry becomes the alpha on a 0..1 scale,
    		    					// e.g. 255 gives 1.0, 128 gives about 0.502 and 0 gives 0.0.
    		    					float alpha = (float) (colorarray[3] / 255.0);
    		    					EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
    		    				}
    		    				else EntryValue = BColor.substring(0, BColor.length() - 1);
    						}
    						//regenerate JSON arrays and maps
    						String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
    			            // Array and map values are re-emitted through the JSON generator so
    			            // they land in the property object as JSON text. Other values are
    			            // inserted unchanged.
    			            if (IsJSONValidArray(EntryValueCorrected)) {
    			            	JSONParser p = new JSONParser();
    			            	p.Initialize(EntryValueCorrected);
    			            	// If parsing or regenerating fails, the exception is ignored and
    			            	// EntryValue keeps the text it had before, including any outer
    			            	// quotes.
    			            	try {
    			            	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
    			        		JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
    			        		jg.Initialize2(outarray);
    			        		EntryValue = jg.ToString();
    			            	}
    			            	catch (JSONException e) {
    			                	
    			                }
				    			catch (final Exception exception) {
    							   
    							}
    			            }
    			            else if (IsJSONValidMap(EntryValueCorrected)) {
    			            	JSONParser p1 = new JSONParser();
    			            	p1.Initialize(EntryValueCorrected);
    			            	try {
    			            	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
    			        		JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
    			        		jg.Initialize(mymap);
    			        		EntryValue = jg.ToString();
    			            	}
    			            	catch (JSONException e) {
    			                	
    			                }
				    			catch (final Exception exception) {
    							   
    							}
    			            }
    			            // The comma goes before every emitted entry except the first. Skipped
    			            // type keys are not counted, so the text never starts with a comma.
    			            if (propCount > 0) {
    			            	customPropsText.append(",");
    			            }
    						
    			            propCount++;
    						customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
						}
			    		if (BA.debugMode)
							output.append("_tmp" + layout + "." + d.Name.toLowerCase() + " = BANC(" + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "_\" + _BANUnique, \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
			    		else 
				    		output.append("_T." + d.Name.toLowerCase() + " = BANC(" + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "_\" + _BU, \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						i = i + 1;
					}
					if (BA.debugMode) {
					    // Each call's views are stored under its counter value in
					    // BANano.Self._<layout>.
					    output.append(";" + NewLine + BANano.Self + "._" + layout + "[_BANUnique]=_tmp" + layout + ";" + NewLine);
					    output.append("return _BANUnique;" + NewLine + "};" + NewLine);
					}
					else {
						output.append(";" + NewLine + BANano.Self + "._" + layout + "[_BU]=_T;" + NewLine);
					    output.append("return _BU;" + NewLine + "};" + NewLine);
					}
					
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					// With no preceding chain, the result starts with "." so it attaches to the
					// caller's own prefix. Otherwise the loader is called with "#" plus the id
					// attribute of the translated element.
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANlla(" + BANano.Self + "." + layout + "," + Parameters.get(1) + ")";
						else return NewLine + BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id')," + Parameters.get(1) + ")";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANlla(this." + layout + "," + Parameters.get(1) + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id')," + Parameters.get(1) + ")";
					}
	            }
				case "loadlayoutappend":
	            {
	            	int j = 0;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(1,isCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayoutAppend can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutAppend can not work with a variable for the layout name!",Common.Colors.Red);
				      
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayoutAppend: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutAppend: No layout found named: " + layout + "!",Common.Colors.Red);
				      
						index = Words.size();
						return "";
					}
					j = 0;
					//found the layout, mark it as used by this module
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    // Unlike LoadLayout, this loader does not empty the parent, so its views are
				    // added after whatever is already there.
				    if (BANano.IsForBANanoServer)
				    	output.append(BANano.Self + "." + layout + "=function(Par) {" + NewLine );
				    else output.append("this." + layout + "=function(Par) {" + NewLine );
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							if (!d.Parent.startsWith("u('#"))
								d.Parent = "u('#" + d.Parent.toLowerCase() + "')";
						}
						if (j > 0)
							output.append(";" + NewLine);
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	BANanoVariable foundVar = FindAsVariable(method,VariableToCheck);
						String VarName = "";
				    	if (foundVar != null) {
				    		VarName = foundVar.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
	    		    	StringBuilder customPropsText = new StringBuilder();
	    		        int propCount = 0;
	    				for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
	    					switch (entry.getKey()) {
								case "type":
								case "customType" :
								case "csType" :
								case "shortType" : { //skip
								  continue;
							   }

	    					}
	    					//translate a BANano Color to an rgba string
	    					String EntryValue = entry.getValue();
	    					if (EntryValue.startsWith("{")) {
	    		    			String BColor = EntryValue.split(",")[1].substring(7);

	    		    			if (BColor.startsWith("0x"))  {
	    		    				int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
	    		    				float alpha = (float) (colorarray[3] / 255.0);
	    		    				EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
	    		    			}
	    		    			else EntryValue = BColor.substring(0, BColor.length() - 1);
	    					}
	    					//regenerate JSON arrays and maps
	    					String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
	    			        if (IsJSONValidArray(EntryValueCorrected)) {
	    			        	JSONParser p = new JSONParser();
	    			        	p.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize2(outarray);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        else if (IsJSONValidMap(EntryValueCorrected)) {
	    			        	JSONParser p1 = new JSONParser();
	    			        	p1.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize(mymap);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        if (propCount > 0) {
	    			        	customPropsText.append(",");
	    			        }
	    					
	    			        propCount++;
	    					customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
	    					
					    }
	    				// In debug mode each view is stored as "_" + its lowercased name. Other
	    				// builds take the property name from BANano.GetJSVar.
	    				if (BA.debugMode)
	    					output.append(BANano.Self + "._" + d.Name.toLowerCase() + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
	    				else output.append(BANano.Self + "." + BANano.GetJSVar(d.Name.toLowerCase()) + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						j = j + 1;
					}
					
					output.append(";" + NewLine + "};" + NewLine);
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANll(" + BANano.Self + "." + layout + ")";
						else return BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANll(this." + layout + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
	            }		
				case "loadlayout":
	            {
	            	int j = 0;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(1,isCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayout can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayout can not work with a variable for the layout name!",Common.Colors.Red);
				      
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayout: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayout: No layout found named: " + layout + "!",Common.Colors.Red);
				      
						index = Words.size();
						return "";
					}
					j = 0;
					//found the layout, mark it as used by this module
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    if (BANano.IsForBANanoServer)
				    	output.append(BANano.Self + "." + layout + "=function(Par) {" + NewLine );
				    else output.append("this." + layout + "=function(Par) {" + NewLine );
					//empty the parent first
				    output.append("u(Par).empty();" + NewLine);
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							if (!d.Parent.startsWith("u('#"))
								d.Parent = "u('#" + d.Parent.toLowerCase() + "')";
						}
						if (j > 0)
							output.append(";" + NewLine);
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	BANanoVariable foundVar = FindAsVariable(method,VariableToCheck);
				    	final String VarName;
				    	if (foundVar != null) {
				    		VarName = foundVar.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
	    		    	StringBuilder customPropsText = new StringBuilder();
	    		        int propCount = 0;
	    				for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
	    					switch (entry.getKey()) {
		    					case "type":
		    					case "customType" :
		    					case "csType" :
		    					case "shortType" : { //skip
								  continue;
							   }

	    					}
	    					//translate a BANano Color to an rgba string
	    					String EntryValue = entry.getValue();
	    					if (EntryValue.startsWith("{")) {
	    		    			String BColor = EntryValue.split(",")[1].substring(7);

	    		    			if (BColor.startsWith("0x"))  {
	    		    				int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
	    		    				float alpha = (float) (colorarray[3] / 255.0);
	    		    				EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
	    		    			}
	    		    			else EntryValue = BColor.substring(0, BColor.length() - 1);
	    					}
	    					//regenerate JSON arrays and maps
	    					String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
	    			        if (IsJSONValidArray(EntryValueCorrected)) {
	    			        	JSONParser p = new JSONParser();
	    			        	p.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize2(outarray);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        else if (IsJSONValidMap(EntryValueCorrected)) {
	    			        	JSONParser p1 = new JSONParser();
	    			        	p1.Initialize(EntryValueCorrected);
	    			        	try { 
	    			        	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize(mymap);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        if (propCount > 0) {
	    			        	customPropsText.append(",");
	    			        }
	    					
	    			        propCount++;
	    					customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
	    					
					    }
	    				if (BA.debugMode) 
	    					output.append(BANano.Self + "._" + d.Name.toLowerCase() + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						else output.append(BANano.Self + "." + BANano.GetJSVar(d.Name.toLowerCase()) + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						j = j + 1;
					}
					output.append(";" + NewLine + "};" + NewLine);
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANll(" + BANano.Self + "." + layout + ")";
						else return BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANll(this." + layout + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
	            }
				default:
					//unsupported word
					break mainloop;
			}
			Word = PeekToken(index);
		 }
        // Word is the unsupported token. It is reported with the module, method and line, or
        // through DebugMap when a mapping and prefix exist.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
        {
          BA.LogError("[ERROR 29]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + Word + " is not supported in BANanoElement!");
          BA.Log("--> " + OriginalLine);
          BA.Log("--> Current next: " + Word + " --> Current index: " + index);
          BA.Log("--> Current Translation: " + output.toString());
          BA.Log("--> Var : " + (var == null ? "null" : var.ToString()));
          BA.Log("--> Method : " + method.ToString());
        } else
          Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"BANano does not support " + Word + ".",Common.Colors.Red);
      // Moving index to the end of Words uses up the rest of the line, so no later token on it is
      // translated after an error, and the empty result marks the failure.
      index = Words.size();
      return "";
	}

	/**
	 * Translates the token chain after a JQueryElement variable into jQuery calls, reading from
	 * index. Getters, setters and id return as soon as they are emitted. Only a dot, a runmethod
	 * call or an as(...) cast loops on to the next token. A token that ends an expression returns
	 * what was built so far without consuming it. Any other token is logged as unsupported and the
	 * method returns "".
	 */
	protected String ProcessJQueryElement(BANanoMethod method,BANanoVariable var,boolean isCondition,String prefix) {
		StringBuilder sb = new StringBuilder();
		String next= PeekToken(index);
		List<String> Params = new ArrayList<String>();
		String tmpnext;
		
		// Global and local variables differ in two ways. Only the global branch handles an as(...)
		// cast. It also leaves out the dot before more keywords that build their own access
		// syntax.
		if (var.IsGlobal) {
			globalLoop:
			while (true) {
				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJqueryElement() -> Process (index=" + index + "): " + next);
				switch (next) {
					case ".": //Dot
						NextToken();
						next = PeekToken(index);
						// Expects the form as ( Type ). The two calls below consume "as" and "(",
						// the third reads the type name and the fourth consumes ")".
						if (next.equals("as")) {
							String TypeToCast = "";
							NextToken();NextToken();
							TypeToCast = NextToken();
							NextToken();
							switch (TypeToCast.toLowerCase()) {
							// For a cast to BANanoElement, the first matched DOM node is wrapped
							// in u(...). BANanoObject takes that node bare. Any other type keeps
							// the whole jQuery object.
							case "bananoelement":
								sb.append("u(" + prefix + var.getJSName() + "[0])");
								break;
							case "bananoobject":
								sb.append(prefix + var.getJSName() + "[0]");
								break;
							default:
								if (sb.toString().equals("") && var != null) {
									sb.append(prefix + var.getJSName());
								}
								break;
							}
							// A temporary variable of the cast type takes over translating the
							// rest of the chain, so members after the cast resolve against that
							// type.
							BANanoVariable castVar = new BANanoVariable();
							castVar.setB4JType(module,TypeToCast.toLowerCase(),false,method);
							sb.append(ProcessVariable(method,castVar,isCondition,"","METHODVAR"));
							break;
						}
						else {
							if (sb.toString().equals("") && var != null) {
								sb.append(prefix + var.getJSName());
							}
							// No dot is emitted before these keywords. For runmethod, for example,
							// the bracket call "[name](...)" must follow the object directly, so a
							// dot would produce invalid JavaScript.
							if (!next.equals("getfunction") && !next.equals("getfield") && !next.equals("setfield") && !next.equals("runmethod") && !next.equals("result") && !next.equals("runmethodwithresult") && !next.equals("execute") && !next.equals("as"))
								sb.append(".");
							break;
						}
	                // Getters end the chain. A trailing ".value" pair is consumed and dropped, so
	                // x.GetHeight.Value still becomes x.height().
	                case "getheight":
	                	NextToken();
	                	sb.append("height()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setheight":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("height(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getwidth":
	                	NextToken();
	                	sb.append("width()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setwidth":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("width(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "id":
	                	NextToken();
						sb.append("attr('id')");
	                    return sb.toString();
	                case "gethtml":
	                	NextToken();
	                	sb.append("html()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "sethtml":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("html(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "gettext":
	                	NextToken();
	                	sb.append("text()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "settext":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("text(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getval":
	                	NextToken();
	                	sb.append("val()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setval":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("val(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getprop":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("prop(" + Params.get(0) + ")");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setprop":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
						sb.append("prop(" + Params.get(0) + ", " + Params.get(1) + ")");
	                    return sb.toString();
	                case "getcss":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("css(" + Params.get(0) + ")");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setcss":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
	                	// A second argument that is an object literal has its quotes stripped. For
	                	// example, setcss("a", "{color:'red'}") becomes css("a", {color:'red'})
	                	// and not a string. Any other value is passed through as written.
	                	if (RemoveOuterQuotes(Params.get(1)).trim().startsWith("{")) {
	                		sb.append("css(" + Params.get(0) + ", " + RemoveOuterQuotes(Params.get(1)).trim() + ")");
	                	}
	                	else {
	                		sb.append("css(" + Params.get(0) + ", " + Params.get(1) + ")");
	                	}
	                    return sb.toString();
	                case "runmethod":
	                case "runmethodwithresult":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
	                	// Emits a bracket call, e.g. x["show"](a, b). An argument list of "" or
	                	// null gives an empty call, "[name]()".
	                	if (!Params.get(1).equals("\"\"") && !Params.get(1).equalsIgnoreCase("null")) 
	                		sb.append("[" + Params.get(0) + "](" + RemoveOuterSquareBrackets(Params.get(1)) + ")");
	                	else
	                		sb.append("[" + Params.get(0) + "]()");
	                	// A following dot is consumed together with the token after it, and the
	                	// loop then goes on.
	                	if (PeekToken(index).equals(".")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    break;
	                // These tokens end the expression. They are left unread for the caller, and
	                // the translation built so far is returned.
	                case "":
	                case "(":
	                case ")":
	                case ",":
	                case "[":
	                case "]":
	                case "true":
	                case "false":
	                case "=":
	                case "<>":
	                case "!=":
	                case "<":
	                case ">":
	                case "<=":
	                case ">=":
	                case ":":
	                case "*":
	                case "-":
	                case "+":
	                case "/":
	                case "then":
	                case "else":
	                case "is":
	                case "and":
	                case "or":
	                case "as":
	                    return sb.toString();
	                default:
	                	// unsupported token: report it below
	                    break globalLoop;
				}
				// Re-peek after each dot or runmethod so the next pass of the switch sees the new
				// token.
				next = PeekToken(index);
			}
		}
		else {
			localLoop:
			while (true) {
				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJqueryElement() -> Process (index=" + index + "): " + next);
				switch (next) {
					// In the local branch a dot is always emitted unless the next token is as,
					// runmethod or runmethodwithresult.
					case ".": //Dot
						NextToken();
						if (sb.toString().equals("") && var != null) {
							sb.append(prefix + var.getJSName());
						}
						next = PeekToken(index);
						if (!next.equals("as") && !next.equals("runmethod") && !next.equals("runmethodwithresult"))
							sb.append(".");
						break;
	                case "getheight":
	                	NextToken();
	                	sb.append("height()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setheight":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("height(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getwidth":
	                	NextToken();
	                	sb.append("width()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setwidth":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("width(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "id":
	                	NextToken();
						sb.append("attr('id')");
	                    return sb.toString();
	                case "gethtml":
	                	NextToken();
	                	sb.append("html()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "sethtml":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("html(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "gettext":
	                	NextToken();
	                	sb.append("text()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "settext":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("text(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getval":
	                	NextToken();
	                	sb.append("val()");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setval":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("val(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getprop":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("prop(" + Params.get(0) + ")");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setprop":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
						sb.append("prop(" + Params.get(0) + ", " + Params.get(1) + ")");
	                    return sb.toString();
	                case "getcss":
	                	NextToken();
	                	Params = GetParams(1,isCondition);
						sb.append("css(" + Params.get(0) + ")");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setcss":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
	                	if (RemoveOuterQuotes(Params.get(1)).trim().startsWith("{")) {
	                		sb.append("css(" + Params.get(0) + ", " + RemoveOuterQuotes(Params.get(1)).trim() + ")");
	                	}
	                	else {
	                		sb.append("css(" + Params.get(0) + ", " + Params.get(1) + ")");
	                	}
	                    return sb.toString();
	                case "runmethod":
	                case "runmethodwithresult":
	                	NextToken();
	                	Params = GetParams(2,isCondition);
	                	if (!Params.get(1).equals("\"\"") && !Params.get(1).equalsIgnoreCase("null")) 
	                		sb.append("[" + Params.get(0) + "](" + RemoveOuterSquareBrackets(Params.get(1)) + ")");
	                	else
	                		sb.append("[" + Params.get(0) + "]()");
	                	if (PeekToken(index).equals(".")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    break;
	                case "":
	                case "(":
	                case ")":
	                case ",":
	                case "[":
	                case "]":
	                case "true":
	                case "false":
	                case "=":
	                case "<>":
	                case "!=":
	                case "<":
	                case ">":
	                case "<=":
	                case ">=":
	                case ":":
	                case "*":
	                case "-":
	                case "+":
	                case "/":
	                case "then":
	                case "else":
	                case "is":
	                case "and":
	                case "or":
	                case "as":
					return sb.toString();
	                default:
	                	// unsupported token: report it below
	                    break localLoop;
				}
				next = PeekToken(index);
			}
		}
		// The debug map is keyed by the line number as a string. If it has an entry and a debug
		// prefix is set, the error is reported against that mapped location. Otherwise the full
		// diagnostic dump is logged.
		DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "","");
		if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
			Common.LogImpl(BANano.DebugPrefix + DebugMapLine, next + " is not supported in JQueryElement!", Common.Colors.Red);
		}
		else {
			BA.LogError("[ERROR 49]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in JQueryElement!");
			BA.Log("--> " + OriginalLine);
			BA.Log("--> Current next: " + next + " --> Current index: " + index);
			BA.Log("--> Current Translation: "  + sb.toString());
			BA.Log("--> Var : " + var.ToString());
			BA.Log("--> Method : " + method.ToString());
		}
		// Moves the cursor past the last token so nothing more of this line is translated after
		// the error.
		index = Words.size();
		return "";
	}

    /**
     * Walks the tokens after a Future reference and returns the translated JS path; var may be
     * null, but method must be non-null for the error log.
     */
    protected String ProcessFuture(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        String type;

        //We keep looping until we hit a stop keyword
        StringBuilder output = new StringBuilder();

        //Peek of the next item
        String next = PeekToken(index);

        //Looper
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessFuture() -> Process (index=" + index + "): " + next);
            }

            // Only "." and "value" consume tokens. Stop tokens are only peeked, so the caller
            // still sees them at index.
            switch (next) {
                case "value":
                    NextToken(); //-> value
                    //Future code completed get out
                    return output.toString();

                case ".": { //if its a dot ..lets add it to the tempstring and loop
                    NextToken(); //->dot

                    // A leading dot means a property of var itself, so prefix plus var's JS name
                    // start the output. Later dots never add the prefix again.
                    if (output.toString().equals("") && var != null) { //its a property of self
                        output.append(prefix + var.getJSName());
                    }
                    type = PeekToken(index);
                    // A dot before "as" or "value" is dropped, so "x.value" gives "x" and not
                    // "x.".
                    if (!type.equals("as") && !type.equals("value")) { //is the next keyword value or as
                        output.append(".");
                    }

                    next = PeekToken(index); //-> next word from dot
                }   break;
                
                // An empty token is treated like any other stop token, ending the path.
                case "":
                case "(":
                case ")":
                case "[":
                case "]":
                case ",":
                case ":":
                case "*":
                case "/":
                case "+":
                case "-":
                case "=":
                case "!=":
                case "<>":
                case "<=":
                case ">=":
                case "<":
                case ">": { //its a keyword so we stop processing
                	//we came to the end of this line stop reading
                	return output.toString();
                }
                
                case "true":
                case "false":
                case "and":
                case "or":
                case "then":
                case "else":
                case "as":
                case "is":
                {
                	return output.toString();
                }
              
                default: {
                	//since the tag is not valid we need to error
                	//lets see if there is a debug map entry for this line
                	// The debug map is keyed by the line number as a string.
                	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                	// Falls back to the detailed log when this line has no debug map entry or no
                	// debug prefix is set.
                	if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                		BA.LogError("[ERROR 59]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in Future!");
                		BA.Log("--> " + OriginalLine);
                		BA.Log("--> " + "Current next: " + next + " --> Current index: " + index);
                		BA.Log("--> Current Translation: " + output.toString());
                		BA.Log("--> " + "Var : " + (var == null ? "null" : var.ToString()));
                		BA.Log("--> " + "Method : " + method.ToString());
                	} else {
                		Common.LogImpl(BANano.DebugPrefix + DebugMapLine, next + " is not supported in Future!", Common.Colors.Red); //red
                	}
                    
                	//go to end
                    index = Words.size();
                    
                    return "";
                }
            }
        }
    }

	/**
	 * Translates the member chain after a BANanoObject variable into JavaScript, reading tokens
	 * from index onward. Cases that end a statement return the whole text. Others append to bCode
	 * and keep looping. Any unrecognised token ends the chain without being consumed. prefix is
	 * placed before the variable's JS name wherever that name is emitted.
	 */
	protected String ProcessBANanoObject(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder bCode = new StringBuilder();	//used for the lines that are created
		
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoObject() -> Process (index=" + index + "): " + token);		

			switch(token) {
			  	// These tokens cannot continue a member chain, so they end it without being
			  	// consumed and the caller still sees them.
			  	case "":
			  		return bCode.toString();
			  		
			
				
				case ",":
					return bCode.toString();
					
				case ":":
					return bCode.toString();
				case "[":
					return bCode.toString();
				case "]":
					return bCode.toString();
					
			  	case "(":
			  		return bCode.toString();
				case ")":
					return bCode.toString();
					
				case ("is"):
					return bCode.toString();

				case "as":
					return bCode.toString();

				case "then":
					return bCode.toString();

				case "else":
					return bCode.toString();

				case "and":
					return bCode.toString();

				case "or":
					return bCode.toString();

				case "=":
					return bCode.toString();
					
					
					
				case ">":
					return bCode.toString();

				case ">=":
					return bCode.toString();
				
				case "+":
					return bCode.toString();

				case "-":
					return bCode.toString();

				case "*":
					return bCode.toString();

				case "/":
					return bCode.toString();

				case "<":
					return bCode.toString();

				case "<=":
					return bCode.toString();

					
				case "<>":
					return bCode.toString();

					
				case "!=":
					return bCode.toString();

				case "false":
					return bCode.toString();

				case "true":
					return bCode.toString();

				case "js":
					token = NextToken();
					params = GetParams(1, isCondition);
					// The argument is emitted as raw JavaScript, with escaped quotes unescaped and
					// outer quotes removed.
					bCode.append(RemoveOuterQuotes(params.get(0).replace("\\\"", "\"")));
					break;
					
					
						
				case "initialize":
					token = NextToken();
					params = GetParams(1, isCondition);
					return prefix + var.getJSName() + "=" + (RemoveOuterQuotes(params.get(0)));
							
					
				case "initialize2":
					token = NextToken();
					params = GetParams(2, isCondition);
					StringBuilder bCode2 = new StringBuilder();	//used for the lines that are created
					bCode2.append("new " + RemoveOuterQuotes(params.get(0)));
					// GetParams hands back source text, so an empty argument arrives as the
					// literal "" or as null, and both give "()". Otherwise the array brackets are
					// stripped so the items become call arguments: "Foo" and "[1,2]" give new
					// Foo(1,2).
					if (!params.get(1).equals("\"\"") && !params.get(1).equalsIgnoreCase("null"))	//because we get a literal back
						bCode2.append("(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
					else
						bCode2.append("()");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String nextToken = PeekToken(index);
						// A dot is added only before plain member names. The listed words emit
						// their own "[...]" or "(...)", or nothing, so a dot there would produce
						// ".[x]" or ".(" in the output. The same list is repeated in every chain
						// branch and must be kept in step.
						if ((!nextToken.equals("getfunction")) && (!nextToken.equals("getfield")) && (!nextToken.equals("setfield")) && (!nextToken.equals("runmethod")) && (!nextToken.equals("result")) && (!nextToken.equals("initialize3")) && (!nextToken.equals("execute")) && (!nextToken.equals("as"))) {
							bCode2.append(".");
						}
						// The rest of the chain is translated by a recursive call that stops at
						// the first terminator, e.g. new Foo(1).bar.
						bCode2.append(ProcessBANanoObject(method, var, isCondition, prefix));			//recursive function!!!
					}
					return (prefix + var.getJSName() + "=" + bCode2.toString());
					
					
				case "initialize3":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
					break;
					
					
				case "initialize4":
					token = NextToken();
					params = GetParams(2, isCondition);
					bCode2 = new StringBuilder();	//used for the lines that are created
					bCode2.append(RemoveOuterQuotes(params.get(0)));
					if (!params.get(1).equals("\"\"") && !params.get(1).equalsIgnoreCase("null"))	//because we get a literal back
						bCode2.append("(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
					else
						bCode2.append("()");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String nextToken = PeekToken(index);
						if ((!nextToken.equals("getfunction")) && (!nextToken.equals("getfield")) && (!nextToken.equals("setfield")) && (!nextToken.equals("runmethod")) && (!nextToken.equals("result")) && (!nextToken.equals("initialize3")) && (!nextToken.equals("execute")) && (!nextToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, isCondition, prefix));			//recursive function!!!
					}
					return (prefix + var.getJSName() + "=" + bCode2.toString());
					
				
				case "initialize5":
					token = NextToken();
					// Takes no arguments, so only the keyword token is consumed.
					return (prefix + var.getJSName() + "={}");
							
					
				case "initialize6":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode2 = new StringBuilder();	//used for the lines that are created
					bCode2.append(RemoveOuterQuotes(params.get(0)));
					// The regex removes each two-character sequence backslash-n, and escaped
					// quotes are unescaped, so the literal becomes one line of raw code.
					return prefix + var.getJSName() + "=" + bCode2.toString().replaceAll("\\\\n", "").replace("\\\"", "\"");
					
					
					
				case "initialize7":
					token = NextToken();
					params = GetParams(3, isCondition);
					bCode2 = new StringBuilder();	//used for the lines that are created
					// The first parameter is used as written and only the second is unquoted, so
					// "a", "\"B\"" and "[1]" give new a.B(1).
					bCode2.append("new " + params.get(0) + "." + RemoveOuterQuotes(params.get(1)));
					if (!params.get(2).equals("\"\"") && !params.get(2).equalsIgnoreCase("null"))	//because we get a literal back
						bCode2.append("(" + RemoveOuterSquareBrackets(params.get(2)) + ")");
					else
						bCode2.append("()");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String nextToken = PeekToken(index);
						if ((!nextToken.equals("getfunction")) && (!nextToken.equals("getfield")) && (!nextToken.equals("setfield")) && (!nextToken.equals("runmethod")) && (!nextToken.equals("result")) && (!nextToken.equals("initialize3")) && (!nextToken.equals("execute")) && (!nextToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, isCondition, prefix));			//recursive function!!!
					}
					return (prefix + var.getJSName() + "=" + bCode2.toString());
					
					
				case "execute":
					token = NextToken();
					params = GetParams(1, isCondition);
					if (params.get(0).equals("\"\"") || params.get(0).equalsIgnoreCase("null"))	//because we get a literal back
						bCode.append("()");
					else {
						bCode.append("(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
					}
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String nextToken = PeekToken(index);
						if ((!nextToken.equals("getfunction")) && (!nextToken.equals("getfield")) && (!nextToken.equals("setfield")) && (!nextToken.equals("runmethod")) && (!nextToken.equals("result")) && (!nextToken.equals("initialize3")) && (!nextToken.equals("execute")) && (!nextToken.equals("as"))) {
							bCode.append(".");
						}
						bCode.append(ProcessBANanoObject(method, var, isCondition, prefix));			//recursive function!!!
					}					
					return bCode.toString();
					

				case "tostring2":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("toString(" + params.get(0) + ")");
					break;
					
					
				case "selector":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode2 = new StringBuilder();
					bCode2.append("" + prefix + var.getJSName() + "(" + params.get(0) + ")");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String nextToken = PeekToken(index);
						if ((!nextToken.equals("getfunction")) && (!nextToken.equals("getfield")) && (!nextToken.equals("setfield")) && (!nextToken.equals("runmethod")) && (!nextToken.equals("result")) && (!nextToken.equals("initialize3")) && (!nextToken.equals("execute")) && (!nextToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, isCondition, prefix));			//recursive function!!!
					}
					return bCode2.toString();
					
					
				case "runmethod":
					token = NextToken();
					params = GetParams(2, isCondition);
					// runmethod with "\"f\"" and "[1,2]" gives ["f"](1,2); an empty or null
					// argument list gives ["f"]().
					if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null"))	//because we get a literal back
						bCode.append("[" + params.get(0) + "]()");
					else
						bCode.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");	//if there is a value then we need to remove the []
					break;
				
				case "getfunction":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("[" + params.get(0) + "]");
					break;
				
				case "getfield":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("[" + params.get(0) + "]");
					break;
					
				case "setfield":
					token = NextToken();
					params = GetParams(2, isCondition);			//we need to create: [name]=value
					// An assignment ends the expression, so nothing after it is chained.
					bCode.append("[" + params.get(0) + "]=" + params.get(1));
					return bCode.toString();
					

				case "tostring":
					token = NextToken();
					bCode.append("toString()");	//so we won't forget the ()
					break;
					
				
				case "getscrolltop":
					token = NextToken();
					bCode.append("scrollTop");
					return bCode.toString();
					
				case "getscrollleft":
					token = NextToken();
					bCode.append("scrollLeft");
					return bCode.toString();
					
				case "scrollwidth":
					token = NextToken();
					bCode.append("scrollWidth");
					return bCode.toString();
					
				case "scrollheight":
					token = NextToken();
					bCode.append("scrollHeight");
					return bCode.toString();
					
				case "clienttop":
					token = NextToken();
					bCode.append("clientTop");
					return bCode.toString();
					
				case "clientleft":
					token = NextToken();
					bCode.append("clientLeft");
					return bCode.toString();
					
				case "clientwidth":
					token = NextToken();
					bCode.append("clientWidth");
					return bCode.toString();
					
				case "clientheight":
					token = NextToken();
					bCode.append("clientHeight");
					return bCode.toString();
					
				case "offsettop":
					token = NextToken();
					bCode.append("offsetTop");
					return bCode.toString();
					
				case "offsetleft":
					token = NextToken();
					bCode.append("offsetLeft");
					return bCode.toString();
					
				case "offsetwidth":
					token = NextToken();
					bCode.append("offsetWidth");
					return bCode.toString();
					
				case "offsetheight":
					token = NextToken();
					bCode.append("offsetHeight");
					return bCode.toString();
					
				case "delete":
					token = NextToken();
					params = GetParams(1, isCondition);
					// Returns a complete statement on the variable itself: key "\"k\"" gives
					// delete x["k"], with prefix before x.
					return "delete " + prefix + var.getJSName() + "["+ params.get(0) + "]";
							
				case "hasownproperty":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("hasOwnProperty(" + params.get(0) + ")");
					return bCode.toString();					
					
				
				
				case "setscrolltop":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("scrollTop" + "=" + params.get(0));
					return bCode.toString();
					
				case "setscrollleft":
					token = NextToken();
					params = GetParams(1, isCondition);
					bCode.append("scrollLeft" + "=" + params.get(0));
					return bCode.toString();
								
				
				
				case "addeventlisteneropenasync":
					//NOTE: that browsers that don't support this method (Async/Await) will NOT work!					
					if (BANano.mShowWarningsUnsupportedForOldBrowsers && (ForBuild != 2) && !BANano.IgnoreWarningsOldBrowsers) {
						DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");					
						// The debug-map location is used when both a mapped line and a prefix
						// exist; otherwise module, method and line number are logged.
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals(""))
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddEventlistenerOpenAsync will not work in old browsers!", -29696);
						else
							BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method AddEventlistenerOpenAsync will not work in old browsers!");
					}
					token = NextToken();
					params = GetParams(2, isCondition);
					// Emits only the opening of a function assignment. LastProcessedControlWord
					// tells the caller this line opens a block, which closeeventlistener later
					// closes with "};".
					bCode.append(RemoveOuterQuotes(params.get(0)) + "=async function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
					LastProcessedControlWord = true;
					return bCode.toString();
				

				case "addeventlisteneropen":
					token = NextToken();
					params = GetParams(2, isCondition);
					bCode.append(RemoveOuterQuotes(params.get(0)) + "=function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
					LastProcessedControlWord = true;
					return bCode.toString();
										
					
					
				case "addeventlistener":
					token = NextToken();
					params = GetParams(3, isCondition);
					bCode.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
					return bCode.toString();
					

				case "removeeventlistener":
					token = NextToken();
					params = GetParams(3, isCondition);
					bCode.append("removeEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
					return bCode.toString();
					
					
				case "closeeventlistener":
					token = NextToken();
					LastProcessedControlWord = true;
					return "};";
					
					
				case "result":
					token = NextToken();
					return bCode.toString();
					
					
					
				case ".":
					token = NextToken();
					token = PeekToken(index);
					// Cast syntax: the dot is already consumed and "as" is next.
					if (token.equals("as")) {
						//cast: skip the surrounding tokens and read the target type
						token = NextToken();
						token = NextToken();
						// varType is the second token after "as"; the token after it is skipped as
						// well, leaving index past the cast.
						String varType = NextToken(); token = NextToken();
						switch (varType.toLowerCase()) {
				        	case "bananoelement":
								// Element types wrap the variable name in a wrapper call, u(x) or
								// $(x), instead of the chain built so far.
								bCode.append("u(" + prefix + var.getJSName() + ")");	//u()
								break;
							case "jqueryelement":
								bCode.append("$(" + prefix + var.getJSName() + ")");		//$()
								break;
				        	default:
				        		if (bCode.toString().equals("") && (var != null)) {
									bCode.append(prefix + var.getJSName());
				        		}
				        		break;
						}
				        //convert to variable
				        BANanoVariable myVar = new BANanoVariable();
				        // From here the chain is translated as a variable of the cast type, so
				        // that type's members apply.
				        myVar.setB4JType(module, varType.toLowerCase(), false, method);
				        bCode.append(ProcessVariable(method, myVar, isCondition, "", "METHODVAR"));

					} else {
						// At the start of a chain nothing has been emitted yet, so the variable
						// name goes first, giving x.member.
						if ((bCode.toString().equals("") && (var != null))) {
							bCode.append(prefix + var.getJSName());
		        		}

						if ((!token.equals("getfunction")) && (!token.equals("getfield")) && (!token.equals("setfield")) && (!token.equals("runmethod")) && (!token.equals("result")) && (!token.equals("initialize3")) && (!token.equals("execute")) && (!token.equals("as"))) {
							bCode.append(".");
						}
					
					}
					
					break;
					
			    default:
			    	return bCode.toString();
				
			}
			
			// Cases that break rather than return continue the chain; this re-reads the token
			// after whatever they consumed.
			token = PeekToken(index);
		}
	}

    // Translates the tokens following a BANanoXMLHttpRequest variable into JavaScript
    protected String ProcessBANanoXMLHttpRequest(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
        StringBuilder sb = new StringBuilder();
        // The token is only peeked here. Each matched case calls NextToken to consume its keyword
        // before reading parameters, while terminator tokens are left unconsumed for the caller.
        String token = PeekToken(index);
        List<String> params = new ArrayList<>();
        // Only ".", "getfield" and "runmethod" let the loop continue, so chains such as a field
        // read followed by a method call build one expression. Every other case returns.
        while (true) {
            if (ShowDebug)
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoXMLHttpRequest() -> Process (index="+index+"): " + token);
            switch (token) {
                case ".":
                    token = NextToken();
                    // The variable prefix is written once, at the first dot, so later dots in the
                    // same chain do not repeat it.
                    if ((sb.toString().equals(""))&& var != null)
                        sb.append(prefix + var.getJSName());
                    // check for other tokens
                    String nextToken = PeekToken(index);
                    // No dot is written before getfield, setfield or runmethod because they emit
                    // bracket access, so GetField("a") gives req["a"] rather than req.["a"].
                    // Result and as end the expression, so a dot there would be left dangling.
                    if (!nextToken.equals("getfield") && !nextToken.equals("setfield")
                            && !nextToken.equals("runmethod") && !nextToken.equals("result") && !nextToken.equals("as"))
                        sb.append(".");
                    break;
                case "result":
                    token = NextToken();
                    return sb.toString();
                // Operators, separators and keywords end the member access. They are returned
                // unconsumed so the surrounding expression can still process them.
                case "":
                case ")":
                case "(":
                case "+":
                case "-":
                case "*":
                case "/":
                case ">":
                case "<":
                case ">=":
                case "<=":
                case "<>":
                case "=":
                case "!=":
                case ":":
                case ",":
                case "and":
                case "or":
                case "as":
                case "then":
                case "true":
                case "false":
                case "[":
                case "]":
                case "is":
                case "else":
                    return sb.toString();
                case "initialize":
                    token = NextToken();
                    // This discards anything already collected in sb and returns a complete
                    // assignment built from prefix and the variable's JS name.
                    return prefix + var.getJSName() + "=new XMLHttpRequest()";
                case "setwithcredentials":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("withCredentials=" + params.get(0) + "");
                    return sb.toString();
                case "setfield":
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    sb.append("[" + params.get(0) + "]=" + params.get(1) + "");
                    return sb.toString();
                case "addeventlistener":
                    token = NextToken();
                    params = GetParams(3, isCondition);
                    //addEventListener(event,eventListenryFunction,true/false
                    sb.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
                    return sb.toString();
                case "removeeventlistener":
                    token = NextToken();
                    params = GetParams(3, isCondition);
                    sb.append("removeEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
                    return sb.toString();
                case "getwithcredentials":
                    token = NextToken();
                    sb.append("withCredentials");
                    return sb.toString();
                case "setresponsetype":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("responseType=" + params.get(0) +"");
                    return sb.toString();
                case "getresponsetype":
                    token = NextToken();
                    sb.append("responseType");
                    return sb.toString();
                case "overridemimetype":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("overrideMimeType(" + params.get(0) +")");
                    return sb.toString();
                case "settimeout":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("timeout=" + params.get(0) +"");
                    return sb.toString();
                case "gettimeout":
                    token = NextToken();
                    sb.append("timeout");
                    return sb.toString();
                case "getallresponseheaders":
                    token = NextToken();
                    sb.append("getAllResponseHeaders()");
                    return sb.toString();
                case "getresponseheader":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("getResponseHeader(" + params.get(0) + ")");
                    return sb.toString();
                case "setrequestheader":
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    sb.append("setRequestHeader(" + params.get(0) + "," + params.get(1) + ")");
                    return sb.toString();
                case "unsent":
                    token = NextToken();
                    sb.append("UNSENT");
                    return sb.toString();
                case "opened":
                    token = NextToken();
                    sb.append("OPENED");
                    return sb.toString();
                case "headers_received":
                    token = NextToken();
                    sb.append("HEADERS_RECEIVED");
                    return sb.toString();
                case "loading":
                    token = NextToken();
                    sb.append("LOADING");
                    return sb.toString();
                case "done":
                    token = NextToken();
                    sb.append("DONE");
                    return sb.toString();
                case "readystate":
                    token = NextToken();
                    sb.append("readyState");
                    return sb.toString();
                case "status":
                    token = NextToken();
                    sb.append("status");
                    return sb.toString();
                case "statustext":
                    token = NextToken();
                    sb.append("statusText");
                    return sb.toString();
                case "response":
                    token = NextToken();
                    sb.append("response");
                    return sb.toString();
                case "responsetext":
                    token = NextToken();
                    sb.append("responseText");
                    return sb.toString();
                case "responsexml":
                    token = NextToken();
                    sb.append("responseXML");
                    return sb.toString();
                case "upload":
                    token = NextToken();
                    sb.append("upload"); // object
                    return sb.toString();
                case "open":
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    sb.append("open(" + params.get(0) + "," + params.get(1) + ")");
                    return sb.toString();
                case "open2":
                    token = NextToken();
                    params = GetParams(5, isCondition);
                    sb.append("open(" + params.get(0) + "," + params.get(1) + "," + params.get(2) + "," + params.get(3) + "," + params.get(4) + ")");
                    return sb.toString();
                case "send2":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    //send("string")
                    sb.append("send(" + params.get(0) + ")");
                    return sb.toString();
                case "send":
                    token = NextToken();
                    sb.append("send()");
                    return sb.toString();
                case "abort":
                    token = NextToken();
                    sb.append("abort()");
                    return sb.toString();
                case "getfield":
                    token = NextToken();
                    params = GetParams(1, isCondition);
                    sb.append("[" + params.get(0) + "]");
                    break;
                case "runmethod":
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    // An empty-string literal or null as the second parameter means no arguments,
                    // giving ["name"](). Otherwise the second parameter, after
                    // RemoveOuterSquareBrackets, becomes the call's argument list.
                    if ((params.get(1).equals("\"\"")) || (params.get(1).equalsIgnoreCase("null")))
                        sb.append("[" + params.get(0) + "]()");
                    else
                        sb.append("[" + params.get(0) + "]" + "(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
                    break;
                case "addeventlisteneropen":
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    sb.append(RemoveOuterQuotes(params.get(0)) + "=function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
                    // The output ends with an open "{" that must later be matched by
                    // closeeventlistener.
                    LastProcessedControlWord = true;
                    return sb.toString();

                case "addeventlisteneropenasync":
                    // The warning is logged only when warnings are enabled, the build kind is not
                    // 2 and old-browser warnings are not ignored. The translation below runs in
                    // every case.
                    if ((BANano.mShowWarningsUnsupportedForOldBrowsers) && ((ForBuild != 2)) && (!BANano.IgnoreWarningsOldBrowsers)) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", ""); // debugging if debug map information is available
                        // Without a debug map entry for this line, or without a debug prefix, the
                        // warning falls back to a plain error log that cites the module, method
                        // and line number.
                        if ((DebugMapLine.equals("")) || (BANano.DebugPrefix.equals(""))) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method AddEventlistenerOpenAsync will not work in old browsers!");
                        } else {
                            // -29696 is the color 0xFFFF8C00 (dark orange)
                            Common.LogImpl( BANano.DebugPrefix + DebugMapLine, "The method AddEventlistenerOpenAsync will not work in old browsers!", -29696);
                        }
                    }
                    token = NextToken();
                    params = GetParams(2, isCondition);
                    sb.append(RemoveOuterQuotes(params.get(0)) + "=async function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
                    LastProcessedControlWord = true;
                    return sb.toString();
                case "closeeventlistener":
                    token = NextToken();
                    LastProcessedControlWord = true;
                    // Only the closing "};" is returned here, and any text collected in sb is
                    // dropped.
                    return "};";
                default:
                    return sb.toString();
            }
            // This is reached only after a case that breaks, and it looks at the next token
            // without consuming it.
            token = PeekToken(index);
        }
    }

    /**
     * process console tokens
     * @param BANanoMethod method
     * @param BANanoVariable var
     * @param boolean isCondition
     * @param String prefix - intance variable like myvar.
     */
    protected String ProcessBANanoConsole(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	List<String> params = new ArrayList<String>();
    	while (true) {	
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoConsole() -> Process (index=" + index + "): " + Tok);
    		}
    		// Cases match exactly, so member names match only in lowercase.
    		switch (Tok) {
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			// "result" is consumed but adds no text.
    			case "result":
    				Tok = NextToken();
    				return JSLine.toString();
    			// These keywords fall through to the operator group and end the chain without
    			// being consumed.
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    			//simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				// The receiver is written only before the first member, e.g. prefix "myvar."
    				// and JS name "c" give "myvar.c.". If var is null, the chain starts bare.
    				if (JSLine.toString().equals("") && var != null) {
    					JSLine.append(prefix + var.getJSName());
    				}
    				String nextToken = PeekToken(index);
    				// No dot goes before the bracket forms, because getfield, setfield and
    				// runmethod write their own "[...]". Nor does one go before "result" or "as",
    				// which end the chain.
    				switch (nextToken) {
    					case "getfield":
    					case "setfield":
    					case "runmethod":
    					case "result":
    					case "as":
    						break;
    					default:
    						JSLine.append(".");
    				}
    				break;
    			case "runmethod": {
    				Tok = NextToken();
    				// Index 1 is read below, so GetParams must return at least two entries here.
    				params = this.GetParams(2, isCondition);
    				// An argument of "" or null (any case) gives an empty call, e.g. name "x"
    				// gives [x]().
    				if ((params.get(1).equals("\"\"")) || (params.get(1).equalsIgnoreCase("null"))) {
    					JSLine.append("[" + params.get(0) + "]()");
    				} else {
    					JSLine.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
    				}
    				// runmethod and getfield break rather than return, so further members can
    				// follow. setfield returns, because an assignment ends the expression.
    				break;
    			}
    			case "getfield":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("[" + params.get(0) + "]");
    				break;
    			case "setfield":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("[" + params.get(0) + "]=" + params.get(1));
    				return JSLine.toString();
    			//CONSOLE METHOD
    			case "clear":
    				Tok = NextToken();
    				JSLine.append("clear()");
    				return JSLine.toString();
    			case "trace":
    				Tok = NextToken();
    				JSLine.append("trace()");
    				return JSLine.toString();
    			case "count":
    				Tok = NextToken();
    				JSLine.append("count()");
    				return JSLine.toString();
    			case "assert":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("assert(" + params.get(0) + ", " + params.get(1) + ")");
    				return JSLine.toString();
    			case "error":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("error(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "log":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("log(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "info":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("info(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "warn":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("warn(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "group":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("group(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "groupcollapsed":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("groupCollapsed(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "groupend":
    				Tok = NextToken();
    				JSLine.append("groupEnd()");
    				return JSLine.toString();
    			case "table":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("table(" + params.get(0) + ", " + params.get(1) + ")");
    				return JSLine.toString();
    			case "time":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("time(" + params.get(0) + ")");
    				return JSLine.toString();
    			case "timeend":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("timeEnd(" + params.get(0) + ")");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		// Tok is reloaded after every branch that breaks, so any value NextToken left in Tok
    		// there is overwritten.
    		Tok = PeekToken(index);
    	}
    }
    
    /**
     * process geolocation tokens
     * @param BANanoMethod method
     * @param BANanoVariable var
     * @param boolean isCondition
     * @param String prefix - intance variable like myvar.
     */
    protected String ProcessBANanoGeoLocation(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	List<String> params = new ArrayList<String>();
    	while (true) {
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoGeoLocation() -> Process (index=" + index + "): " + Tok);
    		}
    		switch (Tok) {	
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			case "result":
    				Tok = NextToken();
    				return JSLine.toString();
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    			//simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				if (JSLine.toString().equals("") && var != null) {
    					JSLine.append(prefix + var.getJSName());
    				}
    				String nextToken = PeekToken(index);
    				switch (nextToken) {
    					case "getfield":
    					case "setfield":
    					case "runmethod":
    					case "result":
    					case "as":
    						break;
    					default:
    						JSLine.append(".");
    				}
    				break;
    			case "runmethod": {
    				Tok = NextToken();
    				// Index 1 is read below, so GetParams must return at least two entries here.
    				params = this.GetParams(2, isCondition);
    				if ((params.get(1).equals("\"\"")) || (params.get(1).equalsIgnoreCase("null"))) {
    					JSLine.append("[" + params.get(0) + "]()");
    				} else {
    					JSLine.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
    				}
    				break;
    			}
    			case "getfield":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("[" + params.get(0) + "]");
    				break;
    			case "setfield":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("[" + params.get(0) + "]=" + params.get(1));
    				return JSLine.toString();
    			case "getcurrentposition":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("getCurrentPosition(" + params.get(0) + ", " + params.get(1) + ")");
    				return JSLine.toString();
    			case "watchposition":
    				Tok = NextToken();
    				params = this.GetParams(2, isCondition);
    				JSLine.append("watchPosition(" + params.get(0) + ", " + params.get(1) + ")");
    				return JSLine.toString();
    			case "clearwatch":
    				Tok = NextToken();
    				params = this.GetParams(1, isCondition);
    				JSLine.append("clearWatch(" + params.get(0) + ")");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		Tok = PeekToken(index);
    	}
    }
    
    /**
     * process geoposition position tokens
     * @param BANanoMethod method
     * @param BANanoVariable var
     * @param boolean isCondition
     * @param String prefix - intance variable like myvar.
     */
    protected String ProcessBANanoGeoPosition(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	while (true) {	
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoGeoPosition() -> Process (index=" + index + "): " + Tok);
    		}
    		switch (Tok) {	
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    				// simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				if (JSLine.toString().equals("") && var != null) {
    					JSLine.append(prefix + var.getJSName());
    				}
    				JSLine.append(".");
    				break;
    			case "latitude":
    				Tok = NextToken();
    				// Position fields are read through "coords.", e.g. prefix "" and JS name "p"
    				// give "p.coords.latitude". Each field ends the chain.
    				JSLine.append("coords.latitude");
    				return JSLine.toString();
    			case "longitude":
    				Tok = NextToken();
    				JSLine.append("coords.longitude");
    				return JSLine.toString();
    			case "altitude":
    				Tok = NextToken();
    				JSLine.append("coords.altitude");
    				return JSLine.toString();
    			case "accuracy":
    				Tok = NextToken();
    				JSLine.append("coords.accuracy");
    				return JSLine.toString();
    			case "altitudeaccuracy":
    				Tok = NextToken();
    				JSLine.append("coords.altitudeAccuracy");
    				return JSLine.toString();
    			case "heading":
    				Tok = NextToken();
    				JSLine.append("coords.heading");
    				return JSLine.toString();
    			case "speed":
    				Tok = NextToken();
    				JSLine.append("coords.speed");
    				return JSLine.toString();
    			case "timestamp":
    				Tok = NextToken();
    				JSLine.append("timestamp");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		Tok = PeekToken(index);
    	}
    }

	//turns the tokens of a screen expression into JavaScript property access
	protected String ProcessBANanoScreen(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder cmd = new StringBuilder();
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		while (true) {
			if (ShowDebug == true) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoScreen() -> Process (index=" + index +  "): " + token);
			switch (token) {
			case "runmethod":
				token = NextToken(); //consume
				params = GetParams(2, isCondition);
				// An empty string or null as the argument list produces a call with no arguments.
				// Otherwise the outer brackets of the list are removed, so "[a,b]" becomes
				// "(a,b)".
				if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
					cmd.append("[" + params.get(0) + "]()");
				}
				else {
					cmd.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
				}
				break;
			// getfield and runmethod break instead of returning, so chained access such as
			// .GetField("a").GetField("b") keeps building "[\"a\"][\"b\"]".
			case "getfield":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("[" + params.get(0) + "]");
				break;
			// An assignment ends the expression, so the method returns straight after emitting it.
			case "setfield": //setField
				token = NextToken(); //consume
				params = GetParams(2, isCondition);
				cmd.append("[" + params.get(0) + "]=" + params.get(1));
				return cmd.toString();
			case "width": 
				token = NextToken(); //consume
				cmd.append("width");
				return cmd.toString();
			case "height": 
				token = NextToken(); //consume
				cmd.append("height");
				return cmd.toString();
			case "availheight": 
				token = NextToken(); //consume
				cmd.append("availHeight");
				return cmd.toString();
			case "availwidth": 
				token = NextToken(); //consume
				cmd.append("availWidth");
				return cmd.toString();
			case "pixeldepth": 
				token = NextToken(); //consume
				cmd.append("pixelDepth");
				return cmd.toString();
			case "colordepth": 
				token = NextToken(); //consume
				cmd.append("colorDepth");
				return cmd.toString();
			// Operators, keywords, brackets and the empty end-of-tokens marker are peeked but not
			// consumed. They stay at index so the caller can process them.
			case ",":
			case "(":
			case ")": //escapes - return value as is
			case "-":
			case "+":
			case "*":
			case "/":
			case "=":
			case "<>":
			case "<":
			case ">":
			case "<=":
			case ">=":
			case "!=":
			case ":":
			case "then":
			case "as":
			case "is":
			case "else":
			case "[":
			case "]":
			case "and":
			case "or":
			case "true": //return what you currently have and return
			case "false":
			case "": //if no more tokens
				return cmd.toString();
			case ".": //special concatenation
				token = NextToken(); //consume
				// The variable's name is added only before the first member, so later dots in a
				// chain do not repeat it.
				if (cmd.toString().equals("") && var != null) cmd.append(prefix + var.getJSName()); //prefix with the variable's JS name
				String lookAheadByOne = PeekToken(index);
				// No dot is written before members that emit bracket access or end the chain. This
				// gives x["a"] rather than x.["a"].
				if (lookAheadByOne.equals("getfield")) break;
				else if (lookAheadByOne.equals("setfield")) break;
				else if (lookAheadByOne.equals("runmethod")) break;
				else if  (lookAheadByOne.equals("result")) break;
				else if  (lookAheadByOne.equals("as")) break;
				else cmd.append(".");
				break;
			// Any unknown token ends the expression unconsumed.
			default: //stop at any other token
				return cmd.toString();
			}
			// Peeks without advancing; only the case branches move index forward.
			token = PeekToken(index);
		}
	}
	//turns the tokens of a location expression into JavaScript property access
	protected String ProcessBANanoLocation(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder cmd = new StringBuilder();
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		while (true) {
			if (ShowDebug == true) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoLocation() -> Process (index=" + index +  "): " + token);
			switch (token) {
			case "assign":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("assign(" + params.get(0) + ")");
				return cmd.toString();
			case "reload":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("reload(" + params.get(0) + ")");
				return cmd.toString();
			case "replace":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("replace(" + params.get(0) + ")");
				return cmd.toString();
			case "runmethod":
				token = NextToken(); //consume
				params = GetParams(2, isCondition);
				if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
					cmd.append("[" + params.get(0) + "]()");
				}
				else {
					cmd.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
				}
				break;
			case "getfield":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("[" + params.get(0) + "]");
				break;
			case "setfield": //setField
				token = NextToken(); //consume
				params = GetParams(2, isCondition);
				cmd.append("[" + params.get(0) + "]=" + params.get(1));
				return cmd.toString();
			case "getprotocol": 
				token = NextToken(); //consume
				cmd.append("protocol");
				return cmd.toString();
			case "setprotocol":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("protocol=" + params.get(0));
				return cmd.toString();
			case "gethost": 
				token = NextToken(); //consume
				cmd.append("host");
				return cmd.toString();
			case "sethost":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("host=" + params.get(0));
				return cmd.toString();
			case "gethostname": 
				token = NextToken(); //consume
				cmd.append("hostname");
				return cmd.toString();
			case "sethostname":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("hostname=" + params.get(0));
				return cmd.toString();
			case "getorigin": 
				token = NextToken(); //consume
				cmd.append("origin");
				return cmd.toString();
			case "getpathname": 
				token = NextToken(); //consume
				cmd.append("pathname");
				return cmd.toString();
			case "setpathname":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("pathname=" + params.get(0));
				return cmd.toString();
			case "getport": 
				token = NextToken(); //consume
				cmd.append("port");
				return cmd.toString();
			case "setport":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("port=" + params.get(0));
				return cmd.toString();
			case "gethash": 
				token = NextToken(); //consume
				cmd.append("hash");
				return cmd.toString();
			case "sethash":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("hash=" + params.get(0));
				return cmd.toString();
			case "gethref":
				token = NextToken(); //consume
				cmd.append("href");
				return cmd.toString();
			case "sethref":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("href=" + params.get(0));
				return cmd.toString();
			case "getsearch":
				token = NextToken(); //consume
				cmd.append("search");
				return cmd.toString();
			case "setsearch":
				token = NextToken(); //consume
				params = GetParams(1, isCondition);
				cmd.append("search=" + params.get(0));
				return cmd.toString();
			// "result" is consumed and ends the expression, leaving the access text built so far.
			case "result":
				token = NextToken(); //consume
				return cmd.toString();
			case ",":
			case "(":
			case ")": //escapes - return value as is
			case "-":
			case "+":
			case "*":
			case "/":
			case "=":
			case "<>":
			case "<":
			case ">":
			case "<=":
			case ">=":
			case "!=":
			case ":":
			case "then":
			case "as":
			case "is":
			case "else":
			case "[":
			case "]":
			case "and":
			case "or":
			case "true": //return what you currently have and return
			case "false":
			case "": //if no more tokens
				return cmd.toString();
			case ".": //special concatenation
				token = NextToken(); //consume
				if (cmd.toString().equals("") && var != null) cmd.append(prefix + var.getJSName()); //prefix with the variable's JS name
				String lookAheadByOne = PeekToken(index);
				if (lookAheadByOne.equals("getfield")) break;
				else if (lookAheadByOne.equals("setfield")) break;
				else if (lookAheadByOne.equals("runmethod")) break;
				else if  (lookAheadByOne.equals("result")) break;
				else if  (lookAheadByOne.equals("as")) break;
				else cmd.append(".");
				break;
			default: //stop at any other token
				return cmd.toString();
			}
			token = PeekToken(index);
		}
	}

	/**
	 * Builds a JavaScript navigator access from the tokens at index. Terminators are only peeked,
	 * never consumed, so the caller reads them next. getfield, runmethod and "." keep chaining;
	 * property names and setfield end the chain.
	 */
	protected String ProcessBANanoNavigator(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String token = PeekToken(index);

		StringBuilder tmpExpression = new StringBuilder();
		List<String> currentNavigatorParams = new ArrayList<>();

		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoNavigator() -> Process (index=" + index + "): " + token);
			switch (token) {
				case "as":
					return tmpExpression.toString();
				case "useragent":
					NextToken();
					tmpExpression.append("userAgent");
					return tmpExpression.toString();
				case "javaenabled":
					NextToken();
					tmpExpression.append("javaEnabled()");
					return tmpExpression.toString();
				case "language":
					NextToken();
					tmpExpression.append("language");
					return tmpExpression.toString();
				case "cookieenabled":
					NextToken();
					tmpExpression.append("cookieEnabled");
					return tmpExpression.toString();
				// result adds nothing: the expression built so far is the value.
				case "result":
					NextToken();
					return tmpExpression.toString();
				case "product":
					NextToken();
					tmpExpression.append("product");
					return tmpExpression.toString();
				case "online":
					NextToken();
					tmpExpression.append("onLine");
					return tmpExpression.toString();
				case "appname":
					NextToken();
					tmpExpression.append("appName");
					return tmpExpression.toString();
				case "appversion":
					NextToken();
					tmpExpression.append("appVersion");
					return tmpExpression.toString();
				case "appcodename":
					NextToken();
					tmpExpression.append("appCodeName");
					return tmpExpression.toString();
				case "platform":
					NextToken();
					tmpExpression.append("platform");
					return tmpExpression.toString();
				// Operators, keywords and separators end the chain and are left for the caller.
				case "and":
				case "or":
				case "(":
				case ")":
				case ",":
				case ":":
				case "<":
				case ">":
				case "<>":
				case "!=":
				case "=":
				case "<=":
				case ">=":
				case "then":
				case "else":
				case "is":
				case "[":
				case "]":
				case "+":
				case "-":
				case "*":
				case "/":
				case "true":
				case "false":
					return tmpExpression.toString();
				case "getfield":
					NextToken();
					currentNavigatorParams = GetParams(1, isCondition);
					tmpExpression.append("[" + currentNavigatorParams.get(0) + "]");
					break;
				case "setfield":
					NextToken();
					currentNavigatorParams = GetParams(2, isCondition);
					// An assignment cannot be chained further, so setfield returns at once.
					tmpExpression.append("[" + currentNavigatorParams.get(0) + "]" + "=" + currentNavigatorParams.get(1));
					return tmpExpression.toString();
				case "runmethod":
					NextToken();
					currentNavigatorParams = GetParams(2, isCondition);
					// An empty string or null second argument means a call with no arguments.
					if (currentNavigatorParams.get(1).equals("\"\"") || currentNavigatorParams.get(1).equalsIgnoreCase("null")) {
						tmpExpression.append("[" + currentNavigatorParams.get(0) + "]()");
					} else {
						// The argument array's outer brackets are dropped to form the argument
						// list, e.g. "run" with [1,2] gives ["run"](1,2).
						tmpExpression.append("[" + currentNavigatorParams.get(0) + "](" + RemoveOuterSquareBrackets(currentNavigatorParams.get(1)) + ")");
					}
					break;
				case "":
					return tmpExpression.toString();
				case ".":
					NextToken();
					// Only the first dot adds the variable's path and JS name, and only when a
					// variable is given.
					if (tmpExpression.toString().equals("") && var != null) {
						tmpExpression.append(prefix + var.getJSName());
					}
					String nextToken = PeekToken(this.index);
					// member access tokens supply their own brackets, so no dot is needed before them
					if (nextToken.equals("getfield") || nextToken.equals("setfield") || nextToken.equals("runmethod") || nextToken.equals("result") || nextToken.equals("as")) {

					} else {
						tmpExpression.append(".");
					}
					break;
				default:
					return tmpExpression.toString();

			}
			// The loop ends only by returning, so every case that breaks must have moved index
			// past its tokens, or the same token repeats forever.
			token = PeekToken(this.index);
		}
	}

	/**
	 * Works like ProcessBANanoNavigator, but initialize ends the chain with the media query setup
	 * code.
	 */
	protected String ProcessBANanoMediaQuery(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String token = PeekToken(index);
		StringBuilder tmpExpression = new StringBuilder();
		List<String> params = new ArrayList<>();
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMediaQuery() -> Process (index=" + index + "): " + token);
			switch (token) {
				case "as":
					return tmpExpression.toString();
				case "initialize":
					// The old-browser warning is skipped when ForBuild is 2 or the warnings are
					// switched off.
					if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
						DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");
						// The debug-map form is used only when both the map line and the prefix
						// are non-empty.
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANanoMediaQueries will not work in old browsers!", -29696);
						} else {
							BA.LogError("[WARNING]: [" + this.FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] BANanoMediaQueries will not work in old browsers!");
						}
					}

					NextToken();
					params = GetParams(1, isCondition);
					String js;
					BA.Log("Adding Mediaquerycode: " + var.OrigB4JName);
					// Server builds put b4jName in the handler's object name, so the JavaScript
					// must match that layout.
					if (BANano.IsBuildForServer) {
						js = "function BAN" + var.getJSName() + "_matched(e) {if (e.matches) {_banano_" + BANano.b4jName.toLowerCase() + "_" + module.ModuleName.toLowerCase() + "." + var.OrigB4JName.toLowerCase() + "_matched();}}";
					} else {
						js = "function BAN" + var.getJSName() + "_matched(e) {if (e.matches) {_banano_" + (module.TypeModule.equals("MAIN") ? "" : module.LibName() + "_") + module.ModuleName.toLowerCase() + "." + var.OrigB4JName.toLowerCase() + "_matched();}}";
					}
					BANano.ExtraMediaQuery.append(js);

					// The handler is called once right after it is attached, so the current match
					// state runs the _matched callback without waiting for a change. For path
					// "this." and JS name "_mq" this gives
					// this._mq=window.matchMedia('...');this._mq.addListener(BAN_mq_matched);BAN_mq_matched(this._mq).
					return prefix + var.getJSName() + "=window.matchMedia('"
							+ RemoveOuterQuotes(params.get(0)) +
							"');" + prefix + var.getJSName() + ".addListener(BAN" + var.getJSName() + "_matched);BAN" + var.getJSName() + "_matched(" + prefix + var.getJSName() + ")";
				case "and":
				case "or":
				case "(":
				case ")":
				case ",":
				case ":":
				case "<":
				case ">":
				case "<>":
				case "!=":
				case "=":
				case "<=":
				case ">=":
				case "then":
				case "else":
				case "is":
				case "[":
				case "]":
				case "+":
				case "-":
				case "*":
				case "/":
				case "true":
				case "false":
					return tmpExpression.toString();
				case "getfield":
					NextToken();
					params = GetParams(1, isCondition);
					tmpExpression.append("[" + params.get(0) + "]");
					break;
				case "setfield":
					NextToken();
					params = GetParams(2, isCondition);
					tmpExpression.append("[" + params.get(0) + "]" + "=" + params.get(1));
					return tmpExpression.toString();
				case "runmethod":
					NextToken();
					params = GetParams(2, isCondition);
					if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
						tmpExpression.append("[" + params.get(0) + "]()");
					} else {
						tmpExpression.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
					}
					break;
				case "":
					return tmpExpression.toString();
				case "result":
					NextToken();
					return tmpExpression.toString();
				case ".":
					NextToken();
					if (tmpExpression.toString().equals("") && var != null) {
						tmpExpression.append(prefix + var.getJSName());
					}
					String nextToken = PeekToken(this.index);
					// member access tokens supply their own brackets, so no dot is needed before them
					if (nextToken.equals("getfield") || nextToken.equals("setfield") || nextToken.equals("runmethod") || nextToken.equals("result") || nextToken.equals("as")) {

					} else {
						tmpExpression.append(".");
					}
					break;
				default:
					return tmpExpression.toString();

			}
			token = PeekToken(this.index);
		}
	}

	/**
	 * Compiles a window member chain. Only ".", "getfield" and "runmethod" continue the loop.
	 * Every other token ends the expression, so a member, function or property closes the chain
	 * after one step.
	 */
	protected String ProcessBANanoWindow(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sbCompiled = new StringBuilder();
		// Peek only; each case advances with NextToken itself, so the terminator cases can return
		// without consuming their token.
		String s = PeekToken(index);
		List<String> params = new ArrayList<String>();
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoWindow() -> Process (index=" + index + "): " + s);
			}
	        switch (s) {
	            case ".":
	            	s = NextToken();
	            	// The variable prefix is written once, at the first dot and only if nothing
	            	// has been compiled yet. A chain that starts with a member name gets no
	            	// prefix.
	            	if (sbCompiled.toString().equals("") && var != null) {	            		
	            		sbCompiled.append(prefix + var.getJSName());
	            	}
	            	String cmd = PeekToken(index);
	            	//special case for accessing fields using dot notation
	            	if (cmd.equals("getfield") || cmd.equals("setfield") || cmd.equals("runmethod") || cmd.equals("result") || cmd.equals("as")) {
	            		//do not add dot back
	            	}
	            	else {
	            		// Skipped before getfield, setfield and runmethod because they emit
	            		// bracket access, and before result and as because they end the chain.
	            		sbCompiled.append(".");
	            	}
	            	break;
	            case "getfield":
	            	s = NextToken();
	            	params = GetParams(1, isCondition);
	            	// A field read becomes bracket access, so a dynamic key works: a key of "x"
	            	// gives ["x"].
	            	sbCompiled.append("[" + params.get(0) + "]");
	            	break;
	            case "setfield":
	            	s = NextToken();
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("[" + params.get(0) + "]" + "=" + params.get(1));
	            	// An assignment ends the chain; nothing can follow it.
	            	return sbCompiled.toString();
	            case "runmethod":
	            	s = NextToken();
	            	params = GetParams(2, isCondition);
	            	// An empty-string or null argument list gives a call with no arguments.
	            	if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
	            		sbCompiled.append("[" + params.get(0) + "]()");
	            	}
	            	else {
	            		// The second parameter passes through RemoveOuterSquareBrackets before it
	            		// is used as the argument list, for example ["go"](a, b).
	            		sbCompiled.append("[" + params.get(0) + "]" + "(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
	            	}
	            	break;
	            case "result":
	            	s = NextToken();
	            	// The result token is consumed and the chain built so far is returned
	            	// unchanged.
	            	return sbCompiled.toString();
	            case "as":
	            	// The as token is not consumed, so the caller still sees it.
	            	return sbCompiled.toString();
// ----- window objects ------ //	
		         
	            case "top": {
	            	s = NextToken();
	            	sbCompiled.append("top"); 
	            	return sbCompiled.toString(); 
	            }
	            case "parent": {
	            	s = NextToken();
	            	sbCompiled.append("parent"); 
	            	return sbCompiled.toString(); 
	            }
	            case "self": {
	            	s = NextToken(); 
	            	// The current object reference comes from BANano.Self rather than a literal
	            	// name.
	            	sbCompiled.append(BANano.Self);
	            	return sbCompiled.toString();
	            }
	            case "frames": {
	            	s = NextToken(); 
	            	sbCompiled.append("frames");
	            	return sbCompiled.toString();
	            }

// ---------  properties ---------------------------- //
	            case "length": {
	            	s = NextToken(); 
	            	sbCompiled.append("length"); 
	            	return sbCompiled.toString();
	            }
	            case "setname": {
	            	s = NextToken();
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("name=" + params.get(0)); 
	            	return sbCompiled.toString();
	            }
	            case "opener": {
	            	s = NextToken();
	            	sbCompiled.append("opener");
	            	return sbCompiled.toString(); 
	            }
	            case "closed": {
	            	s = NextToken();
	            	sbCompiled.append("closed");
	            	return sbCompiled.toString(); 
	            }
	            case "innerheight": {
	            	s = NextToken();
	            	// The lowercase tokens are mapped to the camelCase names used by the browser
	            	// window object.
	            	sbCompiled.append("innerHeight");
	            	return sbCompiled.toString(); 
	            }
	            case "innerwidth": {
	            	s = NextToken();	            	
	            	sbCompiled.append("innerWidth");
	            	return sbCompiled.toString();
	            }
	            case "outerheight": {
	            	s = NextToken(); 
	            	sbCompiled.append("outerHeight");
	            	return sbCompiled.toString();
	            }
	            case "outerwidth": {
	            	s = NextToken(); 
	            	sbCompiled.append("outerWidth");
	            	return sbCompiled.toString(); 
	            }
	            case "pagexoffset": {
	            	s = NextToken(); 
	            	sbCompiled.append("pageXOffset"); 
	            	return sbCompiled.toString();
	            }
	            case "pageyoffset": {
	            	s = NextToken(); 
	            	sbCompiled.append("pageYOffset"); 
	            	return sbCompiled.toString();
	            }
	            case "screenleft": {
	            	s = NextToken(); 
	            	sbCompiled.append("screenLeft"); 
	            	return sbCompiled.toString();
	            }
	            case "screentop": {
	            	s = NextToken(); 
	            	sbCompiled.append("screenTop"); 
	            	return sbCompiled.toString();
	            }
	            case "screenx": {
	            	s = NextToken(); 
	            	sbCompiled.append("screenX"); 
	            	return sbCompiled.toString();
	            }
	            case "screeny": {
	            	s = NextToken();
	            	sbCompiled.append("screenY"); 
	            	return sbCompiled.toString();
	            }
// -------- functions -------------------- //
	            case "resizeby": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("resizeBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "resizeto": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("resizeTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString();
	            }
	            case "setinterval": {
	            	s = NextToken(); 
	            	// The flag is raised only around GetParams so that parsing the callback
	            	// parameter can see it. It is lowered again before any later call.
	            	IsInterval = true;
	            	params = GetParams(2, isCondition);
	            	IsInterval = false;
	            	sbCompiled.append("setInterval(" + params.get(0) + ", " + params.get(1) + ")");	            	
	            	return sbCompiled.toString();
	            }
	            case "settimeout": {
	            	s = NextToken();
	            	IsTimeout = true;
	            	params = GetParams(2, isCondition);
	            	IsTimeout = false;
	            	sbCompiled.append("setTimeout(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString();
	            }
	            case "cleartimeout": {
	            	s = NextToken(); 
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("clearTimeout(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "clearinterval": {
	            	s = NextToken();
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("clearInterval(" + params.get(0) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "scrollby": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("scrollBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "scrollto": {
	            	s = NextToken();
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("scrollTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "moveby": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("moveBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "moveto": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("moveTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "atob": {
	            	s = NextToken(); 
	            	// The code still emits atob after the deprecation message is logged.
	            	BA.LogError("DEPRECIATED: use BANano.Atob() instead");
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("atob(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "btoa": {
	            	s = NextToken(); 
	            	// The code still emits btoa after the deprecation message is logged.
	            	BA.LogError("DEPRECIATED: use BANano.Btoa() instead");
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("btoa(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "addeventlistener": {
	            	s = NextToken();
	            	params = GetParams(3, isCondition);
	            	sbCompiled.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
	            	return sbCompiled.toString();
	            }
	            case "removeeventlistener": {
	            	s = NextToken();
	            	params = GetParams(3, isCondition);
	            	sbCompiled.append("removeEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
	            	return sbCompiled.toString();
	            }
	            case "alert": {
	            	s = NextToken(); 
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("alert(" + params.get(0) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "confirm": {
	            	s = NextToken(); 
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("confirm(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "prompt": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append("prompt(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "open": {
	            	s = NextToken();
	            	params = GetParams(4, isCondition);
	            	// Four parameters are always read, so all four must be present in the source
	            	// call.
	            	sbCompiled.append("open(" + params.get(0) + ", " + params.get(1) + "," + params.get(2) + ", " + params.get(3) + ")");
	            	return sbCompiled.toString();
	            }
	            case "close": {
	            	s = NextToken(); 
	            	sbCompiled.append("close()");
	            	return sbCompiled.toString(); 
	            }
	            case "focus": {
	            	s = NextToken(); 
	            	sbCompiled.append("focus()");
	            	return sbCompiled.toString(); 
	            }
	            case "blur": {
	            	s = NextToken();
	            	sbCompiled.append("blur()");
	            	return sbCompiled.toString(); 
	            }
	            case "stop": {
	            	s = NextToken();
	            	sbCompiled.append("stop()");
	            	return sbCompiled.toString(); 
	            }
	            case "print": {
	            	s = NextToken(); 
	            	sbCompiled.append("print()");
	            	return sbCompiled.toString(); 
	            }
	            case "frameelement": {
	            	s = NextToken(); 
	            	sbCompiled.append("frameElement");
	            	return sbCompiled.toString(); 
	            }	            
	            case "cancelanimationframe": {
	            	s = NextToken();
	            	params = GetParams(1, isCondition);
	            	sbCompiled.append("cancelAnimationFrame(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "requestanimationframe": {
	            	s = NextToken();
	            	//the requested method has to exist in the module
	            	params = GetParams(2, isCondition);
	            	// A reference ending in "_" plus the lowercased module name is replaced by
	            	// BANano.Self. This makes the callback resolve on the current instance.
	            	String paramPre = params.get(0);
	            	//if param(0) is the this pointer add the current Self pointer
	            	if (paramPre.endsWith("_" + module.ModuleName.toLowerCase()))
	            		paramPre = BANano.Self;
	            	
	            	//now find the method in our methods
	            	BANanoMethod requestedMethod = FindMethod(method, true, paramPre, params.get(1).toLowerCase());
	            	if (requestedMethod == null) {
	            		// A mapped source line is used when both a map entry and a debug prefix
	            		// exist. Otherwise the warning cites the module, method and line number
	            		// directly.
	            		DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
	            		if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {					    		
	            			BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + "The method RequestAnimationFrame in " + method.mB4JName + " can not find '" + params.get(1) + "'!");
	            		}
	            		else {//use line map
	    					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method RequestAnimationFrame in " + method.mB4JName + " can not find '" + params.get(1) + "'!", -29696);					    			
	    				}
	            	}
	            	else {
	            		// For a target of self and a name of "Tick", this gives
	            		// requestAnimationFrame(self[("Tick").toLowerCase()]).
	            		sbCompiled.append("requestAnimationFrame(" + paramPre + "[(" + params.get(1) + ").toLowerCase()])");
	            	}
	            	
	            	// If the method is not found, only the warning is produced and the call itself
	            	// is left out.
	            	return sbCompiled.toString();
	            }
	            case "getname": {
	            	s = NextToken(); 
	            	sbCompiled.append("name");
	            	return sbCompiled.toString();	            	
	            }
	            case "addeventlisteneropen": {
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	// This emits only the opening "name=function(args) {". The body follows on
	            	// later lines and must be closed by closeeventlistener.
	            	sbCompiled.append(RemoveOuterQuotes(params.get(0)) + "=function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
	            	// Marks this line as a block opener so the caller can treat the output as a
	            	// control word.
	            	LastProcessedControlWord = true;
	            	return sbCompiled.toString(); 
	            }
	            case "addeventlisteneropenasync": {	            	
	            	// The warning is checked before the token is consumed, so LineNumber still
	            	// refers to this source line.
	            	if (BANano.mShowWarningsUnsupportedForOldBrowsers == true && (ForBuild != 2) && !BANano.IgnoreWarningsOldBrowsers) {
	    				//use code map	    				   				
	    				DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
	    				if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {					    		
	    					BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + "The method AddEventlistenerOpenAsync will not work in old browsers!");
	    				}
	    				else {//use line map
	    					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddEventlistenerOpenAsync will not work in old browsers!", -29696);					    			
	    				}
	    			}
	            	//end old browser check
	            	s = NextToken(); 
	            	params = GetParams(2, isCondition);
	            	sbCompiled.append(RemoveOuterQuotes(params.get(0)) + "=async function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
	            	LastProcessedControlWord = true;
	            	return sbCompiled.toString(); 
	            }
	            case "closeeventlistener": {
	            	s = NextToken(); 
	            	LastProcessedControlWord = true;
	            	// Returns only the closing brace. Anything compiled earlier in this chain is
	            	// dropped.
	            	return "};";
	            }

// ---------- up to processing end ------------ //
	            case "": //pointing to an empty token
	            	// Operators, keywords, brackets and separators end the chain without being
	            	// consumed, so the calling expression parser handles them.
	            	return sbCompiled.toString();
	        	//if no more tokens process upto now
	            case "then": return sbCompiled.toString();
	            case "else": return sbCompiled.toString();            
	            case "or": return sbCompiled.toString();
	            case "and": return sbCompiled.toString();
	            case "=": return sbCompiled.toString();
	            case "<>": return sbCompiled.toString();
	            case "!=": return sbCompiled.toString();
	            case ">": return sbCompiled.toString();
	            case "<": return sbCompiled.toString();
	            case ">=": return sbCompiled.toString();
	            case "<=": return sbCompiled.toString();		            		            	
	            case "+": return sbCompiled.toString();
	            case "-": return sbCompiled.toString();
	            case "*": return sbCompiled.toString();
	            case "/": return sbCompiled.toString();		            		            	
	            case "(": return sbCompiled.toString();
		            case ")": return sbCompiled.toString();
	            case "[": return sbCompiled.toString();
	            case "]": return sbCompiled.toString();
	            case ":": return sbCompiled.toString();
	            case ",": return sbCompiled.toString();
	            case "is": return sbCompiled.toString();
		            case "false": return sbCompiled.toString();
		            case "true": return sbCompiled.toString();	            
	            default: {	            	
	            	// Unknown tokens also end the chain without being consumed.
	            	return sbCompiled.toString();
	            }
	        }
	        // Re-reads the token at the new index after a case that continues the chain.
	        s = PeekToken(index);
		}
	}

	/**
	 * Translates a URL method chain to JavaScript.
	 * initialize creates new URL(url, base), or new URL(url)
	 * when base is empty or null.
	 */
	protected String ProcessBANanoURL(BANanoMethod method,
			BANanoVariable var, boolean isCondition, 
			String prefix) {
		StringBuilder fullBuilder = new StringBuilder();
		String line = PeekToken(index);
		ArrayList<String> allTokens = new ArrayList<String>();
		boolean processComplete = false;
		while (!processComplete) {
			//log tokens processed
			if (ShowDebug) {
				BA.Log(String.format(
						"[%s:%s] ProcessBANAnoURL() -> Process (index=%s): %s", 
						module.ModuleName, LineNumber, index, line));
			}
			switch (line) {
				case "gethref":{
					// The method name is consumed before GetParams, so parameter reading starts
					// after it. Every getter and setter returns at once, ending the chain.
					NextToken();
					fullBuilder.append("href");
					return fullBuilder.toString();
				}
				case "sethref":{
					NextToken();
					fullBuilder.append("href=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethost":{
					NextToken();
					fullBuilder.append("host");
					return fullBuilder.toString();
				}
				case "sethost":{
					NextToken();
					fullBuilder.append("host=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethostname":{
					NextToken();
					fullBuilder.append("hostname");
					return fullBuilder.toString();
				}
				case "sethostname":{
					NextToken();
					fullBuilder.append("hostname=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getorigin":{
					NextToken();
					fullBuilder.append("origin");
					return fullBuilder.toString();
				}
				case "getpathname":{
					NextToken();
					fullBuilder.append("pathname");
					return fullBuilder.toString();
				}
				case "setpathname":{
					NextToken();
					fullBuilder.append("pathname=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getport":{
					NextToken();
					fullBuilder.append("port");
					return fullBuilder.toString();
				}
				case "setport":{
					NextToken();
					fullBuilder.append("port=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getprotocol":{
					NextToken();
					fullBuilder.append("protocol");
					return fullBuilder.toString();
				}
				case "setprotocol":{
					NextToken();
					fullBuilder.append("protocol=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getsearch":{
					NextToken();
					fullBuilder.append("search");
					return fullBuilder.toString();
				}
				case "setsearch":{
					NextToken();
					fullBuilder.append("search=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethash":{
					NextToken();
					fullBuilder.append("hash");
					return fullBuilder.toString();
				}
				case "sethash":{
					NextToken();
					fullBuilder.append("hash=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getsearchparams":{
					NextToken();
					fullBuilder.append("searchParams");
					return fullBuilder.toString();
				}
				case "tojson":{
					NextToken();
					fullBuilder.append("toJSON()");
					return fullBuilder.toString();
				}
				case "tostring":{
					NextToken();
					fullBuilder.append("toString()");
					return fullBuilder.toString();
				}
				// Consumes the token and returns what was built so far without appending anything.
				case "result":{
					NextToken();
					return fullBuilder.toString();
				}
				case "createobjecturl":{
					NextToken();
					fullBuilder.append("createObjectURL(" + GetParams(1, isCondition).get(0) + ")");
					return fullBuilder.toString();
				}
				case "revokeobjecturl":{
					NextToken();
					fullBuilder.append("revokeObjectURL(" + GetParams(1, isCondition).get(0) + ")");
					return fullBuilder.toString();
				}
				case "getusername":{
					NextToken();
					fullBuilder.append("username");
					return fullBuilder.toString();
				}
				case "setusername":{
					NextToken();
					fullBuilder.append("username=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getpassword":{
					NextToken();
					fullBuilder.append("password");
					return fullBuilder.toString();
				}
				case "setpassword":{
					NextToken();
					fullBuilder.append("password=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "initialize":{
					NextToken();
					List<String> params = GetParams(2, isCondition);
					fullBuilder.setLength(0);
					// An empty string literal or null as the second parameter selects the
					// one-argument constructor, e.g. params ("u", "") give prefix + name +
					// "=new URL(u)".
					if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
						fullBuilder.append(prefix + var.getJSName() 
							+ "=new URL(" + params.get(0) + ")");
					} else {
						fullBuilder.append(prefix + var.getJSName() 
							+ "=new URL(" + params.get(0) + ", " + params.get(1) + ")");
					}
					return fullBuilder.toString();
				}
				// Operators, keywords, separators and the empty token end the chain without being
				// consumed, so the caller still sees them at index.
				case ":":
				case "(":
				case ")":
				case "[":
				case "]":
				case "=":
				case "<":
				case ">":
				case "!=":
				case ">=":
				case "/":
				case "<>":
				case "<=":
				case "and":
				case "as":
				case "is":
				case "else":
				case "then":
				case "or":
				case "*":
				case ",":
				case "+":
				case "":
				case "-":
					//end process
					processComplete = true;
					break;
				case ".":{
					NextToken();
					//first dot: start with the variable's name
					if (fullBuilder.toString().equals("") && var != null) {
						fullBuilder.append(prefix + var.getJSName());
					}
					//no dot before bracket accessors, result or as
					String nextToken = PeekToken(index);
					// getfield, setfield and runmethod emit bracket accessors like x["a"], and
					// result emits nothing, so a dot before them would produce invalid JavaScript.
					if (!nextToken.equals("getfield") && !nextToken.equals("setfield")
							&& !nextToken.equals("runmethod")
							&& !nextToken.equals("result")
							&& !nextToken.equals("as")) {
						fullBuilder.append(".");
					}
					break;
				}
				case "true":
				case "false":{
					//end process
					processComplete = true;
					break;
				}
				case "setfield":{
					NextToken();
					List<String> methodParams = GetParams(2, isCondition);
					fullBuilder.append("[" + methodParams.get(0) + "]=" + methodParams.get(1));
					return fullBuilder.toString();
				}
				case "getfield":{
					NextToken();
					List<String> methodParams = GetParams(1, isCondition);
					fullBuilder.append("[" + methodParams.get(0) + "]");
					// Unlike setfield, this breaks instead of returning, so accessors can chain:
					// two GetField calls with "a" and "b" give x["a"]["b"].
					break;
				}
				case "runmethod":{
					NextToken();
					List<String> methodParams = GetParams(2, isCondition);
					//if method only
					if (methodParams.get(1).equals("\"\"") || methodParams.get(1).equalsIgnoreCase("null")) {
						fullBuilder.append("[" + methodParams.get(0) + "]()");
						break;
					}
					fullBuilder.append("[" + methodParams.get(0) + "](" + RemoveOuterSquareBrackets(methodParams.get(1)) + ")");
					break;
				}
				default:
					//end process
					processComplete = true;
					break;
			}//switch
			// Peek only when continuing, so a terminating token is never read past.
			if (!processComplete) {
				line = PeekToken(index);
			}
		}
		return fullBuilder.toString();
	}

	/**
	 * Turns a call on a router variable into Navigo JavaScript. Only one member is handled per
	 * call. An empty string is returned when the token ends the expression or the member is not
	 * known.
	 */
	protected String ProcessBANanoRouter(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder jl = new StringBuilder();
		List<String> params = new ArrayList<String>();
		String token = PeekToken(index);
		String instanceName = "";
		// A "." is skipped and the next token is examined. Every other token ends the loop, either
		// emitting code or ending it as a terminator.
		nxt: while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANanoRouter() -> Process (index=" + index + "): " + token);
			}
			switch (token) {
			case "+":
			case "-":
			case "*":
			case "/":
			case "(":
			case ")":
			case ",":
			case "[":
			case "]":
			case ">":
			case "<":
			case "<=":
			case ">=":
			case "<>":
			case "!=":	
			case "=":
			case "as":
			case "is":
			case "then":
			case "else":
			case "and":
			case "or":
			case ":":
			case "true":
			case "false":
			case "":
				break nxt;
			case ".":
				NextToken();
				token = PeekToken(index);
				break;
			case "initialize":
				BANano.NeedsRouter = true;
				NextToken();
				params = GetParams(2,isCondition);
				final String routerOptions;
				// The second argument adds strategy 'ALL' only when it is literally true. Hash
				// routing is always on.
				if (params.get(1).toLowerCase().equals("true")) {
					routerOptions = ",{strategy: 'ALL', hash: true})";
				} else {
					routerOptions = ", {hash: true})";
				}
				jl.append(prefix + var.getJSName() + "=new Navigo(" + params.get(0) + routerOptions);
				break nxt;
			case "notfound":{
				NextToken();
				params = GetParams(2,isCondition);
				instanceName = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(0).toLowerCase());
				// An argument of "" or null means the instance is initialized with no arguments.
				// Otherwise the argument goes through RemoveOuterSquareBrackets and becomes the
				// initialize argument list.
				if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
					jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(0).toLowerCase()) + ";");
					jl.append(instanceName + ".initialize();");
					jl.append(prefix + var.getJSName());
					jl.append(".notFound(function(data) {");
					jl.append(instanceName + ".banano_routerhandle(data.url, data.data,data.params);})");
				}
				else{
					jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(0).toLowerCase()) + ";");
					jl.append(instanceName + ".initialize(" + RemoveOuterSquareBrackets(params.get(1)) + ");");
					jl.append(prefix + var.getJSName());
					jl.append(".notFound(function(data) {");
					jl.append(instanceName + ".banano_routerhandle(data.url, data.data, data.params);})");
				}
				break nxt;
			}
			case "addroute":{
				NextToken();
				// This is set for every addroute, before the fourth argument is checked, so the
				// method is marked async even when the route loads no HTML.
				method.NeedsAsync = true;
				params = GetParams(4,isCondition);
				// When the fourth argument is true, the handler is async. It awaits the route's
				// HTML and then wires the class's globals in window.onload.
				if (params.get(3).toLowerCase().equals("true")) {
					// The class is looked up in lower case with its quotes removed, so it matches
					// the second argument regardless of case.
					final BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(RemoveOuterQuotes(params.get(1)).toLowerCase(), null);
					if (tmpModule == null) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "Class " + params.get(1) + " not found!", Common.Colors.Red);
						} else {
							BA.LogError("[ERROR]: Class " + params.get(1) + " not found!");
						}
						// A missing class drops the whole statement here. The non-HTML branch
						// below only logs it and still emits the route.
						return "";
					}
					final StringBuilder eventsSB = new StringBuilder();
					// A global with both flags gets two assignments, and the BANAAE one is written
					// last.
					for (Map.Entry<String, BANanoVariable> entry : tmpModule.GlobalVariables.entrySet()) {
						final BANanoVariable mv = entry.getValue();
						if (mv.IsBANanoAuto) {
							eventsSB.append("_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + "." + mv.getJSName() + "=BANAAEU('" + mv.OrigB4JName.toLowerCase() + "', _banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ");");
						}
						if (mv.IsBANanoJQ) {
							eventsSB.append("_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + "." + mv.getJSName() + "=BANAAE('" + mv.OrigB4JName.toLowerCase() + "', _banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ");");
						}					
					}
					final String _url;
					String _routeUrl = RemoveOuterQuotes(params.get(0));
					// This builds a relative page path. "/about" and "about/" both give
					// "./about/index.html", while "page.HTM" stays "./page.HTM".
					if (_routeUrl.startsWith("/")) {
						_url = "." + _routeUrl;
					} else {
						_url = "./" + _routeUrl;
					}
					final String _actualUrl;
					if (!_url.toLowerCase().endsWith(".html") && !_url.toLowerCase().endsWith(".htm")) {
						if (_url.endsWith("/")) {
							_actualUrl = _url + "index.html";
						} else {
							_actualUrl = _url + "/index.html";
						}
					} else {
						_actualUrl = _url;
					}
					final String loadPageAndEvents = "await BANLoadHTML(\"" + _actualUrl + "\");window.onload = function() {" + eventsSB.toString();
					// The instance variable name is "_banano_" plus b4jName and the class name,
					// all in lower case.
					instanceName = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase());
					if (params.get(2).equals("\"\"") || params.get(2).equalsIgnoreCase("null")) {
						jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ";");
						jl.append(instanceName + ".initialize();");
						jl.append(prefix + var.getJSName() + ".on(" + params.get(0) + ", async function(data) {");
						jl.append(loadPageAndEvents + instanceName + ".banano_routerhandle(data.url,data.data, data.params);};});");
					} else {	
						jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ";");
						jl.append(instanceName + ".initialize(" + RemoveOuterSquareBrackets(params.get(2)) + ");");
						jl.append(prefix + var.getJSName() + ".on(" + params.get(0) + ", async function(data) {");
						jl.append(loadPageAndEvents + instanceName + ".banano_routerhandle(data.url, data.data, data.params);};});");
					}
					// Leaving the route continues only if the instance has no
					// banano_routerleaving, or if that function returns a truthy value.
					jl.append(prefix + var.getJSName() + ".addLeaveHook(" + params.get(0) + ", function(done, data) {if (typeof " + instanceName + "[\"banano_routerleaving\"]===\"function\") {if (" + instanceName + ".banano_routerleaving()) {done()};} else {done();}})");
				} else {
					final BANanoModule tmpModule  = BANano.BANanoModules.getOrDefault(RemoveOuterQuotes(params.get(1)).toLowerCase(), null);
					if (tmpModule == null) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "Class " + params.get(1) + " not found!", Common.Colors.Red);
						} else {
							BA.LogError("[ERROR]: Class " + params.get(1) + " not found!");
						}
					}
					instanceName = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase());
					if (params.get(2).equals("\"\"") || params.get(2).equalsIgnoreCase("null")) {
						jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ";");
						jl.append(instanceName + ".initialize();");
						jl.append(prefix + var.getJSName() + ".on(" + params.get(0) + ", function(data) {");
						jl.append(instanceName + ".banano_routerhandle(data.url,data.data, data.params);});");
					} else {
						jl.append("var " + instanceName + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(params.get(1).toLowerCase()) + ";");
						jl.append(instanceName + ".initialize(" + RemoveOuterSquareBrackets(params.get(2)) + ");");
						jl.append(prefix + var.getJSName() + ".on(" + params.get(0) + ", function(data) {");
						jl.append(instanceName + ".banano_routerhandle(data.url, data.data, data.params);});");
					}
					jl.append(prefix + var.getJSName() + ".addLeaveHook(" + params.get(0) + ", function(done, data) {if (typeof " + instanceName + "[\"banano_routerleaving\"]===\"function\") {if (" + instanceName + ".banano_routerleaving()) {done()};} else {done();}})");
				}
				break nxt;
			}
			// navigate changes the URL and runs its route; start only runs the route of the url.
			case "navigate":
				NextToken();
				params = GetParams(1,isCondition);
				jl.append(prefix + var.getJSName() + ".navigate(" + params.get(0) + ")");
				break nxt;
			case "start":
				NextToken();
				params = GetParams(1,isCondition);
				jl.append(prefix + var.getJSName() + ".resolve(" + params.get(0) + ")");
				break nxt;
			case "getcurrentlocation":
				NextToken();
				jl.append(prefix + var.getJSName() + ".getCurrentLocation()");
				break nxt;
			case "remove":
				NextToken();
				params = GetParams(1,isCondition);
				jl.append(prefix + var.getJSName() + ".off(" + params.get(0) + ")");
				break nxt;
			default: {
				break nxt;
			}
			}
		}
		return jl.toString();
	}

    /**
     * Builds the JavaScript text for a chain of history members, starting at the token at index.
     * Only ".", getfield and runmethod keep the loop going. Every other case returns, so the chain
     * ends at the first operator, separator, keyword or unknown token.
     */
    protected String ProcessBANanoHistory(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix ) {
        StringBuilder historyLine = new StringBuilder();
        String token  = PeekToken(index);
        List<String> params = new ArrayList<String>();
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANanoHistory() -> Process (index=" + index +  "): " + token);
            }
            switch (token) {
                case "+":
                case "-":
                case "/":
                case "*":
                case "(":
                case ")":
                // The empty token also ends the chain and returns whatever has been built so far.
                case "":
                case ">":
                case "<":
                case "=":
                case "<>":
                case ">=":
                case "<=":
                case "!=":
                case "is":
                case "then":
                case "or":
                case "[":
                case "]":
                case "and":
                case "else":
                case ",":
                case ":":
                case "true":
                case "false":
                case "as":
                    return historyLine.toString();
                case "go":
                    NextToken();
                    historyLine.append("go");
                    return historyLine.toString();
                case "back":
                    NextToken();
                    historyLine.append("back()");
                    return historyLine.toString();
                case "forward":
                    NextToken();
                    historyLine.append("forward()");
                    return historyLine.toString();
                case "length":
                    NextToken();
                    historyLine.append("length");
                    return historyLine.toString();
                case "pushstate":
                    NextToken();
                    // GetParams must return at least two entries here, or get(1) throws.
                    params = GetParams(2, isCondition);
                    // The middle argument is always written as null. For example, params a and b
                    // give pushState(a,null,b).
                    historyLine.append( "pushState(" + params.get(0) +",null," + params.get(1) + ")");
                    return historyLine.toString();
                case "getstate":
                    NextToken();
                    historyLine.append( "state");
                    return historyLine.toString();
                case "replacestate":
                    NextToken();
                    params = GetParams(2, isCondition);
                    historyLine.append( "replaceState(" + params.get(0) +",null," + params.get(1) + ")");
                    return historyLine.toString();
                case "result":
                    NextToken();
                    // The result token is consumed but adds nothing to the output.
                    return historyLine.toString();
                case "runmethod":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // An empty string literal or null as the argument list gives a call with no
                    // arguments.
                    if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null") ) {
                        historyLine.append("[" + params.get(0) + "]()");
                    } else {
                        historyLine.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
                    }
                    // The next token is read again so that further members can chain onto this
                    // call.
                    token  = PeekToken(index);
                    continue;
                case "getfield":
                    NextToken();
                    params = GetParams(1, isCondition);
                    historyLine.append("[" + params.get(0) + "]");
                    token  = PeekToken(index);
                    continue;
                case "setfield":
                    NextToken();
                    params = GetParams(2, isCondition);
                    historyLine.append("[" + params.get(0) + "]=" + params.get(1));
                    return historyLine.toString();
                case ".":
                    NextToken();
                    if (historyLine.toString().equals("") ) {
                        // only prefix the variable name when nothing has been emitted yet
                        if (var != null) {
                            historyLine.append( prefix + var.getJSName());
                        }
                    }
                    String nextToken = PeekToken(index);
                    // No dot is written before these tokens. getfield, setfield and runmethod emit
                    // bracket access like [name], and result and as add nothing here.
                    if ( nextToken.equals("getfield") || nextToken.equals("setfield") || nextToken.equals("runmethod") || nextToken.equals("result") || nextToken.equals("as")) {
                        // do nothing
                    } else {
                        historyLine.append(".");
                    }
                    token  = PeekToken(index);
                    continue;
                default:
                    return historyLine.toString();
            }
        }
    }

	/**
	 * Turns one BANanoPromise statement into JavaScript, token by token from index. Each case
	 * either returns a finished fragment or breaks to keep extending the chain in sb.
	 */
	protected String ProcessBANanoPromise(BANanoMethod method, BANanoVariable var, boolean isCondition,
			String prefix) {
		List<String> strList = new ArrayList<String>();
		String newline = "\n";
		// In release builds the callsub output stays on a single line.
		if (!BA.debugMode) {
			newline = "";
		}
		String thisWord = "";
		String promisevar = var.getJSName();
		StringBuilder sb = new StringBuilder();
		thisWord = PeekToken(index);
		while (true) {
			if (ShowDebug)
				BA.Log(String.format("[%s:%d] ProcessBANanoPromise() -> Process (index=%d): %s", module.ModuleName,
						LineNumber, index, thisWord));
			switch (thisWord) {
			case "newstart":
				// get rid of our word
				NextToken();
				LastProcessedControlWord = true;
				// IsPromified counts open new Promise wrappers, and only newend lowers it. Each
				// newstart or newstartwait needs a matching newend to keep the count balanced.
				method.IsPromified += 1;
				sb.setLength(0);
				sb.append(prefix + promisevar + " = new Promise(function(resolve,reject) {");
				return sb.toString();
			case "newstartwait":
				// get rid of our word
				NextToken();
				LastProcessedControlWord = true;
				method.IsPromified += 1;
				sb.setLength(0);
				sb.append(prefix + promisevar + " = new Promise(async function(resolve,reject) {");
				return sb.toString();
			case "end":
				NextToken();
				// the rest of the line is consumed
				index = Words.size();
				LastProcessedControlWord = true;
				// Clearing both markers means a later then on the same promise opens a fresh chain
				// with promise.then(...) instead of "}).then(".
				method.PromiseHasThen.remove(prefix + promisevar);
				method.InPromiseThenElse.remove(prefix + promisevar);
				return "});";
			case "newend":
				// get rid of our word
				NextToken();
				LastProcessedControlWord = true;
				method.IsPromified -= 1;
				return "});";
			// This deliberately falls through into "then". thisWord still holds "thenwait", which
			// selects the async callback below.
			case "thenwait":
				if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
						// we have a mapped line and prefix set so we log this
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
								"The method ThenWait will not work in old browsers!", -29696);
					} else {
						BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": "
								+ LineNumber + "] The method ThenWait will not work in old browsers!");
					}
				}
			case "then":
				// get rid of our word
				NextToken();
				// now lets get our parameters
				strList = GetParams(1, isCondition);
				LastProcessedControlWord = true;
				method.InPromiseThenElse.put(prefix + promisevar, true);
				// thenwait gets an async callback
				String thenFunction = thisWord.equals("thenwait") ? "async function(" : "function(";

				// An empty string or null argument gives a callback with no parameter.
				if (strList.get(0).equals("\"\"") || strList.get(0).equalsIgnoreCase("null")) {
					String co = "";
					// The first then on a promise starts the chain. Each later one closes the
					// previous callback with "})" before chaining, tracked per prefix plus
					// promise name.
					if (method.PromiseHasThen.containsKey(prefix + promisevar)) {
						co = "}).then(" + thenFunction + ") {";
					} else {
						co = prefix + promisevar + ".then(" + thenFunction + ") {";
					}
					promisevar = prefix + promisevar;
					method.PromiseHasThen.put(promisevar, true);
					return co;
				} else {
					String co = "";
					if (method.PromiseHasThen.containsKey(prefix + promisevar)) {
						co = "}).then(" + thenFunction + strList.get(0) + ") {";
					} else {
						co = prefix + promisevar + ".then(" + thenFunction + strList.get(0) + ") {";
					}
					promisevar = prefix + promisevar;
					method.PromiseHasThen.put(promisevar, true);
					return co;
				}
			// This falls through to "finally", and thisWord decides the async variant.
			case "finallywait":
				if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
						// we have a mapped line and prefix set so we log this
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
								"The method FinallyWait will not work in old browsers!", -29696);
					} else {
						BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": "
								+ LineNumber + "] The method FinallyWait will not work in old browsers!");
					}
				}
			case "finally":
				NextToken();

				// the rest of the line is consumed
				index = Words.size();
				LastProcessedControlWord = true;
				method.InPromiseThenElse.put(prefix + promisevar, true);
				if (thisWord.equals("finallywait")) {
					return "}).finally(async function() {";
				} else {
					return "}).finally(function() {";
				}
			// This falls through to "else", and thisWord decides the async variant.
			case "elsewait":
				if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
						// we have a mapped line and prefix set so we log this
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
								"The method ElseWait will not work in old browsers!", -29696);
					} else {
						BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": "
								+ LineNumber + "] The method ElseWait will not work in old browsers!");
					}
				}
			case "else":
				NextToken();
				strList = GetParams(1, isCondition);
				LastProcessedControlWord = true;
				method.InPromiseThenElse.put(prefix + promisevar, true);
				if (thisWord.equals("elsewait")) {
					if (strList.get(0).equals("\"\"") || strList.get(0).equalsIgnoreCase("null")) {
						return "}).catch(async function() {";
					} else {
						return String.format("}).catch(async function(%s) {", strList.get(0));
					}

				} else {
					if (strList.get(0).equals("\"\"") || strList.get(0).equalsIgnoreCase("null")) {
						return "}).catch(function() {";
					} else {
						return String.format("}).catch(function(%s) {", strList.get(0));
					}
				}
			// An operator or keyword ends the promise expression. The token is left unconsumed for
			// the caller, and whatever was built so far is returned.
			case "(":
			case ")":
			case "[":
			case "]":
			case ",":
			case "+":
			case "-":
			case "*":
			case "/":
			case "<":
			case ">":
			case ":":
			case "=":
			case "<>":
			case "!=":
			case "<=":
			case ">=":
			case "or":
			case "and":
			case "is":
			case "as":
			case "true":
			case "false":
				return sb.toString();
			case "callsub":
				// we need to grab our method
				// get rid of the call
				NextToken();
				// get the params
				strList = GetParams(3, isCondition);
				String m = strList.get(0);
				// A quoted module name is unquoted and lowercased before the lookup. A bare
				// expression is kept as written.
				if (m.startsWith("\"")) {
					m = RemoveOuterQuotes(m).toLowerCase();
				}
				BANanoMethod method2call = FindMethod(method, true, m, strList.get(1).toLowerCase());
				// mark the module
				if (method2call != null) {
					// check to see if this module exist in out list of used Modules
					Map usedByModule = method2call.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
					if (usedByModule == null) {
						usedByModule = new LinkedHashMap();
					}
					usedByModule.put(this.module.ModuleName, true);
					method2call.UsedBy.put(method.mB4JName.toLowerCase(), usedByModule);

					// make sure this is async since we use callsub
					method2call.IsPromise = true;
					MarkAllMethods(method2call, strList.get(1), true);
				} else {
					MarkAllMethods(method, strList.get(1), false);
				}
				// fix to our name Self
				if (m.endsWith("_" + module.ModuleName.toLowerCase())) {
					m = BANano.Self;
				}
				sb.setLength(0);
				// The method name is lowercased at run time. For example, callsub with ("mod",
				// "Go", null) on promise p gives p=BANanoPromise();
				// mod[("Go").toLowerCase()](p,Self). Arguments, when present, come before the
				// promise and Self.
				if (strList.get(2).equals("\"\"") || strList.get(2).equalsIgnoreCase("null")) {
					sb.append(prefix + promisevar + "=BANanoPromise();" + newline + m + "[(" + strList.get(1)
							+ ").toLowerCase()](" + prefix + promisevar + "," + BANano.Self + ")");
				} else {
					sb.append(prefix + promisevar + "=BANanoPromise();" + newline + m + "[(" + strList.get(1)
							+ ").toLowerCase()](" + RemoveOuterSquareBrackets(strList.get(2)) + "," + prefix
							+ promisevar + "," + BANano.Self + ")");

				}
				return sb.toString();
			case "runmethod":
				NextToken();
				// get the params
				strList = GetParams(2, isCondition);
				if (strList.get(1).equals("\"\"") || strList.get(1).equalsIgnoreCase("null")) {
					sb.append(String.format("[%s]()", strList.get(0)));
				} else {
					sb.append(String.format("[%s](%s)", strList.get(0), RemoveOuterSquareBrackets(strList.get(1))));
				}
				// runmethod and getfield only extend sb, so a following member access or call can
				// be chained on.
				break;
			case "setfield":
				// process our set field
				NextToken();
				// we need the result of this
				strList = GetParams(2, isCondition);
				// setfield is an assignment, so nothing can follow it and it returns straight
				// away.
				sb.append(String.format("[%s]=%s", strList.get(0), strList.get(1)));
				// wrap up
				return sb.toString();
			case "getfield":
				// process our get field
				NextToken();
				// we need the result of this
				strList = GetParams(1, isCondition);
				sb.append(String.format("[%s]", strList.get(0)));
				break;
			case "result":
				// get rid of the token
				NextToken();
				return sb.toString();
			// A dot before getfield, runmethod, setfield or result is dropped because those emit
			// bracket access. A dot before "as" is also dropped.
			case ".":
				// skip the dot, it is only kept before a plain member
				NextToken();
				// the variable is written at the first dot
				if (sb.length() == 0) {
					sb.append(prefix + promisevar);
				}
				String nextToken = PeekToken(index);
				switch (nextToken) {
				case "getfield":
				case "runmethod":
				case "result":
				case "setfield":
					break;
				case "as":
					break;
				default:
					sb.append(".");
				}
				break;
			case "return":
				NextToken();
				// now lets get our parameters
				strList = GetParams(1, isCondition);
				return "return " + strList.get(0);
			default:
				return sb.toString();
			}
			// get the next word
			thisWord = PeekToken(index);
		}
	}

    //
    // === Feed the parameters to the fetch method
    //
    protected String ProcessBANanoFetch(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix)
    {
        StringBuilder fetchBuffer = new StringBuilder();
        String fetchWord = PeekToken(index); // get the first token
        List<String> terms = new ArrayList<>();
        //
        // === We need fetch
        //
        BANano.NeedsFetch = true;
        module.ModuleNEEDS.put("FETCH", true);
        //
        // === Process all the tokens that make up the command.
        //
        while (true)
        {
            if (ShowDebug) {BA.Log("["+module.ModuleName+":" + LineNumber + "]" + " ProcessBANanoFetch() -> Process (index="+index+"): " + fetchWord);}
            switch (fetchWord)
            {
                // setfield produces an assignment, so nothing can follow it and the expression
                // returns at once.
                case "setfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,isCondition);
                    fetchBuffer.append("[" + terms.get(0) + "]=" + terms.get(1));
                    return fetchBuffer.toString();
                }
                // getfield, runmethod and the dot break out of the switch instead of returning, so
                // the loop peeks at the next token and keeps extending the expression.
                case "getfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    fetchBuffer.append("[" + terms.get(0) + "]");
                    break;
                }
                case "runmethod":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,isCondition);
                    // A second parameter of "" or null makes a call with no arguments. For
                    // example, terms ["\"json\"", "null"] give ["json"](). Otherwise the outer
                    // square brackets are stripped from the argument list.
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        fetchBuffer.append("[" + terms.get(0) + "]()");
                    }
                    else
                    {
                        fetchBuffer.append("[" + terms.get(0) + "](" + RemoveOuterSquareBrackets(terms.get(1)) + ")");
                    }
                    break;
                }
                case "initialize":
                {
                    StringBuilder myFetchBuffer = new StringBuilder();
                    fetchWord = NextToken();
                    terms = GetParams(2,isCondition);
                    myFetchBuffer.append("fetch(" + terms.get(0));
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        myFetchBuffer.append(")");
                    }
                    else
                    {
                        myFetchBuffer.append("," + terms.get(1) + ")");
                    }
                    //
                    // === we have fetch Options
                    //
                    if (PeekToken(index).equals("."))
                    {
                        fetchWord = NextToken();
                        //
                        // === Get the field, property or method name
                        //
                        String nextToken = PeekToken(index);
                        //
                        // === if the next word is:
                        //
                        if (nextToken.equals("getfield") ||
                                nextToken.equals("setfield") ||
                                nextToken.equals("runmethod") ||
                                nextToken.equals("result") ||
                                nextToken.equals("as"))
                        {}
                        else
                        {
                            myFetchBuffer.append(".");
                        }
                        myFetchBuffer.append(ProcessBANanoPromise(method, var,isCondition,prefix));
                    }
                    // The result is an assignment, such as resp=fetch(url) or resp=fetch(url,opts)
                    // for a JS name of resp and an empty prefix.
                    return prefix+var.getJSName() + "=" + myFetchBuffer.toString();
                }
                // Operators, separators and the keywords true, false, is and as end the fetch
                // expression. They are left unconsumed and the text built so far is returned.
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=":
                case "=":
                case "/":
                case "false":
                case "true":
                case "is":
                case "as":
                case "+":
                case "-":
                case "*":
                case "and":
                case "or":
                case ",":
                case "[":
                case "]":
                case ":":
                {
                    return fetchBuffer.toString();
                }
                case "return":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    return "return " + terms.get(0);
                }
                case "result":
                {
                    fetchWord = NextToken();
                    return fetchBuffer.toString();
                }
                case ".":
                {
                    fetchWord = NextToken();
                    // The variable name is written only when the dot is the first term. Later dots
                    // append to what is already built. A null variable skips this step.
                    if (fetchBuffer.toString().equals("") && var != null)
                    { // first term of the expression
                        fetchBuffer.append(prefix+var.getJSName());
                    }
                    //
                    // === Get the field, property or method name
                    //
                    String myWord = PeekToken(index);
                    //
                    // === if the next word is:
                    //
                    if (myWord.equals("getfield") ||
                            myWord.equals("setfield") ||
                            myWord.equals("runmethod") ||
                            myWord.equals("result") ||
                            myWord.equals("as"))
                    {}
                    else
                    {
                        fetchBuffer.append(".");
                    }
                    break;
                }
                case "then":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    String fetchPromise;
                    LastProcessedControlWord = true;
                    // Each then, else and finally records the chain as open under the same key
                    // that FetchHasThen uses, the prefix plus the variable's JS name. "end"
                    // removes both entries so the variable can start a fresh chain later.
                    method.InFetchThenElse.put(prefix + var.getJSName(),true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        // Only the first then for a variable opens the chain on the variable
                        // itself. Later thens close the previous callback body and chain onto it.
                        // For a JS name of resp with an empty prefix, the first then emits
                        // resp.then(function(r) {, and a second emits }).then(function(r) {.
                        if (method.FetchHasThen.containsKey(prefix + var.getJSName()))
                        {
                            // A literal "" or null parameter means the callback takes no argument.
                            fetchPromise = "}).then(function() {";
                        }
                        else
                        {
                            fetchPromise = prefix + var.getJSName() + ".then(function() {";
                        }
                    }
                    else
                    {
                        if (method.FetchHasThen.containsKey(prefix + var.getJSName()))
                        {
                            fetchPromise = "}).then(function(" + terms.get(0) + ") {";
                        }
                        else
                        {
                            fetchPromise = prefix + var.getJSName() + ".then(function(" + terms.get(0) + ") {";
                        }
                    }
                    // Set only after the output is chosen, so the containsKey checks above still
                    // see whether an earlier then exists.
                    method.FetchHasThen.put(prefix + var.getJSName(),true);
                    return fetchPromise;
                }
                case "thenwait":
                {
                    // The old-browser warning is printed only when the option is on, ForBuild is
                    // not 2, and warnings are not being ignored. Code generation below runs either
                    // way.
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        // With no mapped debug line or no debug prefix, the warning falls back to
                        // a plain error that names the module, method and source line number.
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ThenWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ThenWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    String fetchPromise;
                    LastProcessedControlWord = true;
                    method.InFetchThenElse.put(prefix + var.getJSName(), true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        if (method.FetchHasThen.containsKey(prefix + var.getJSName()))
                        {
                            fetchPromise = "}).then(async function() {";
                        }
                        else
                        {
                            fetchPromise = prefix + var.getJSName() + ".then(async function() {";
                        }
                    }
                    else
                    {
                        if (method.FetchHasThen.containsKey(prefix + var.getJSName()))
                        {
                            fetchPromise = "}).then(async function(" + terms.get(0) + ") {";
                        }
                        else
                        {
                            fetchPromise = prefix + var.getJSName() + ".then(async function(" + terms.get(0) + ") {";
                        }
                    }
                    method.FetchHasThen.put(prefix + var.getJSName(), true);
                    return fetchPromise;
                }
                case "else":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    LastProcessedControlWord = true;
                    method.InFetchThenElse.put(prefix + var.getJSName(),true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        // Else always starts with }).catch, so it assumes a then has already
                        // opened a callback body for this chain.
                        return "}).catch(function() {";
                    }
                    else
                    {
                        return "}).catch(function(" + terms.get(0) + ") {";
                    }
                }
                case "elsewait":
                {
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ElseWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ElseWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    LastProcessedControlWord = true;
                    method.InFetchThenElse.put(prefix + var.getJSName(), true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        return "}).catch(async function() {";
                    }
                    else
                    {
                        return "}).catch(async function(" + terms.get(0) + ") {";
                    }
                }
                case "finally":
                {
                    fetchWord = NextToken();
                    // Moving index to the end of Words consumes whatever follows on the line, so
                    // finally takes no parameters.
                    index = Words.size();
                    LastProcessedControlWord = true;
                    method.InFetchThenElse.put(prefix + var.getJSName(),true);
                    return "}).finally(function() {";
                }
                case "finallywait":
                {
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method FinallyWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method FinallyWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    index = Words.size();
                    LastProcessedControlWord = true;
                    method.InFetchThenElse.put(prefix + var.getJSName(),true);
                    return "}).finally(async function() {";
                }
                case "end":
                {
                    fetchWord = NextToken();
                    LastProcessedControlWord = true;
                    boolean hasThen = method.FetchHasThen.containsKey(prefix + var.getJSName());
                    method.FetchHasThen.remove(prefix + var.getJSName());
                    method.InFetchThenElse.remove(prefix + var.getJSName());
                    // Consumes the rest of the line, like finally.
                    index = Words.size();
                    if (hasThen)
                    {
                        return "});";
                    }
                    else
                    {
                        return "/* SKIP */";
                    }
                }
                // Any token not listed ends the expression without being consumed.
                default:
                {
                    return fetchBuffer.toString();
                }
            }
            //
            // === Get the next token
            //
            fetchWord = PeekToken(index);
        }
    }

    /**
     * Same token loop as ProcessBANanoFetch, for a fetch options object. Option keywords return at
     * once after writing their JS property name.
     */
    protected String ProcessBANanoFetchOptions(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix)
    {
        StringBuilder fetchBuffer = new StringBuilder();
        String fetchWord = PeekToken(index); // get the first token
        List<String> terms = new ArrayList<>();
        //
        // === We need fetch
        //
        BANano.NeedsFetch = true;
        module.ModuleNEEDS.put("FETCH", true);
        //
        // === Process all the tokens that make up the command.
        //
        while (true)
        {
            if (ShowDebug) {BA.Log("["+module.ModuleName+":" + LineNumber + "]" + " ProcessBANanoFetchOptions() -> Process (index="+index+"): " + fetchWord);}
            switch (fetchWord)
            {
                case "runmethod":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,isCondition);
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        fetchBuffer.append("[" + terms.get(0) + "]()");
                    }
                    else
                    {
                        fetchBuffer.append("[" + terms.get(0) + "](" + RemoveOuterSquareBrackets(terms.get(1)) + ")");
                    }
                    break;
                }
                case "method":
                {
                    fetchWord = NextToken();
                    // Only the property name is returned. The rest of the statement is left to
                    // whatever reads the following tokens.
                    fetchBuffer.append("method");
                    return fetchBuffer.toString();
                }
                case "mode":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("mode");
                    return fetchBuffer.toString();
                }
                case "cache":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("cache");
                    return fetchBuffer.toString();
                }
                case "credentials":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("credentials");
                    return fetchBuffer.toString();
                }
                case "referrer":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("referrer");
                    return fetchBuffer.toString();
                }
                case "redirect":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("redirect");
                    return fetchBuffer.toString();
                }
                case "initialize":
                {
                    fetchWord = NextToken();
                    StringBuilder myFetchBuffer = new StringBuilder();
                    // Initializing an options variable always assigns an empty object literal. Any
                    // parameters that follow are not read here.
                    myFetchBuffer.append(prefix + var.getJSName() + "={}");
                    return myFetchBuffer.toString();
                }
                case "result":
                {
                    fetchWord = NextToken();
                    return fetchBuffer.toString();
                }
                case "integrity":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("integrity");
                    return fetchBuffer.toString();
                }
                case "keepalive":
                {
                    fetchWord = NextToken();
                    // fetch's option is all lower case: opts.keepalive
                    fetchBuffer.append("keepalive");
                    return fetchBuffer.toString();
                }
                case "signal":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("signal");
                    return fetchBuffer.toString();
                }
                case "setfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,isCondition);
                    fetchBuffer.append("[" + terms.get(0) + "]=" + terms.get(1));
                    return fetchBuffer.toString();
                }
                case "getfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,isCondition);
                    fetchBuffer.append("[" + terms.get(0) + "]");
                    break;
                }
                case "headers":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("headers");
                    return fetchBuffer.toString();
                }
                case "body":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("body");
                    return fetchBuffer.toString();
                }
                case "referrerpolicy":
                {
                    fetchWord = NextToken();
                    // The lowercase token is written as the camelCase property: referrerPolicy.
                    fetchBuffer.append("referrerPolicy");
                    return fetchBuffer.toString();
                }
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=":
                case "=":
                case "/":
                case "false":
                case "true":
                case "is":
                case "as":
                case "+":
                case "-":
                case "*":
                case "and":
                case "or":
                case ",":
                case "[":
                case "]":
                case ":":
                {
                    return fetchBuffer.toString();
                }
                case ".":
                {
                    fetchWord = NextToken();
                    if (fetchBuffer.toString().equals("") && var != null)
                    { // first term of the expression
                        fetchBuffer.append(prefix+var.getJSName());
                    }
                    //
                    // === Get the field, property or method name
                    //
                    String myWord = PeekToken(index);
                    //
                    // === if the next word is:
                    //
                    if (myWord.equals("getfield") ||
                            myWord.equals("setfield") ||
                            myWord.equals("runmethod") ||
                            myWord.equals("result") ||
                            myWord.equals("as"))
                    {}
                    else
                    {
                        fetchBuffer.append(".");
                    }
                    break;
                }
                default:
                {
                    return fetchBuffer.toString();
                }
            }
            //
            // === Get the next token
            //
            fetchWord = PeekToken(index);
        }
    }

	/**
	 * Translates the members that follow an awaited result, consuming tokens from index until one
	 * it does not handle, which is left for the caller. With a JS name of _r, the tokens ".
	 * result" give _r['_result'], with prefix written before the name.
	 */
	protected String ProcessBANanoAwaitResult(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();
		String myToken = PeekToken(index);
		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANanoAwaitResult() -> Process (index=" + index +"): " + myToken);
			switch (myToken) {

				case ".": {
					NextToken();
					// The variable name is written only before the first dot, so a chain names it
					// once. With a null var, nothing is prefixed.
					if (sb.toString().equals("")) {
						if (var != null) {
							sb.append(prefix + var.getJSName() );
						}
					}
					// no dot before members that are written as index access
					String nextToken = PeekToken(index);
					switch (nextToken) {
						case "error":
						case "result":
						case "as": {

							break;
						}
						default: {
							sb.append(".");
						}
					}
					break;
				}

				// error and result always become bracket access to the _error and _result keys of
				// the awaited object.
				case "error": {
					NextToken(); // get the token
					sb.append("['_error']");
					break;
				}
				case "result": {
					NextToken(); // get the token
					sb.append("['_result']");
					break;
				}
				// These stop tokens return without consuming, so the caller still sees the
				// operator or keyword. Any unrecognised token ends the chain the same way.
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {
					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
			// Peek again; every case that does not return has advanced index.
			myToken = PeekToken(index);
		}
	}

	/**
	 * Translates members of a fetch Response. The global and module FETCH needs are set on every
	 * call before any token is read, so even an empty chain marks the module.
	 */
	protected String ProcessBANanoFetchResponse(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();
		List<String> Params =  new ArrayList<String>();
		String myToken = PeekToken(index);


		// Set NEEDS For FETCH
		BANano.NeedsFetch = true;
		module.ModuleNEEDS.put("FETCH", true);


		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANanoFetchResponse() -> Process (index=" + index +"): " + myToken);
			switch (myToken) {
				// runmethod and getfield break instead of returning, so more members can chain
				// after them. setfield and every plain property end the chain.
				case "runmethod": {
					NextToken();
					Params = GetParams(2, isCondition);
					// An empty string or null (in any case) as the second parameter means no
					// arguments, giving [name]().
					if (Params.get(1).equals("\"\"") || Params.get(1).equalsIgnoreCase("null")) {
						sb.append("[" + Params.get(0) + "]()");	// run method
					} else {
						sb.append("[" + Params.get(0) + "](" + RemoveOuterSquareBrackets(Params.get(1)) + ")");	// run method
					}
					break;
				}
				case "setfield": {
					//	<fetch-result-member>.setfield(key, value)
					NextToken();
					Params = GetParams(2, isCondition);
					// An assignment ends the expression, so nothing may chain after it.
					sb.append("[" + Params.get(0) + "]" + "=" + Params.get(1));	// set field

					return sb.toString();
				}
				case "getfield": {
					// <fetch-result-member>.getfield(key)
					NextToken();
					Params = GetParams(1, isCondition);
					sb.append("[" + Params.get(0) + "]");	// get raw content
					break;
				}

				// result adds nothing, so the expression stays the response object itself.
				case "result": {
					// first result get raw contents
					NextToken(); // get the token
					return sb.toString();
				}
				// Tokens are matched in lower case and written in the JavaScript casing of the
				// member, e.g. statustext becomes statusText.
				case "status": {
					NextToken(); // get the token
					sb.append("status");
					return sb.toString();
				}
				case "statustext": {
					NextToken(); // get the token
					sb.append("statusText");
					return sb.toString();
				}
				case "headers": {
					NextToken();
					sb.append("headers");
					return sb.toString();
				}

				case "url": {
					NextToken();
					sb.append("url");
					return sb.toString();
				}


				case "redirected": {
					NextToken();
					sb.append("redirected");
					return sb.toString();
				}
				case "type": {
					NextToken();
					sb.append("type");
					return sb.toString();
				}

	// body
				case "body": {
					NextToken();
					sb.append("body");
					return sb.toString();
				}
				case "bodyused": {
					NextToken();
					sb.append("bodyUsed");
					return sb.toString();
				}
				case "usefinalurl": {
					NextToken();
					sb.append("useFinalURL");
					return sb.toString();
				}
				// Body readers are written as calls, with ().
				case "arraybuffer": {
					NextToken();
					sb.append("arrayBuffer()");
					return sb.toString();
				}
				case "blob": {
					NextToken();
					sb.append("blob()");
					return sb.toString();
				}
				case "json": {
					NextToken();
					sb.append("json()");
					return sb.toString();
				}
				case "formdata": {
					NextToken();
					sb.append("formData()");
					return sb.toString();
				}
				case "text": {
					NextToken();
					sb.append("text()");
					return sb.toString();
				}
				case "clone": {
					NextToken();
					sb.append("clone()");
					return sb.toString();
				}
				case "error": {
					NextToken();
					sb.append("error()");
					return sb.toString();
				}
				case "redirect": {
					NextToken();
					Params = GetParams(2, isCondition);
					// Same empty-or-null rule as runmethod: the second argument is dropped.
					if (Params.get(1).equals("\"\"") || Params.get(1).equalsIgnoreCase("null")) {
						sb.append("redirect(" + Params.get(0)+ ")");
					} else {
						sb.append("redirect(" + Params.get(0)+ ", "+ Params.get(1) +")");
					}
					return sb.toString();
				}
				case "ok": {
					NextToken();
					sb.append("ok");
					return sb.toString();
				}



				case ".": {
					NextToken();
					if (sb.toString().equals("")) {
						if (var != null) {
							sb.append(prefix + var.getJSName() );
						}
					}
					// no dot before members that are written as index access
					String nextToken = PeekToken(index);
					switch (nextToken) {
						case "setfield":
						case "getfield":
						case "runmethod":
						case "result":
						case "as": {
							break;
						}
						default: {
							sb.append(".");
						}
					}
					break;
				}
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {

					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
			myToken = PeekToken(index);
		}
	}

	/**
	 * Translates members of a regular expression variable. Members that write the variable's name
	 * need a non-null var. The replace and search members take their target string as the first
	 * parameter and ignore var.
	 */
	protected String ProcessBANanoRegEx(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();
		List<String> Params =  new ArrayList<String>();
		String myToken = PeekToken(index);

		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANAnoRegEx -> Process (index=" + index +"): " + myToken);
			switch (myToken) {
				case "exec": {
					//	<REGEX-MEMBER>.Exec(str)
					NextToken();
					Params = GetParams(1, isCondition);
					// The comma expression stores the match in _foundRES, then yields null when
					// there is none, else element 0; bracketed whole, as it may stand inside an
					// expression. regvar and the literal name in the tail must stay equal.
					String regvar = "_foundRES";
					return "((" + regvar + "=" +  prefix + var.getJSName() + ".exec(" + Params.get(0) + "), _foundRES == null) ? null: _foundRES[0])";
				}
				case "execall": {
					NextToken();
					Params = GetParams(1, isCondition);
					String regvar = "_foundRES";
					// Same as exec, but yields the whole match array.
					return "((" + regvar + "=" +  prefix + var.getJSName() + ".exec(" + Params.get(0) + "), _foundRES == null) ? null: _foundRES)";
				}
				case "test": {
					// <REGEX-MEMBER>.Test(str)
					NextToken();
					Params = GetParams(1, isCondition);
					return prefix + var.getJSName() + ".test(" + Params.get(0) + ")";
				}
				case "initializestring": {
					// initializestring("/at(.*?)ate/gi")
					NextToken();
					Params = GetParams(1, isCondition);
					// The quotes are kept, so RegExp receives a string. initializepattern strips
					// them so the pattern is written as a literal, e.g. /at(.*?)ate/gi.
					return prefix + var.getJSName() + "=" + "new RegExp("+ Params.get(0) + ")";
				}
				case "initializepattern": {
					// initializepattern(/at(.*?)ate/gi)
					NextToken();
					Params = GetParams(1, isCondition);
					return prefix + var.getJSName() + "=" + "new RegExp("+ RemoveOuterQuotes(Params.get(0)) + ")";
				}

				case "replacestring": {
					// replacestring("hello","h","H")
					NextToken();
					Params = GetParams(3, isCondition);
					return Params.get(0) + ".replace(" + Params.get(1) + "," + Params.get(2) + ")";
				}
				case "replacepattern": {
					// replacepattern("hello",/H/,"M")
					NextToken();
					Params = GetParams(3, isCondition);
					return Params.get(0) + ".replace(" + RemoveOuterQuotes(Params.get(1)) + "," + Params.get(2) + ")";
				}

				case "searchstring": {
					// searchstring("lexc.max2",".")
					NextToken();
					Params = GetParams(2, isCondition);
					return Params.get(0) + ".search(" + Params.get(1) + ")";
				}
				case "searchpattern": {
					// searchpattern("lexc.max2",/$u/)
					NextToken();
					Params = GetParams(2, isCondition);
					return Params.get(0) + ".search(" + RemoveOuterQuotes(Params.get(1)) + ")";
				}
				case "lastindex": {
					NextToken();
					return prefix + var.getJSName() + ".lastIndex";
				}
				case "getindex": {
					// FOUNDREGEX.getIndex(pos)
					NextToken();
					Params = GetParams(1, isCondition);
					// The parameter is a found-match array, not the regex; its index property is
					// the match position.
					return Params.get(0) + ".index";
				}
				case "source": {
					//<REGEX-MEMBER>.source
					NextToken();
					return prefix + var.getJSName() + ".source";
				}
				case "global": {
					NextToken();
					return prefix + var.getJSName() + ".global";
				}
				case "ignorecase": {
					NextToken();
					return prefix + var.getJSName() + ".ignoreCase";
				}
				case "multiline": {
					NextToken();
					return prefix + var.getJSName() + ".multiline";
				}
				case ".": {
					NextToken();
					if (sb.toString().equals("")) {
						if (var != null) {
							sb.append(prefix + var.getJSName() );
						}
					}
					// Unlike the await and fetch readers, a dot is always written here.
					sb.append(".");
					// This loop has no peek at the bottom, so this branch must peek before
					// continue, or the consumed dot would be handled again.
					myToken = PeekToken(index);
					continue;
				}
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				// else and then also stop the chain here.
				case "else":
				case "then":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {
					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
		}
	}

	// #####################################################
	// # main methods									   #
	// #####################################################
	
	protected String ProcessBANanoJSONQuery( BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		
		StringBuilder out = new StringBuilder("");
		// start with jsonquery
		String next = PeekToken(index);
		
		// Both the global and the module flag are set before any token is checked, and nothing
		// here clears them, even when the line fails.
		BANano.NeedsJsonQuery = true;
		List<String> params = new ArrayList<String>();
		
		module.ModuleNEEDS.put("JSONQUERY", true);
		
	    // Each case consumes its keyword with NextToken. A case that breaks goes on with the next
	    // token, and a case that returns ends the chain.
	    while(true) {
			
			if(this.ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + this.LineNumber + "] ProcessBANanoJSONQuery() -> Process (index=" + index + "): " + next);
			
	    	switch(next) {
	    	
	    		case ".": {
	    			// start after jsonquery variable -> step over .
					next = NextToken();
					// On the first "." the variable name is written once, so the rest of the chain
					// hangs off it.
					if(out.toString().equals("") && var != null)
						out.append(prefix + var.getJSName()); 
					next = PeekToken(index);
					// No "." is written before initialize, initialize2 or as. Initialize then
					// yields the variable name followed by =JsonQuery(...), which is an assignment
					// rather than a member call.
					if (next.equals("initialize") || next.equals("initialize2") || next.equals("as"))
						break;
					out.append(".");
					break;
	    		} // end .
	    		
	    		case "all": {
	    			next = NextToken();
	    			out.append("all");
	    			next = PeekToken(index);
	    			// A "." after all hands the remaining chain to ProcessList with no variable
	    			// and an empty prefix, so that output is appended to "all".
	    			if (next.equals("."))
	    				out.append(ProcessList(method, null, isCondition, ""));
	    			return out.toString();
	    		}
	    		
	    		case "count": {
	    			next = NextToken();
	    			out.append("count");
	    			return out.toString();
	    		}
	    		
	    		case "unique": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("uniq(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "orwhere": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("or(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "where": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("where(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "selectfields": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("select(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "pluck": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("pluck(" + params.get(0) + ")");
	    			return out.toString();
	    		}
	    		
	    		case "order": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("order(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "offset": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("offset(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "limit": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("limit(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "find": {
	    			next = NextToken();
	    			params = GetParams(2, isCondition);
	    			out.append("find(" + params.get(0) + "," + params.get(1) + ")");
	    			next = PeekToken(index);
	    			// After find, first or last, a following "." continues as map access on the
	    			// result, through ProcessMap.
	    			if (next.equals("."))
	    				out.append(ProcessMap(method, null, isCondition, ""));
	    			return out.toString();
	    		}
	    		
	    		case "tojq": {
	    			next = NextToken();
	    			out.append("toJQ()");
	    			return out.toString();
	    		}
	    		
	    		case "groupby": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("groupBy(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "first": {
	    			next = NextToken();
	    			out.append("first");
	    			next = PeekToken(index);
	    			if (next.equals("."))
	    				out.append(ProcessMap(method, null, isCondition, ""));
	    			return out.toString();
	    		}
	    		
	    		case "last": {
	    			next = NextToken();
	    			out.append("last");
	    			next = PeekToken(index);
	    			if (next.equals("."))
	    				out.append(ProcessMap(method, null, isCondition, ""));
	    			return out.toString();
	    		}
	    		
	    		case "initialize": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("=JsonQuery(" + params.get(0) + ")");
	    			return out.toString();	    			
	    		}
	    		
	    		case "initialize2": {
	    			next = NextToken();
	    			params = GetParams(1, isCondition);
	    			out.append("=JsonQuery(JSON.parse(" + params.get(0) + "))");
	    			return out.toString();	    			
	    		}
	    		
	    		// Any operator, keyword or empty token ends the chain: the chain built so far is
	    		// returned, or the variable's name when no member came before.
	    		case "and":
	    		case "or":
	    		case "else":
	    		case "then":
	    		case "is":
	    		case "as":
	    		case "true":
	    		case "false":	    		
	    		case "+":
	    		case "*":
	    		case "<>":
	    		case "=":
	    		case "!=":
	    		case "<=":
	    		case ">=":
	    		case "<":
	    		case ">":
	    		case "(":
	    		case ")":
	    		case "[":
	    		case "]":
	    		case ":":
	    		case "/":
	    		case "-":
	    		case "":
	    		case ",": {
					return out.length() == 0 ? prefix + var.getJSName() : out.toString();
	    		}
	    		
	    		default: {
	    			
	    			DebugMapLine = module.DebugMap.getOrDefault(this.LineNumber + "", "");
					
					if(!DebugMapLine.equals("") && !BANano.DebugPrefix.equals(""))
						// logged in red
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					else {
						// log the error
						BA.LogError("[ERROR 14]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + this.LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + out.toString());
						BA.Log("--> Var : " + var.ToString());	
						BA.Log("--> Method : " + method.ToString());
					}
					
					// don't process this line anymore
					index = Words.size();
					return "";
	    		}
	    	
	    	} //end switch		
			
	    	// Only the cases that break reach this line; it reads the token that the next pass
	    	// dispatches on.
	    	next = PeekToken(index);
	    	
	    } // end while
		
	}
	
	protected String ProcessMap( BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		
		StringBuilder out = new StringBuilder("");
		// start with map
		String next = PeekToken(index);
		
		List<String> params = new ArrayList<String>();
		
		// A blank variable is made so the cases below can call getJSName without a null check.
		if(var == null)
			var = new BANanoVariable(); 
		
	    while(true) {
			
			if(this.ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + this.LineNumber + "] ProcessMap() -> Process (index=" + index + "): " + next);
			
	    	switch(next) {
	    	
	    		// Unlike the JSON query path, "." is skipped here without writing anything.
	    		case ".": {
	    			// step over .
					next = NextToken();
					next = PeekToken(index);
					break;
	    		} // end .
	    		
				case "containskey": {		
					NextToken();
					// get the key
					params = GetParams(1, isCondition);
					// This becomes a JavaScript "in" test, for example (k in m).
					out.append("(" + params.get(0) + " in " + prefix + var.getJSName() + ")");
					return out.toString();
				} 
				
				case "values": {		
					next = NextToken();
					// The flag is left on var and only the plain name is returned, so whatever
					// uses the result has to read IsValues; keys does the same with IsKeys.
					var.IsValues = true;
					return prefix + var.getJSName();
					 
				} 
				
				case "remove": {		
					next = NextToken();
					params = GetParams(1, isCondition);
					out.append("delete " + prefix + var.getJSName() + "[" + params.get(0) + "]");
					return out.toString();
				} 
				
				case "size" : {
					next = NextToken();
					// The map is treated as a plain object, so its size is its number of own
					// enumerable keys.
					out.append("Object.keys(" + prefix + var.getJSName() + ").length");
					return out.toString();
				} 
				
				case "keys" : {
					next = NextToken();
					var.IsKeys = true;
					return prefix + var.getJSName();
					 
				} 
				
				case "isinitialized" : {
					next = NextToken();
					// No runtime check is made; the literal true is emitted.
					return "true";
					 
				}
				
				case "put" : {
					next = NextToken();
					params = GetParams(2, isCondition);
					out.append(prefix + var.getJSName() + "[" + 
								params.get(0) + "]=" + 
								params.get(1) 
					);
					return out.toString().trim();
				} 
				
				case "get" : {
					next = NextToken();
					params = GetParams(1, isCondition);
					out.append(prefix + var.getJSName() + "[" + 
								params.get(0) + "]" 
					);
					return out.toString();
				} 
				
				case "getvalueat" : {
					next = NextToken();
					params = GetParams(1, isCondition);
					out.append("banano_getB4JValueAt(" + prefix + var.getJSName() + "," + 
								params.get(0) + ")" 
					);
					return out.toString();
				} 
				
				case "getkeyat" : {
					next = NextToken();
					params = GetParams(1, isCondition);
					out.append("banano_getB4JKeyAt(" + prefix + var.getJSName() + "," + 
								params.get(0) + ")" 
					);
					return out.toString();
				} 
				
				// The key expression is written twice in the output, for example m[k]===undefined?
				// d:m[k], so any side effect in the key runs twice whenever the key is present.
				case "getdefault" : {
					// use a ternary operator!
					next = NextToken();
					params = GetParams(2, isCondition);
					out.append("(" + prefix + var.getJSName() + "[" + 
								params.get(0) + "]===undefined" + "? " +
								params.get(1) + ":" +
								prefix + var.getJSName() + "[" + 
								params.get(0) + "])"
					);
					return out.toString();
				} 
				
				case "clear" : {
					next = NextToken();
					out.append(prefix + var.getJSName() + "={}");
					// Clear and initialize both emit an assignment of {} and drop whatever follows
					// on the line.
					index = Words.size();
					return out.toString();
				}
				
				case "initialize" : {
					next = NextToken();
					out.append(prefix + var.getJSName() + "={}");
					index = Words.size();
					return out.toString();
				}
	    		
	    		// Unlike the JSON query terminators, "is" and "as" are not here and fall through
	    		// to the unsupported error.
	    		case "and":
	    		case "or":
	    		case "else":
	    		case "then":
	    		case "true":
	    		case "false":
	    		case "+":
	    		case "*":
	    		case "<>":
	    		case "=":
	    		case "!=":
	    		case "<=":
	    		case ">=":
	    		case "<":
	    		case ">":
	    		case "(":
	    		case ")":
	    		case "[":
	    		case "]":
	    		case ":":
	    		case "/":
	    		case "-":
	    		case "":
	    		case ",": {
					return prefix + var.getJSName();
	    		}
	    		
	    		default: {
	    			
	    			DebugMapLine = module.DebugMap.getOrDefault(this.LineNumber + "", "");
					
					if(!DebugMapLine.equals("") && !BANano.DebugPrefix.equals(""))
						// logged in red
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					else {
						// log the error
						BA.LogError("[ERROR 12]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + this.LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + out.toString());
						BA.Log("--> Var : " + var.ToString());	
						BA.Log("--> Method : " + method.ToString());
					}
					
					// don't process this line anymore
					index = Words.size();
					return "";
	    		}
	    		
	    	} //end switch		
	    } // end while
		
	}

    /**
     * Translates one List member access on var into JavaScript. prefix is put before the
     * variable's JS name in every output. Each case returns after one member, and Words and index
     * are advanced as tokens are consumed.
     */
    protected String ProcessList(BANanoMethod method, BANanoVariable var, boolean isCondition,
            String prefix) {
        // Newlines are emitted only in debug mode. Otherwise the generated statements are joined
        // without line breaks.
        String nl = (BA.debugMode) ? "\n" : "";
        StringBuilder tmpResult = new StringBuilder();
        // The token is peeked, not consumed. Each case calls NextToken before GetParams so that
        // the argument reading starts after the member name.
        String next = this.PeekToken(this.index);
        List<String> params;
        // Replacing null with a new variable keeps the getJSName and ToString calls below from
        // failing.
        if (var == null) {
            var = new BANanoVariable();
        }
        while (true) {
            if (this.ShowDebug) {
                BA.Log("[" + this.module.ModuleName + ":" + this.LineNumber + "] ProcessList() -> Process (index=" + this.index + "): " + next);
            }
            switch (next) {
                case "size":
                    this.NextToken();
                    tmpResult.append(prefix + var.getJSName() + ".length");
                    return tmpResult.toString();
                case "get":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    tmpResult.append(prefix + var.getJSName() + "[" + params.get(0) + "]");
                    return tmpResult.toString();
                case "add":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    tmpResult.append(prefix + var.getJSName() + ".push(" + params.get(0) + ")");
                    return tmpResult.toString();
                case "addall":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    // When LineForBuild is 1 the spread operator is avoided and push.apply is used
                    // instead, so the list name is written twice: once as the receiver and once as
                    // the this-argument. For list L and argument M this gives "L.push.apply(L,M)".
                    // Otherwise it gives "L.push(...M)".
                    if (method.LineForBuild == 1) {
                        tmpResult.append(prefix + var.getJSName() + ".push.apply(" + prefix + var.getJSName() + "," + params.get(0) + ")");
                    } else {
                        // The warning is issued only when old-browser warnings are on and not
                        // ignored, and the line is not in the modern branch (ForBuild 2). The spread form is emitted either way.
                        if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && BANano.IgnoreWarningsOldBrowsers == false) {
                            DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                            if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                                // -29696 is dark orange
                                Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddAll will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAll!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.", -29696);
                            } else {
                                BA.LogError("[WARNING]: [" + this.FixModuleName(this.module.ModuleName) + "," + this.methodName + ": " +
                                        this.LineNumber + "] The method AddAll will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAll!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.");
                            }
                        }
                        tmpResult.append(prefix + var.getJSName() + ".push(..." + params.get(0) + ")");
                    }
                    return tmpResult.toString();
                case "addallat":
                    this.NextToken();
                    params = this.GetParams(2, isCondition);
                    if (method.LineForBuild == 1) {
                        // This is the same switch as AddAll. For arguments 2 and M it gives
                        // "L.splice.apply(L,[2,0].concat(M))", which inserts the items of M at
                        // index 2 and removes none. The other path gives "L.splice(2,0,...M)".
                        tmpResult.append(prefix + var.getJSName() + ".splice.apply(" + prefix + var.getJSName() + ",[" + params.get(0) + ",0].concat(" + params.get(1) + "))");
                    } else {
                        if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && BANano.IgnoreWarningsOldBrowsers == false) {
                            DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                            if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                                // -29696 is dark orange
                                Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddAllAt will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAllAt!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.", -29696);
                            } else {
                                BA.LogError("[WARNING]: [" + this.FixModuleName(this.module.ModuleName) + "," + this.methodName + ": " +
                                        this.LineNumber + "] The method AddAllAt will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAllAt!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.");
                            }
                        }
                        tmpResult.append(prefix + var.getJSName() + ".splice(" + params.get(0) + ",0,..." + params.get(1) + ")");
                    }
                    return tmpResult.toString();
                case "removeat":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    // splice with a count of 1 removes exactly the element at that index.
                    tmpResult.append(prefix + var.getJSName() + ".splice(" + params.get(0) + ",1)");
                    return tmpResult.toString();
                case "insertat":
                    this.NextToken();
                    params = this.GetParams(2, isCondition);
                    // A delete count of 0 makes splice insert the value without removing anything.
                    // Arguments 1 and x give "L.splice(1,0,x)".
                    tmpResult.append(prefix + var.getJSName() + ".splice(" + params.get(0) + ",0," + params.get(1) + ")");
                    return tmpResult.toString();
                case "clear":
                    this.NextToken();
                    // Setting length to 0 empties the array in place, so other references to the
                    // same array see it empty too. Moving index to the end of Words consumes the
                    // rest of the line, so nothing after Clear is translated.
                    tmpResult.append(prefix + var.getJSName() + ".length=0");
                    this.index = this.Words.size();
                    return tmpResult.toString();
                case "initialize":
                    this.NextToken();
                    // Initialize compiles exactly like Clear, including skipping the rest of the
                    // line.
                    tmpResult.append(prefix + var.getJSName() + ".length=0");
                    this.index = this.Words.size();
                    return tmpResult.toString();
                case "initialize2":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    // Two statements are emitted, joined by ";" and nl. First the isinitialized
                    // property is set, then the variable is assigned the argument.
                    tmpResult.append(prefix + var.getJSName() + ".isinitialized=true;" + nl);
                    tmpResult.append(prefix + var.getJSName() + "=" + params.get(0));
                    return tmpResult.toString();
                case "isinitialized":
                    this.NextToken();
                    // IsInitialized consumes only its own token. It compiles to the literal true
                    // without referring to the variable.
                    return "true";
                case "indexof":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    tmpResult.append(prefix + var.getJSName() + ".indexOf(" + params.get(0) + ")");
                    return tmpResult.toString();
                case "set":
                    this.NextToken();
                    params = this.GetParams(2, isCondition);
                    // Set(i, v) becomes the assignment "L[i]=v". Get(i) above becomes "L[i]".
                    tmpResult.append(prefix + var.getJSName() + "[" + params.get(0) + "]=" + params.get(1));
                    return tmpResult.toString();
                case "sort":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    // When the order argument is the literal true or false, only one branch is
                    // emitted. Any other expression becomes a runtime if. The numeric-or-text
                    // choice is made at runtime from element [0] alone. If the first element
                    // parses as a finite number, the whole list is sorted numerically. On an empty
                    // list [0] is undefined, so parseFloat gives NaN and the localeCompare branch
                    // runs; sorting an empty array never calls the comparator.
                    if (params.get(0).equals("true")) {
                        //ascending
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a.localeCompare(b);});" + nl);
                        // The closing brace always ends with "\n", not nl, so each sort block ends
                        // with a newline even outside debug mode.
                        tmpResult.append("}\n");
                    } else if (params.get(0).equals("false")) {
                        //descending
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a.localeCompare(b)>0) {return -1;} else {if (a.localeCompare(b)<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order only known at runtime
                        tmpResult.append("if (" + params.get(0) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a.localeCompare(b);});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a.localeCompare(b)>0) {return -1;} else {if (a.localeCompare(b)<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sortcaseinsensitive":
                    this.NextToken();
                    params = this.GetParams(1, isCondition);
                    if (params.get(0).equals("true")) {
                        // Text is upper-cased on both sides before localeCompare, so values that
                        // differ only in case compare as equal. The numeric branch is the same as
                        // Sort.
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a.toUpperCase().localeCompare(b.toUpperCase());});" + nl);
                        tmpResult.append("}\n");
                    } else if (params.get(0).equals("false")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a.toUpperCase().localeCompare(b.toUpperCase())>0) {return -1;} else {if (a.toUpperCase().localeCompare(b.toUpperCase())<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        tmpResult.append("if (" + params.get(0) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a.toUpperCase().localeCompare(b.toUpperCase());});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0])) && isFinite(" + prefix + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a.toUpperCase().localeCompare(b.toUpperCase())>0) {return -1;} else {if (a.toUpperCase().localeCompare(b.toUpperCase())<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sorttype":
                    this.NextToken();
                    params = this.GetParams(2, isCondition);
                    // For SortType, params.get(0) is the field name and params.get(1) is the order. The key
                    // is the field's JavaScript name, "_" and the name in lower case, inside the
                    // brackets, both in the element [0] test and in each comparator.
                    params.set(0, "\"_\"+(" + params.get(0) + ").toLowerCase()");
                    if (params.get(1).equals("true")) {
                        //ascending
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a[" + params.get(0) + "] - b[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "]);});" + nl);
                        tmpResult.append("}\n");
                    } else if (params.get(1).equals("false")) {
                        //descending
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b[" + params.get(0) + "] - a[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "])>0) {return -1;} else {if (a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "])<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order is not a boolean literal
                        tmpResult.append("if (" + params.get(1) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a[" + params.get(0) + "] - b[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "]);});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b[" + params.get(0) + "] - a[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "])>0) {return -1;} else {if (a[" + params.get(0) + "].localeCompare(b[" + params.get(0) + "])<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sorttypecaseinsensitive":
                    this.NextToken();
                    params = this.GetParams(2, isCondition);
                    params.set(0, "\"_\"+(" + params.get(0) + ").toLowerCase()");
                    if (params.get(1).equals("true")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a[" + params.get(0) + "] - b[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase());});" + nl);
                        tmpResult.append("}\n");
                    } else if (params.get(1).equals("false")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b[" + params.get(0) + "] - a[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase())>0) {return -1;} else {if (a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase())<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order is not a boolean literal
                        tmpResult.append("if (" + params.get(1) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return a[" + params.get(0) + "] - b[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function (a, b) {return a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase());});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) && isFinite(" + prefix + var.getJSName() + "[0][" + params.get(0) + "])) {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){return b[" + params.get(0) + "] - a[" + params.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(prefix + var.getJSName() + ".sort(function(a, b){if (a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase())>0) {return -1;} else {if (a[" + params.get(0) + "].toUpperCase().localeCompare(b[" + params.get(0) + "].toUpperCase())<0) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                // These tokens end the member chain. They are left unconsumed and only the
                // prefixed name is returned, so the caller goes on parsing from that token.
                case "=":
                case ",":
                case ":":
                case "+":
                case "-":
                case "*":
                case "/":
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "[":
                case "]":
                case ">":
                case "<":
                case "<=":
                case ">=":
                case "":
                case "true":
                case "false":
                case "then":
                case "else":
                case "and":
                case "or":
                    return prefix + var.getJSName();
                // The dot is the only token that loops. It is consumed, the next token is peeked,
                // and the switch runs again, so "L.Size" reaches the "size" case.
                case ".":
                    this.NextToken();
                    next = this.PeekToken(this.index);
                    continue;
                default:
                    // An unsupported member is logged and the rest of the line is consumed. An
                    // empty string is returned so the caller gets no translation for it.
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    // With both a debug-map entry and a prefix, the error goes through LogImpl
                    // with the mapped location. Otherwise a plain error is logged together with
                    // the line, the index, the partial output, the variable and the method.
                    if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
                    } else {
                        BA.LogError("[ERROR 13]: [" + this.FixModuleName(this.module.ModuleName)  + "," + this.methodName + ": " + this.LineNumber + "] " + next + " is not supported in BANano!");
                        BA.Log("--> " + this.OriginalLine);
                        BA.Log("--> Current next: " + next + " --> Current index: " + this.index);
                        BA.Log("--> Current Translation: " + tmpResult.toString());
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + method.ToString());
                    }
                    this.index = this.Words.size();
                    return "";
            }
        }
    }

	/**
	 * Translates the member used on a JSON generator variable. An operator, keyword or end of line
	 * after the variable yields only its JS name, with prefix in front.
	 */
	protected String ProcessJSONGenerator(BANanoMethod method, BANanoVariable var, 
		boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();
		String next = PeekToken(index);
		List<String> params = new ArrayList();
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJSONGenerator() -> Process (index=" + index + "): " + next);
			}
			switch (next) {
			case "":
			case "=":
			case "<>":
			case "<":
			case "<=":
			case ">":
			case ">=":
			case "*":
			case "/":
			case "is":
			case "as":
			case "]":
			case "[":
			case "+":
			case "-":
			case "(":
			case ")":
			case ",":
			case ":":
			case "and":
			case "or":
			case "then":
			case "else":
			case "true":
			case "false":
			case "!=": {
				return prefix + var.getJSName();
			}
			case "initialize": {
				NextToken();
				params = GetParams(1, isCondition);
				sb.append(prefix + var.getJSName() + "=" + params.get(0));
				return sb.toString();
			}
			case "initialize2": {
				NextToken();
				params = GetParams(1, isCondition);
				sb.append(prefix + var.getJSName() + "=" + params.get(0));
				return sb.toString();
			}
			case "tostring": {
				NextToken();
				return "JSON.stringify(" + prefix + var.getJSName() + ")";
			}
			case "toprettystring": {
				NextToken();
				params = GetParams(1, isCondition);
				// The single argument becomes the indent, so an argument of 4 gives
				// JSON.stringify(x, null, 4).
				return "JSON.stringify(" + prefix + var.getJSName() + ", null, " + params.get(0) + ")";
			}
			// Only a dot keeps the loop going: it is consumed and the member name after it becomes
			// the next token to match.
			case ".": {
				next = NextToken();
				next = PeekToken(index);
				break;
			}
			default: {
				// The short mapped log is used only when this line has a debug-map entry and a
				// debug prefix is set. Otherwise the full token and translation state is dumped.
				DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");
	    		if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 14]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!" );
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index);
					BA.Log("--> Current Translation: " + sb.toString());
					BA.Log("--> Var : " + var.ToString());
					BA.Log("--> Method : " + method.ToString());
				} else {
					// logged in red
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
				}
				// Moving index past the last word ends translation of the whole line, and the
				// empty result marks this member as unsupported.
				index = Words.size();
				return "";
			}
			}
		}
	}
	protected String ProcessJSONParser(BANanoMethod method, BANanoVariable var,
		boolean isCondition, String prefix) {
		StringBuilder sb = new StringBuilder();
		String next = PeekToken(index);
		List<String> params = new ArrayList();
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJSONParser() -> Process (index=" + index + "): " + next);
			}
			switch (next) {
			case "":
			case "=":
			case "<>":
			case "<":
			case "<=":
			case ">":
			case ">=":
			case "*":
			case "/":
			case "is":
			case "as":
			case "]":
			case "[":
			case "+":
			case "-":
			case "(":
			case ")":
			case ",":
			case ":":
			case "and":
			case "or":
			case "then":
			case "else":
			case "true":
			case "false":
			case "!=": {
				return prefix + var.getJSName();
			}
			case "initialize": {
				NextToken();
				params = GetParams(1, isCondition);
				// The regex "\\\\n" matches a literal backslash followed by n, so escaped newlines
				// are dropped from the argument text; each "&quote;" becomes \" before it is
				// passed to JSON.parse.
				sb.append(prefix + var.getJSName() + "=JSON.parse(" + params.get(0).replaceAll("\\\\n","").replace("&quote;","\\\"") + ")");
				return sb.toString();
			}
			// The three next* members emit only the variable name, because the parsed value is
			// already the object itself.
			case "nextarray": {
				NextToken();
				return prefix + var.getJSName();
			}
			case "nextobject": {
				NextToken();
				return prefix + var.getJSName();
			}
			case "nextvalue": {
				NextToken();
				return prefix + var.getJSName();
			}
			case ".": {
				next = NextToken();
				next = PeekToken(index);				
				break;
			}
			default: {
				DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");
	    		if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 15]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next +" is not supported in BANano!" );
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index);
					BA.Log("--> Current Translation: " + sb.toString());
					BA.Log("--> Var : " + var.ToString());
					BA.Log("--> Method : " + method.ToString());			
				} else {
					// logged in red
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
				}
				index = Words.size();
				return "";
			}
			}
		}
	}

	// translates the members of a timer (initialize, enabled, interval, isinitialized) to JavaScript
	protected String ProcessTimer(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix, String callParent) {
		String endOfLine = "\n";
		if (!BA.debugMode) {
			endOfLine = "";
		}
		if(ShowDebug) BA.Log("---> Comes from: " + callParent);
		StringBuilder b = new StringBuilder();
		String next = PeekToken(index);
		List<String> tmp = new ArrayList<String>();
		while (true) {
			if(ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessTimer() -> Process (index=" + index + "): " + next);
			switch (next) {
			case "":
			// An empty token, an operator or a keyword ends the member access without consuming
			// it, leaving the bare variable reference for the caller.
			case "<": case ">": case "!=": case "<=": case ">=": case "<>":
			case "=":
			case "+": case "-": case "*": case "/":
			case ")": case ":": case "]":case "(": case ",": case "and": case "or": case "then": case "else": case "is": case "as": case "[":
			case "true": case "false":
				return prefix + var.getJSName();
			case "isinitialized":
			{
				NextToken();
				return prefix + "_" + var.getJSName() + ".isinitialized";
			}
			case "enabled":
			{
				String nextValue = "";
				NextToken();
				if (isCondition) {
					// if  ts.enabled = true/false 
					nextValue= ProcessLine("", "then", isCondition);
					return prefix + "_" + var.getJSName() + ".enabled" + nextValue;
				}
				else
				{
					// Outside a condition this skips the token after "enabled", so the value that
					// follows is translated as the assigned expression.
					next = NextToken();
				}
				if (next.equals("")) {
					b.append( prefix + "_" + var.getJSName() + ".enabled;" + endOfLine );
					// Setting index to the word count marks the whole line as consumed, so no
					// further tokens are translated.
					index = Words.size();
					return b.toString();
				}else {
					nextValue= ProcessLine("", "", isCondition);
					b.append( prefix + "_" + var.getJSName() + ".enabled=" + nextValue +";" + endOfLine);
					if (nextValue.equals("true")) {
						// Enabling needs a method registered under the lowercased event name plus
						// "_tick"; otherwise nothing is emitted and the rest of the line is
						// dropped.
						if(module.Methods.get(var.EventName + "_tick") == null ) {
							DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
							// Without a debug map entry for this line or a debug prefix, the error
							// is logged with full context; otherwise it is logged in red against
							// the mapped location.
							if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
								BA.LogError("[ERROR 17]: No timer event called " + var.EventName + "_tick found!");
								BA.Log("--> " + OriginalLine);
								BA.Log("--> Current next: " + nextValue + " --> Current index: " + index);
								BA.Log("--> Current Translation: " + b.toString());
								BA.Log("--> Var : " + var.ToString());
								BA.Log("--> Method : " + method.ToString());
							}
							else {
								Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "No timer event called " + var.EventName + "_tick found!", Common.Colors.Red);
							}
							index = Words.size();
							return "";
						}
						// The interval handle lives in prefix+name while the settings live in
						// prefix+"_"+name; with an empty prefix and JS name "tmr", this emits
						// tmr=setInterval(...) and reads _tmr.interval.
						b.append( prefix +  var.getJSName() + "=setInterval(" + BANano.Self + "." + var.EventName + "_tick" + ", " + prefix + "_" + var.getJSName() + ".interval)" );
					}else if (nextValue.equals("false")) {
						// The guard and the reset to null make a second disable a no-op, since
						// clearInterval is only reached while a handle is stored.
						b.append( "if (" + prefix +  var.getJSName() + ") {" + endOfLine);
						b.append( "clearInterval("+ prefix +  var.getJSName() + ");" + endOfLine );
						b.append( prefix +  var.getJSName() + "=null;" + endOfLine );
						b.append( "}" );
						// The emitted code ends in a closing brace block rather than a plain
						// expression.
						LastProcessedControlWord = true;
					}else {	
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
							BA.LogError("[ERROR 77]: timer.enabled requires a literal True of False and can not be assigned a variable!\nWrap it in an if - then - else.");
							BA.Log("--> " + OriginalLine);
							BA.Log("--> Current next: " + nextValue + " --> Current index: " + index );
							BA.Log("--> Current Translation: " + b.toString());
							BA.Log("--> Var : " + var.ToString());
							BA.Log("--> Method : " + method.ToString());
						}else {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "timer.enabled requires a literal True of False and can not be assigned a variable!\nWrap it in an if - then - else.", Common.Colors.Red);
						}
						index = Words.size();
						return "";
					}
				}
				return b.toString();
			}

			case "initialize":
			{
				String nextValue = NextToken();
				List<String> params = GetParams(2, isCondition);
				// Strips the surrounding quotes of the literal event name, so "Timer1" becomes
				// timer1; this assumes a quoted argument of at least two characters.
				String eventName = params.get(0).toLowerCase().substring(1, params.get(0).length() - 1);
				if(module.Methods.get(eventName + "_tick") == null ) {
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
						BA.LogError("[ERROR 16]: No timer event called " + params.get(0).toLowerCase().substring(1, params.get(0).length() - 1) + "_tick found!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + nextValue + " --> Current index: " + index );
						BA.Log("--> Current Translation: " + b.toString());
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					else {
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "No timer event called " + params.get(0).toLowerCase().substring(1, params.get(0).length() - 1) + "_tick found!", Common.Colors.Red);
					}
					index = Words.size();
					return b.toString();
				}
				var.EventName = params.get(0).toLowerCase().substring(1, params.get(0).length() - 1);
				b.append( prefix + "_" + var.getJSName() + ".eventname=\"" + var.EventName + "\";" + endOfLine);
				b.append( prefix + "_" + var.getJSName() + ".interval=" + params.get(1) + ";" + endOfLine);
				// A freshly initialized timer always starts disabled; only a later enabled=True
				// starts the interval.
				b.append( prefix + "_" + var.getJSName() + ".enabled=false;" + endOfLine);
				b.append( prefix + "_" + var.getJSName() + ".isinitialized=true");
				return b.toString();
			}
			
			case "interval":
			{
				NextToken();
				return prefix + "_" + var.getJSName()   + ".interval";
				
			}
			// A dot between members is skipped and the following token is examined.
			case ".":
			{
				NextToken();
				next = PeekToken(index);	
				continue;
			}
			default:
			{
				DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
				if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 18]: [" +  FixModuleName( module.ModuleName ) + "," + methodName + ": " + LineNumber + "] "  + next + " is not supported in BANano!");
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index );
					BA.Log("--> Current Translation: " + b.toString());
					BA.Log("--> Var : " + var.ToString());
					BA.Log("--> Method : " + method.ToString());
				}
				else {
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "BANano does not support " + next + ".", Common.Colors.Red);
				}
				index = Words.size();
				return "";
			}
			}
		} // while loop
	}

	/**
	 * Translates StringBuilder members; append and insert can be chained, while the other members
	 * end the expression.
	 */
	protected String ProcessStringBuilder(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String endOfLine = "\n";
		if (!BA.debugMode) {
			endOfLine = "";
		}
		StringBuilder b = new StringBuilder();
		String next = PeekToken(index);
		List<String> tmp = new ArrayList<String>();
		// Once a chainable call has been emitted, later calls are appended to it as ".method(...)"
		// instead of repeating the variable.
		boolean methodInvoked = false;
		while (true) {
			if(ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessStringBuilder() -> Process (index=" + index + "): " + next);
			switch (next) {
			case "":
			case "<": case ">": case "!=": case "<=": case ">=": case "<>":
			case "=":
			case "+": case "-": case "*": case "/":
			case ")": case ":": case "]":case "(": case ",": case "and": case "or": case "then": case "else": case "is": case "as": case "[":
			case "true": case "false":
			{
				// Returns the chain built so far, which is empty when no member followed.
				return b.toString();
			}
			
			case "length":
			{
				next = NextToken();
				if (methodInvoked) {
					b.append(".length()");
				}
				else {
					b.append( prefix +  var.getJSName() + ".length()" );
				}
				return b.toString();
			}
			case "tostring":
			{
				next = NextToken();
				if (methodInvoked) {
					b.append( ".toString()");
				}
				else {
					b.append( prefix +  var.getJSName() + ".toString()" );
				}
				return b.toString();
			}
			case "append":
			{
				NextToken();
				List<String> params = GetParams(1, isCondition);
				if (methodInvoked) {
					b.append(".append(" + params.get(0) + ")");
				}
				else {
					b.append( prefix +  var.getJSName() + ".append(" + params.get(0) + ")"); 
				}
				methodInvoked = true;
				// Leaves the switch so the next token is re-peeked and the chain can continue.
				break;
			}
			case "remove":
			{
				NextToken();
				List<String> params = GetParams(2, isCondition);
				if (methodInvoked) {
					b.append(".remove(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				else {
					b.append( prefix +  var.getJSName() + ".remove(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				return b.toString();
			}
			case "insert":
			{
				NextToken();
				List<String> params = GetParams(2, isCondition);
				if (methodInvoked) {
					b.append(".insert(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				else {
					b.append( prefix +  var.getJSName() + ".insert(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				methodInvoked = true;
				break;
			}
			case "initialize":
			{
				NextToken();
				if (methodInvoked) {
					b.append(".init();" + endOfLine);
				}
				else {
					b.append( prefix +  var.getJSName() + ".init();" + endOfLine); 
				}
				// The flag is set on the variable itself, not on the result of the chain.
				b.append( prefix + var.getJSName() + ".isinitialized=true");
				return b.toString();
			}
			case "isinitialized":
			{
				NextToken();
				return prefix + var.getJSName() +  ".isinitialized";
				
			}
			
			case ".":
			{
				NextToken();
				next = PeekToken(index);	
				continue;
			}
			default:
			{
				DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
				if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 19]: [" +  FixModuleName( module.ModuleName ) + "," + methodName+ ": " + LineNumber + "] "  + next + " is not supported in BANano!");
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index );
					BA.Log("--> Current Translation: " + b.toString());
					BA.Log("--> Var : " + var.ToString());
					BA.Log("--> Method : " + method.ToString());
				}
				else {
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "BANano does not support " + next + ".", Common.Colors.Red);
				}
				index = Words.size();
				return "";
			}
			}
			// Only append and insert reach this point; every other member returns or continues.
			next = PeekToken(index);
		}	
	}

	/**
	 * Resolves a name as a method variable, a global variable, a method or a class/module
	 * <p>Returns null if it is not found</p>
	 */
	protected BANanoVariable FindAsVariable(BANanoMethod method, String needle) {
		
		BANanoVariable foundVar = null;
		
		if (ShowDebug) BA.Log("Variable: " + needle);

		foundVar = method.Variables.getOrDefault(needle, null);
		if (foundVar != null) {
		
			foundVar.ProcessType = "METHODVAR";
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method variable");

			if (needle.equals("main")) needle = BANano.b4jName.toLowerCase();
			
			BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(foundVar.getB4JType(), null);
			if (tmpMod != null) {
				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
				// upgrade to class/module
				foundVar.OrigProcessType = foundVar.ProcessType;
				foundVar.ProcessType = tmpMod.TypeModule;
			}
			else {
				BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(foundVar.getB4JType(), null);
				if (tmpLib != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
					// upgrade to library
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpLib.TypeModule;				
				}
			}
		}
		else {
			foundVar = module.GlobalVariables.getOrDefault(needle, null);
			if (foundVar != null) {
				foundVar.ProcessType = "GLOBALMYCLASSVAR";
				// An empty EventName defaults to the lowercased B4J name.
				if (foundVar.EventName.equals("")) 
					foundVar.EventName = foundVar.getB4JName().toLowerCase();

				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as global variable");
				
				BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(foundVar.getB4JType(), null);
				if (tmpMod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
					// upgrade to class/module
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpMod.TypeModule;
				}
				else {
					BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(foundVar.getB4JType(), null);
					if (tmpLib != null) {
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
						// upgrade to library
						foundVar.OrigProcessType = foundVar.ProcessType;
						foundVar.ProcessType = tmpLib.TypeModule;				
					}
				}
			}
			else {
				// look for method in this module
				BANanoMethod tmpMethod = module.Methods.getOrDefault(needle, null);
				if (tmpMethod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method");
					Map<String, Boolean> useModule = tmpMethod.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
					if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
					useModule.put(module.ModuleName, true);
					tmpMethod.UsedBy.put(method.mB4JName.toLowerCase(), useModule);
					foundVar = new BANanoVariable();
					// For a new variable this keeps its default ProcessType as the original.
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = "METHOD";
				}
				
				if (needle.equals("main")) needle = BANano.b4jName.toLowerCase();
			
				// A module or library match replaces a method match found just above, so a name
				// used by both resolves to the module.
				BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(needle, null);
				if (tmpMod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as class/module");
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
					foundVar = new BANanoVariable();
					// upgrade to class/module
					foundVar.setB4JType(tmpMod, needle, false, method);
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpMod.TypeModule;
					// The name becomes "banano_" + LibName() + "_" + needle, e.g. LibName "core"
					// and needle "utils" give "banano_core_utils". FindMethod strips it back to
					// the text after the last underscore.
					foundVar.setB4JName("banano_" + tmpMod.LibName() + "_" + needle);
					
					Map<String, String> useModule = tmpMod.UsedByModule.getOrDefault(module.ModuleName, null);
					if (useModule == null) useModule = new LinkedHashMap<String, String>();
					// Each referencing module keeps a single method name; a later reference from
					// another method overwrites it.
					useModule.put(module.ModuleName, method.mB4JName.toLowerCase());
					tmpMod.UsedByModule.put(module.ModuleName, useModule);
					module.UsesModules.put(tmpMod.ModuleName.toLowerCase(), true);
				}
				else {
					BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(needle, null);
					if (tmpLib != null) {
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as class/module");
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
						foundVar = new BANanoVariable();
						// upgrade to class/module
						foundVar.setB4JType(tmpLib, needle, false, method);
						foundVar.OrigProcessType = foundVar.ProcessType;
						foundVar.ProcessType = tmpLib.TypeModule;
						foundVar.setB4JName("banano_" + tmpLib.LibName() + "_" + needle);
						
						Map<String, String> useModule = tmpLib.UsedByModule.getOrDefault(module.ModuleName, null);
						if (useModule == null) useModule = new LinkedHashMap<String, String>();
						useModule.put(module.ModuleName, method.mB4JName.toLowerCase());
						tmpLib.UsedByModule.put(module.ModuleName, useModule);
						module.UsesModules.put(tmpLib.ModuleName.toLowerCase(), true);
					}
				}
			}
		}
		
		// Debug logging lasts for one lookup only; a caller that wants logs for the next lookup
		// must set ShowDebug again.
		ShowDebug = false;
		return foundVar;
	}
	
	protected BANanoMethod FindMethod(BANanoMethod currentMethod, boolean RemovePackageFromModule, String AltModuleName, String needle) {
		
		needle = RemoveOuterQuotes(needle);
		
		BANanoMethod runMeth = null;
		int underscoreIndex = 0;
		String modName = AltModuleName;		
		Map<String, Boolean> useModule = null; 
		
		if (RemovePackageFromModule) {
			// With RemovePackageFromModule, "banano_core_utils" becomes "utils". A name without an
			// underscore is left as is.
			underscoreIndex = modName.lastIndexOf("_");
			if (underscoreIndex >= 0) 
				modName = modName.substring(underscoreIndex + 1);
		}
		
		// check our module first
		runMeth = module.Methods.getOrDefault(needle, null);
		// A method of the current module wins over any module or library method of the same name.
		if (runMeth != null) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method");
			useModule = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
			if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
			useModule.put(module.ModuleName, true);
			runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModule);
			return runMeth;
		}

		if (modName.equals("main") || modName.equals("self") || modName.equals(BANano.Self)) {
			modName = BANano.b4jName.toLowerCase();
		}
		
		BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(modName, null);
		if (tmpModule != null) {
			runMeth = tmpModule.Methods.getOrDefault(needle, null);
			Map<String, String> usedByModule = tmpModule.UsedByModule.getOrDefault(module.ModuleName, null);
			if (usedByModule == null) usedByModule = new LinkedHashMap<String, String>();

			if (runMeth != null) {
				usedByModule.put(tmpModule.ModuleName, currentMethod.mB4JName.toLowerCase());
				tmpModule.UsedByModule.put(module.ModuleName, usedByModule);
				module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);
				
				Map<String, Boolean> useModMeth = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
				if (useModMeth == null) useModMeth = new LinkedHashMap<String, Boolean>();
				useModMeth.put(module.ModuleName, true);
				runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModMeth);
				
				return runMeth;
			}
		}
		else {
			tmpModule = BANano.BANanoLibraries.getOrDefault(modName, null);
			if (tmpModule != null) {
				runMeth = tmpModule.Methods.getOrDefault(needle, null);
				Map<String, String> usedByModule = tmpModule.UsedByModule.getOrDefault(module.ModuleName, null);
				if (usedByModule == null) usedByModule = new LinkedHashMap<String, String>();

				if (runMeth != null) {
					usedByModule.put(tmpModule.ModuleName, currentMethod.mB4JName.toLowerCase());
					tmpModule.UsedByModule.put(module.ModuleName, usedByModule);
					module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);
					
					Map<String, Boolean> useModMeth = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
					if (useModMeth == null) useModMeth = new LinkedHashMap<String, Boolean>();
					useModMeth.put(module.ModuleName, true);
					runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModMeth);
					
					return runMeth;
				}			
			}
		}
		
		// Null when neither the current module nor the named module or library has the method.
		return null;
	}
	
	/**
	 * Appends JavaScript string member calls for tokens from index on. It stops at the first token
	 * that is not a string member and returns what was built.
	 */
	protected String ProcessString(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder javascript = new StringBuilder();
		String next = PeekToken(index);
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessString() -> Process (index=" + index + "): " + next);
			// Operators, brackets, separators and keywords end the string chain without being
			// consumed, so the caller can handle them.
			switch (next) {
				case "+":
				case "*":
				case "-":
				case "/":
					return javascript.toString();
				case "<":
				case "<=": {
					return javascript.toString();
				}
				case "=":
				case "!=":
				case ">=":
				case ">":
					return javascript.toString();
				case "<>": {
					return javascript.toString();
				}
				case "(":
				case ")":
				case ":":
				case ",":
					return javascript.toString();
				case "or":
		        case "and":
		            return javascript.toString();
				case "else":
		        case "true":
		        case "false":
		    		return javascript.toString();
				case "then":
					return javascript.toString();
				case "[":
				case "]":
					return javascript.toString();
				// The dot emits nothing; each member case below writes its own leading dot.
				case ".": // ignore
					next = NextToken();
					break;
				case "length": {
			        next = NextToken();
			        javascript.append(".length");
			        break;
			    }
				case "charat": {
			        next = NextToken();
					JSAppend(javascript, ".charAt(", "(", ")", isCondition, ")");
			        break;
			    }
				case "endswith": {
			        next = NextToken();
					JSAppend(javascript, ".endsWith(", "(", ")", isCondition, ")");
			        break;
			    }
				case "startswith": {
			        next = NextToken();
					JSAppend(javascript, ".startsWith(", "(", ")", isCondition, ")");
			        break;
			    }
				case "compareto": {
			        next = NextToken();
					// compareTo is translated to localeCompare.
					JSAppend(javascript, ".localeCompare(", "(", ")", isCondition, ")");
			        break;
			    }
				case "equalsignorecase": {
			        next = NextToken();
					JSAppend(javascript, ".equalsIgnoreCase(", "(", ")", isCondition, ")");
			        break;
			    }
				case "contains": {
			        next = NextToken();
					JSAppend(javascript, ".contains(", "(", ")", isCondition, ")");
			        break;
			    }
				case "indexof": {
			        next = NextToken();
					JSAppend(javascript, ".indexOf(", "(", ")", isCondition, ")");
			        break;
			    }
				case "lastindexof": {
			        next = NextToken();
					JSAppend(javascript, ".lastIndexOf(", "(", ")", isCondition, ")");
			        break;
			    }
				case "indexof2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".indexOf(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "lastindexof2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".lastIndexOf(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "tolowercase": {
			        next = NextToken();
			        javascript.append(".toLowerCase()");
			        break;
			    }
				case "touppercase": {
			        next = NextToken();
			        javascript.append(".toUpperCase()");
			        break;
			    }
				case "trim": {
			        next = NextToken();
			        javascript.append(".trim()");
			        break;
			    }
				case "replace": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					// Split and join replace every occurrence. A plain JavaScript replace with a
					// string pattern would change only the first one.
					javascript.append(".split(" + args.get(0) + ").join(" + args.get(1) + ")");
			        break;
			    }
				case "substring": {
			        next = NextToken();
					JSAppend(javascript, ".substring(", "(", ")", isCondition, ")");
			        break;
			    }
				case "substring2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".substring(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "getbytes": {
			        next = NextToken();
					// The argument is parsed so the cursor moves past it, but it is dropped and
					// getBytes() is emitted with no arguments.
					GetParams(1, isCondition);
					javascript.append(".getBytes()");
			        break;
			    }
				// An empty token ends the chain.
				case "": {// empty string
					return javascript.toString();
				}
				default: {
					// unsupported token: report it and stop translating this line
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"", "");
					// The linked red log needs both a debug map entry for this line and a debug
					// prefix; otherwise the long console report is written.
					boolean hasDebugMap = (!DebugMapLine.equals("")) && (!BANano.DebugPrefix.equals(""));
					if (hasDebugMap) {
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + "." , Common.Colors.Red);
					} else {
						BA.LogError("[ERROR 69]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + javascript.toString());
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}

					//break program
			        index = Words.size();

					return "";
				}
			}
			next = PeekToken(index);
		}
	}
	
	/**
	 * Only a parenthesised list is handled; it is wrapped in square brackets. Any other token
	 * returns an empty string without moving the cursor.
	 */
	protected String ProcessArray(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		String next = PeekToken(index);
		if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessArray() -> Process (index=" + index + "): " + next);
		switch (next) {
			case "(": {
				return "[" + ProcessLine("(", ")", isCondition) + "]";
			}
			default: {
					return "";
			}
		}
	}
	
	/**
	 * Marks every module method with this name, compared case-insensitively, as used by the given
	 * method. Libraries are not scanned, and IsPromise is overwritten on each call, so the last
	 * call wins. A name computed at run time, such as mEventName & "_Changed", marks the methods
	 * whose names end with its last part when that is a literal ("_changed"), else every method
	 * that takes events (<x>_<y>).
	 */
	protected void MarkAllMethods(BANanoMethod method, String needle, boolean isPromise) {
		
		boolean computed = needle.matches("\"[^\"]*\"") == false;
		String last = needle.matches("(?s).*\"[^\"]*\"") ? needle.substring(needle.lastIndexOf('"', needle.length() - 2) + 1, needle.length() - 1).toLowerCase() : "";
		needle = RemoveOuterQuotes(needle);
		needle = needle.toLowerCase();
		Map<String, Boolean> useModule = null;
		for (Map.Entry<String, BANanoModule> entry : BANano.BANanoModules.entrySet()) {
			for (Map.Entry<String, BANanoMethod> entrymethod : entry.getValue().Methods.entrySet()) {
				String name = entrymethod.getValue().mB4JName.toLowerCase();
				if (computed ? (last.equals("") ? name.matches(".+_.+") : name.endsWith(last)) : name.equals(needle)) {
					useModule = entrymethod.getValue().UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
					if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
					useModule.put(module.ModuleName, true);
					entrymethod.getValue().UsedBy.put(method.mB4JName.toLowerCase(), useModule);
					entrymethod.getValue().IsPromise = isPromise;
				}
			}
		}
	}
	
	/**
	 * True when the parser reads an array from the text without throwing; any exception gives
	 * false.
	 */
	protected boolean IsJSONValidArray(String test) {
	    try {
			JSONParser js = new JSONParser();
			js.Initialize(test);
			js.NextArray();
	    } catch (Exception ex) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * True when the parser reads an object from the text without throwing; any exception gives
	 * false.
	 */
	protected boolean IsJSONValidMap(String test) {
	   try {
		  JSONParser js = new JSONParser();
		  js.Initialize(test);
		  js.NextObject();
	   } catch (Exception ex) {
	        return false;
	    }
	    return true;
	}

	protected List<String> GetParams(int CountParams, boolean isCondition) {
		if (ShowDebug) {
			if (index - 1 >= 0)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] GetParams(" + CountParams + ") from: " + Words.get(index -1) + "\n");
			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Current index: " + index + "\n");
		}

		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		for (int i =0; i < CountParams; i++) {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + "\n");

			result = ProcessLineUntil("", "", isCondition, endIndex);
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			// A comma separates parameters; after the last one the cursor is left on ")".
			if (PeekToken(index).equals(",")) {
				NextToken();
			}

		}
		// Consumes the closing ")" after the last parameter has been read.
		NextToken();
		return list;
	}

	protected List<String> GetParamsIif(int CountParams, boolean isCondition) {
		if (ShowDebug) {
			if (index - 1 >= 0)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] GetParams(" + CountParams + ") from: " + Words.get(index -1) + "\n");
			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Current index: " + index + "\n");
		}

		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		for (int i =0; i < CountParams; i++) {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + "\n");

			if (i == 0) {
				// the condition is always on
				result = ProcessLineUntil("", "", true, endIndex);
			} else {
				result = ProcessLineUntil("", "", isCondition, endIndex);
			}
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			if (PeekToken(index).equals(",")) {
				NextToken();
			}

		}
		NextToken();
		return list;
	}

	protected List<String> GetParamsCreateMap(boolean isCondition) {
		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		do {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + " " + PeekToken(endIndex) + "\n");

			result = ProcessLineUntil("", "", isCondition, endIndex);
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			if (PeekToken(index).equals(",")) {
				NextToken();
			} else if (PeekToken(index).equals(")") || PeekToken(index).equals("")) {
				// We are done
				NextToken();
				break;
			}
		} while (true);
		return list;
	}

	/**
	 * Scans forward from the cursor without moving it. It returns the position of the first "," outside brackets,
	 * of a ")" with no matching "(" since the start, or of the end of the words. For "a ( b ) )"
	 * it returns start + 4, the second ")".
	 */
	protected int FindEndNextParam() {
		int tmpIndex = index;
		int offset = 0;
		int openParentheses = 0;
		String token = PeekToken(tmpIndex);

		do {
			switch (token) {
			case ",":
				// a comma inside brackets belongs to a nested call
				if (openParentheses == 0)
					return tmpIndex + offset;
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			case "(":
				openParentheses++;
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			case ")":
				openParentheses--;
				if (openParentheses < 0)
					return tmpIndex + offset;
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			// PeekToken yields "" past the last word, so the scan always stops.
			case "":
				return tmpIndex + offset;
			default:
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			}
		
		} while (true);

	}

	/**
	 * Returns toFind1 if any word from FromIndex on equals it, otherwise "".
	 */
	protected String PeekFirstToken(int FromIndex, String toFind) {
		String result = "";
		int pos = Integer.MAX_VALUE;
		for (int i=FromIndex; i < Words.size(); i++) {
			if (Words.get(i).equals(toFind)) {
				if (i < pos) {
					pos = i;
					result = toFind;
				}
			}
		}
		return result;
	}

	/**
	 * Searches from this line's cursor, even for a different list.
	 */
	protected int Find(List<String> words, String find) {
		for (int i=this.index; i < words.size(); i++) {
			if (words.get(i).equals(find))
				return i;
		}
		return -1;
	}
	
	protected String GetString(String key) {
		// An unknown key falls back to the key text itself.
		String ret = module.Strings.getOrDefault(key, key);
		List<String> smartVars = ExtractSmartVariables(ret);
		for (String smartVar: smartVars) {
			String sv = module.SmartStringVariables.getOrDefault(smartVar, null);
			BANanoLine tmp = module.BuildLineForSmartStringVariable(sv);
			// The sub-line is processed under the caller's method name.
			tmp.methodName = this.methodName;
			ret = ret.replace(smartVar, tmp.ProcessLine("", "", true));
		}

		ret = ret.replace("SPECIALJQUERYDOLLAR", "$");
		// Lines split on ~BR~ are trimmed and joined with no separator: "[BANCLEAN] a ~BR~ b"
		// gives "\"ab\"".
		if (ret.trim().startsWith("[BANCLEAN]")) {
			ret = ret.replace("[BANCLEAN]", "").trim();
			String[] lines = ret.split("~BR~");
			StringBuilder builder = new StringBuilder();
			for (String s : lines) {
				builder.append(s.trim());
			}
			ret = "\"" + builder.toString() + "\"";

		} else if (ret.trim().startsWith("[BANRAW]")) {
			ret = ret.replace("[BANRAW]", "").trim();
			String[] lines = ret.split("~BR~");
			StringBuilder builder = new StringBuilder();
			for (String s : lines) {
				builder.append(s.trim());
			}
			ret = builder.toString();
			ret = ret.replaceAll("\"", "\\\"");
			ret = "\"" + ret + "\"";

		} else {
			// ~BR~ becomes the two-character escape \n inside the quoted literal, while
			// GetJSSmartString inserts a real newline.
			ret = ret.replace("~BR~", "\\n");
			ret = "\"" + ret + "\"";
		}
		return ret;
	}

	protected String GetJSSmartString(String ret) {
		List<String> smartVars = ExtractSmartVariables(ret);
		for (String smartVar: smartVars) {
			String sv = module.SmartStringVariables.getOrDefault(smartVar, null);
			BANanoLine tmp = module.BuildLineForSmartStringVariable(sv);
			tmp.methodName = this.methodName;
			ret = ret.replace(smartVar, tmp.ProcessLine("", "", true));
		}
		ret = ret.replace("~BR~", "\n");
		return ret;
	}

	protected List<String> ExtractSmartVariables(String input) {
		List<String> result = new ArrayList<String>();
		String startPattern = "{~";
		String endPattern = "}";

		// The match is non-greedy, so "{~a}x{~b}" yields "{~a}" and "{~b}" separately; repeats are
		// kept.
		String regex = Pattern.quote(startPattern) + "(.*?)" + Pattern.quote(endPattern);
		Pattern p = Pattern.compile(regex);

		Matcher m = p.matcher(input);
		while (m.find()) {
			result.add(startPattern + m.group(1) + endPattern);
		}		

		return result;
	}

	/**
	 * Accepts anything Double.parseDouble does, such as "1e3" or "NaN"; null gives false.
	 */
	protected boolean isNumeric(String strNum) {
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException | NullPointerException nfe) {
			return false;
		}
		return true;
	}

	protected void JSAppend(StringBuilder tmpJS, String value, String fromToken, String toToken, boolean isCondition, String endValue) {
		tmpJS.append(value);
		tmpJS.append (ProcessLine(fromToken, toToken, isCondition));
		tmpJS.append(endValue);
	}

	/**
	 * Stops on toToken without consuming it; an empty toToken copies every remaining word.
	 */
	protected void CopyWordsUntilNotIncluded(BANanoLine resultLine, String toToken) {
		if (toToken.equals("")) {
			while (index < Words.size()) {
				resultLine.Words.add(Words.get(index));
				index++;
			}
		} else {
			while (index < Words.size()) {
				if (Words.get(index).equals(toToken)) 
					return;
				resultLine.Words.add(Words.get(index));
				index++;
			}
		}
	}
	
	protected int NextTokenIndexAfter(String token) {
		for (int index = this.index; index < Words.size(); index++) {
			if (Words.get(index).equals(token))
				return index + 1;
		}
		// Not found gives one past the end, where PeekToken returns "".
		return Words.size() + 1;
	}

	/**
	 * Past the end it returns "" without advancing; "me" reads as the lowercase module name.
	 */
	protected String NextToken() {
		if (index < Words.size()) {
			String result = Words.get(index);
			if (result.equals("me"))
				result = module.ModuleName.toLowerCase();
			index++;
			return result;

		} else {
			return "";
		}
	}

	// Does not map "me" to the lowercase module name
	protected String PeekTokenPure(int tmpIndex) {
		if (tmpIndex < Words.size()) {
			return Words.get(tmpIndex);

		} else {
			return "";
		}
	}

	protected String PeekToken(int tmpIndex) {
		if (tmpIndex < Words.size()) {
			String result = Words.get(tmpIndex);
			if (result.equals("me"))
				result = module.ModuleName.toLowerCase();
			return result;

		} else {
			return "";
		}
	}

	/**
	 * Words are joined with no separator.
	 */
	protected String ReadToEnd(int tmpIndex) {
		String result = "";
			for (int i= tmpIndex; i<Words.size(); i++) {
				result += Words.get(i);
			}
			return result;
	}

	/**
	 * Only the first character is checked; the last character is dropped either way.
	 */
	protected String RemoveOuterQuotes(String myString) {
		if (myString.startsWith("\"")) {
			return myString.substring(1, myString.length() - 1);
		} else {
			return myString;
		}
	}

	protected String RemoveOuterSquareBrackets(String myString) {
		if (myString.startsWith("[")) {
			return myString.substring(1, myString.length() - 1);
		} else {
			return myString;
		}
	}

	/**
	 * An input shorter than two characters throws.
	 */
	protected String RemoveOuters(String myString) {
		return myString.substring(1, myString.length() - 1);
	}

	public static int[] HexToColor(String hex) {

		// Needs at least eight hex digits; the first pair moves to the end, so "FF102030" gives
		// {16, 32, 48, 255}.
		hex  = hex.substring(2,8) + hex.substring(0,2);

		int[] result = new int[4];
		result[0] = Integer.valueOf(hex.substring(0, 2 ), 16);
		result[1] = Integer.valueOf(hex.substring(2, 4), 16);
		result[2] = Integer.valueOf(hex.substring(4, 6), 16);
		result[3] = Integer.valueOf(hex.substring(6, 8), 16);

		return result;
	}
	// The is.js checks the BANano.Is... members call, by their lower-case B4J name.
	private static final Map<String,String> IsMethods = new LinkedHashMap<String,String>();
	static {
		for (String n : ("arguments array boolean char date domNode error function nan null number object json regexp sameType "
				+ "string undefined windowObject empty existy truthy falsy space url email creditCard alphaNumeric timeString "
				+ "dateString usZipCode caPostalCode ukPostCode nanpPhone eppPhone socialSecurityNumber affirmative hexadecimal "
				+ "hexColor ip ipv4 ipv6 even odd positive negative above under within decimal integer finite infinite "
				+ "capitalized palindrome today yesterday tomorrow past future weekday weekend leapYear chrome firefox edge "
				+ "ie opera safari ios iphone ipad ipod android androidPhone androidTablet blackberry windowsPhone windowsTablet "
				+ "windows mac linux desktop mobile tablet online offline touchDevice").split(" ")) {
			IsMethods.put(n.toLowerCase(), n);
		}
	}

	/**
	 * The members of the B4J BANano object. The object itself has no JavaScript value, so the
	 * dot after it is skipped and each member gives free-standing JavaScript; an unknown member is
	 * reported and drops the rest of the line.
	 */
	protected String ProcessBANano(BANanoMethod method, BANanoVariable var, boolean isCondition, String prefix) {
		StringBuilder output = new StringBuilder();
		String next = PeekToken(index);
		List<String> params;
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANano() -> Process (index=" + index + "): " + next);
			}
			switch (next) {
				case ".":
					NextToken();
					next = PeekToken(index);
					break;
				case "atob":
					NextToken();
					params = GetParams(1, isCondition);
					return "atob(" + params.get(0) + ")";
				case "btoa":
					NextToken();
					params = GetParams(1, isCondition);
					return "btoa(" + params.get(0) + ")";
				case "oldbrowser":
					// If BANano.OLDBROWSER Then: the lines up to its Else are for the old-browser
					// build only, the Else branch for the others. The If stands in both builds.
					NextToken();
					method.LineForBuild = 1;
					method.ES6IfLevel = method.IfLevel + 1;
					return "true";
				case "":
				case "(":
				case ")":
				case "[":
				case "]":
				case ",":
				case ":":
				case "+":
				case "-":
				case "*":
				case "/":
				case "=":
				case "<>":
				case "!=":
				case "<":
				case ">":
				case "<=":
				case ">=":
				case "and":
				case "or":
				case "then":
				case "else":
				case "is":
				case "as":
				case "true":
				case "false":
					return prefix + var.getJSName();
				default: {
					if (next.startsWith("is") && IsMethods.containsKey(next.substring(2))) {
						NextToken();
						BANano.NeedsIs = true;
						module.ModuleNEEDS.put("IS", true);
						String p0 = "";
						if (PeekToken(index).equals("(")) {
							p0 = GetParams(1, isCondition).get(0);
						}
						return "is." + IsMethods.get(next.substring(2)) + "(" + p0 + ")";
					}
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
						BA.LogError("[ERROR 02]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> " + "Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + output.toString());
						BA.Log("--> " + "Var : " + var.ToString());
						BA.Log("--> " + "Method : " + method.ToString());
					} else {
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					}
					index = Words.size();
					return "";
				}
			}
		}
	}
}
