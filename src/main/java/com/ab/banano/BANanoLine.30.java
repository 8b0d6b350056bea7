package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

// This file is an excerpt of a larger class. It holds the JSON generator and parser
// translation routines, which read the current token and emit matching JavaScript.
// Members used here but declared elsewhere in the class:
//   protected String FixModuleName(String s)
//   protected List<String> GetParams(int numberOfParams, boolean isCondition)
//   protected String NextToken()
//   protected String PeekToken(int tmpIndex)
@BA.Hide
public class BANanoLine {
	protected String OriginalLine = "";
  	protected int LineNumber;
  	protected List<String> Words = new ArrayList();
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	
	/**
	 * Translates the member used on a JSON generator variable. An operator, keyword or end of line
	 * after the variable yields only its JS name, with stmtCache in front.
	 */
	protected String ProcessJSONGenerator(BANanoMethod bmethod, BANanoVariable bvar, 
		boolean storeWhereClause, String stmtCache) {
		String jsStmt = "";
		StringBuilder sb = new StringBuilder();
		String pToken = PeekToken(index);
		List<String> pList = new ArrayList();
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJSONGenerator() -> Process (index=" + index + "): " + pToken);
			}
			switch (pToken) {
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
				jsStmt = stmtCache + bvar.getJSName();
				return jsStmt;
			}
			case "initialize": {
				NextToken();
				pList = GetParams(1, storeWhereClause);
				sb.append(stmtCache + bvar.getJSName() + "=" + pList.get(0));
				return sb.toString();
			}
			case "initialize2": {
				NextToken();
				pList = GetParams(1, storeWhereClause);
				sb.append(stmtCache + bvar.getJSName() + "=" + pList.get(0));
				return sb.toString();
			}
			case "tostring": {
				NextToken();
				jsStmt = "JSON.stringify(" + stmtCache + bvar.getJSName() + ")";
				return jsStmt;
			}
			case "toprettystring": {
				NextToken();
				pList = GetParams(1, storeWhereClause);
				// The single argument becomes the indent, so an argument of 4 gives
				// JSON.stringify(x, null, 4).
				jsStmt = "JSON.stringify(" + stmtCache + bvar.getJSName() + ", null, " + pList.get(0) + ")";
				return jsStmt;
			}
			// Only a dot keeps the loop going: it is consumed and the member name after it becomes
			// the next token to match.
			case ".": {
				pToken = NextToken();
				pToken = PeekToken(index);
				break;
			}
			default: {
				// The short mapped log is used only when this line has a debug-map entry and a
				// debug prefix is set. Otherwise the full token and translation state is dumped.
				DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");
	    		if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 14]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + pToken + " is not supported in BANano!" );
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + pToken + " --> Current index: " + index);
					BA.Log("--> Current Translation: " + sb.toString());
					BA.Log("--> Var : " + bvar.ToString());
					BA.Log("--> Method : " + bmethod.ToString());
				} else {
					// logged in red
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + pToken + ".", -65536);
				}
				// Moving index past the last word ends translation of the whole line, and the
				// empty result marks this member as unsupported.
				index = Words.size();
				return "";
			}
			}
		}
	}
	protected String ProcessJSONParser(BANanoMethod bmethod, BANanoVariable bvar,
		boolean storeWhereClause, String stmtCache) {
		String jsStmt = "";
		StringBuilder sb = new StringBuilder();
		String pToken = PeekToken(index);
		List<String> pList = new ArrayList();
		while (true) {
			if (ShowDebug) {
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessJSONParser() -> Process (index=" + index + "): " + pToken);
			}
			switch (pToken) {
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
				jsStmt = stmtCache + bvar.getJSName();
				return jsStmt;
			}
			case "initialize": {
				NextToken();
				pList = GetParams(1, storeWhereClause);
				// The regex "\\\\n" matches a literal backslash followed by n, so escaped newlines
				// are dropped from the argument text; each "&quote;" becomes \" before it is
				// passed to JSON.parse.
				sb.append(stmtCache + bvar.getJSName() + "=JSON.parse(" + pList.get(0).replaceAll("\\\\n","").replace("&quote;","\\\"") + ")");
				return sb.toString();
			}
			// The three next* members emit only the variable name, because the parsed value is
			// already the object itself.
			case "nextarray": {
				NextToken();
				jsStmt = stmtCache + bvar.getJSName();
				return jsStmt;
			}
			case "nextobject": {
				NextToken();
				jsStmt = stmtCache + bvar.getJSName();
				return jsStmt;
			}
			case "nextvalue": {
				NextToken();
				jsStmt = stmtCache + bvar.getJSName();
				return jsStmt;
			}
			case ".": {
				pToken = NextToken();
				pToken = PeekToken(index);				
				break;
			}
			default: {
				DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, "");
	    		if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 15]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + pToken +" is not supported in BANano!" );
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + pToken + " --> Current index: " + index);
					BA.Log("--> Current Translation: " + sb.toString());
					BA.Log("--> Var : " + bvar.ToString());
					BA.Log("--> Method : " + bmethod.ToString());			
				} else {
					// logged in red
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + pToken + ".", -65536);
				}
				index = Words.size();
				return "";
			}
			}
		}
	}

}
