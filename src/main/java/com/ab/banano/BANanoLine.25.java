package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@BA.Hide
public class BANanoLine {
	protected int LineNumber = 0;
	protected List<String> Words = new ArrayList<String>();
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean LastProcessedControlWord = false;
	protected boolean ShowDebug = false;
	protected int ForBuild = 0;
	protected String DebugMapLine = "";

	/**
	 * Turns one BANanoPromise statement into JavaScript, token by token from index. Each case
	 * either returns a finished fragment or breaks to keep extending the chain in sb.
	 */
	protected String ProcessBANanoPromise(BANanoMethod method, BANanoVariable myppV, boolean DoNotProcessQuote,
			String AsyncVar) {
		List<String> strList = new ArrayList<String>();
		String newline = "\n";
		// In release builds the callsub output stays on a single line.
		if (!BA.debugMode) {
			newline = "";
		}
		String retLine = "";
		String thisWord = "";
		String promisevar = myppV.getJSName();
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
				sb.append(AsyncVar + promisevar + " = new Promise(function(resolve,reject) {");
				return sb.toString();
			case "newstartwait":
				// get rid of our word
				NextToken();
				LastProcessedControlWord = true;
				method.IsPromified += 1;
				sb.setLength(0);
				sb.append(AsyncVar + promisevar + " = new Promise(async function(resolve,reject) {");
				return sb.toString();
			case "end":
				NextToken();
				// the rest of the line is consumed
				index = Words.size();
				LastProcessedControlWord = true;
				// Clearing both markers means a later then on the same promise opens a fresh chain
				// with promise.then(...) instead of "}).then(".
				method.PromiseHasThen.remove(AsyncVar + promisevar);
				method.InPromiseThenElse.remove(AsyncVar + promisevar);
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
				strList = GetParams(1, DoNotProcessQuote);
				LastProcessedControlWord = true;
				method.InPromiseThenElse.put(AsyncVar + promisevar, true);
				// thenwait gets an async callback
				String thenFunction = thisWord.equals("thenwait") ? "async function(" : "function(";

				// An empty string or null argument gives a callback with no parameter.
				if (strList.get(0).equals("\"\"") || strList.get(0).equalsIgnoreCase("null")) {
					String co = "";
					// The first then on a promise starts the chain. Each later one closes the
					// previous callback with "})" before chaining, tracked per AsyncVar plus
					// promise name.
					if (method.PromiseHasThen.containsKey(AsyncVar + promisevar)) {
						co = "}).then(" + thenFunction + ") {";
					} else {
						co = AsyncVar + promisevar + ".then(" + thenFunction + ") {";
					}
					promisevar = AsyncVar + promisevar;
					method.PromiseHasThen.put(promisevar, true);
					return co;
				} else {
					String co = "";
					if (method.PromiseHasThen.containsKey(AsyncVar + promisevar)) {
						co = "}).then(" + thenFunction + strList.get(0) + ") {";
					} else {
						co = AsyncVar + promisevar + ".then(" + thenFunction + strList.get(0) + ") {";
					}
					promisevar = AsyncVar + promisevar;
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
				method.InPromiseThenElse.put(AsyncVar + promisevar, true);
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
				strList = GetParams(1, DoNotProcessQuote);
				LastProcessedControlWord = true;
				method.InPromiseThenElse.put(AsyncVar + promisevar, true);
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
				retLine = sb.toString();
				return retLine;
			case "callsub":
				// we need to grab our method
				// get rid of the call
				NextToken();
				// get the params
				strList = GetParams(3, DoNotProcessQuote);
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
					m = BANano.Self + "";
				}
				sb.setLength(0);
				// The method name is lowercased at run time. For example, callsub with ("mod",
				// "Go", null) on promise p gives p=BANanoPromise();
				// mod[("Go").toLowerCase()](p,Self). Arguments, when present, come before the
				// promise and Self.
				if (strList.get(2).equals("\"\"") || strList.get(2).equalsIgnoreCase("null")) {
					sb.append(AsyncVar + promisevar + "=BANanoPromise();" + newline + m + "[(" + strList.get(1)
							+ ").toLowerCase()](" + AsyncVar + promisevar + "," + BANano.Self + ")");
				} else {
					sb.append(AsyncVar + promisevar + "=BANanoPromise();" + newline + m + "[(" + strList.get(1)
							+ ").toLowerCase()](" + RemoveOuterSquareBrackets(strList.get(2)) + "," + AsyncVar
							+ promisevar + "," + BANano.Self + ")");

				}
				return sb.toString();
			case "runmethod":
				NextToken();
				// get the params
				strList = GetParams(2, DoNotProcessQuote);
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
				strList = GetParams(2, DoNotProcessQuote);
				// setfield is an assignment, so nothing can follow it and it returns straight
				// away.
				sb.append(String.format("[%s]=%s", strList.get(0), strList.get(1)));
				// wrap up
				return sb.toString();
			case "getfield":
				// process our get field
				NextToken();
				// we need the result of this
				strList = GetParams(1, DoNotProcessQuote);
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
				String thiscommand = PeekToken(index);
				switch (thiscommand) {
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
				strList = GetParams(1, DoNotProcessQuote);
				return "return " + strList.get(0);
			default:
				return sb.toString();
			}
			// get the next word
			thisWord = PeekToken(index);
		}
	}
	
}
