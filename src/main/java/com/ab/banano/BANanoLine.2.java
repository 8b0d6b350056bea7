package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected String LineBeforeResult = "";
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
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
					DebugMapLine = module.DebugMap.getOrDefault(((Integer)LineNumber).toString(), "");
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
					DebugMapLine = module.DebugMap.getOrDefault(((Integer)LineNumber).toString(), "");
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
}
