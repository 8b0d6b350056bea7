package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

/*
 * Token-processing routines that turn a line of BANano script into JavaScript
 * for navigator properties and media queries.
 */
@BA.Hide
public class BANanoLine {

	protected int LineNumber;
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean ShowDebug = false;
	protected int ForBuild = 0;
	protected String DebugMapLine = "";

	/**
	 * Builds a JavaScript navigator access from the tokens at index. Terminators are only peeked,
	 * never consumed, so the caller reads them next. getfield, runmethod and "." keep chaining;
	 * property names and setfield end the chain.
	 */
	protected String ProcessBANanoNavigator(BANanoMethod method, BANanoVariable tmpVariable, boolean isCondition, String BANVariablePath) {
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
					tmpExpression.append("online");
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
					if (tmpExpression.toString().equals("") && tmpVariable != null) {
						tmpExpression.append(BANVariablePath + tmpVariable.getJSName());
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
	protected String ProcessBANanoMediaQuery(BANanoMethod method, BANanoVariable tmpVariable, boolean isCondition, String BANVariablePath) {
		String token = PeekToken(index);
		StringBuilder tmpExpression = new StringBuilder();
		List<String> currentNavigatorParams = new ArrayList<>();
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
					currentNavigatorParams = GetParams(1, isCondition);
					String js;
					BA.Log("Adding Mediaquerycode: " + tmpVariable.OrigB4JName);
					// Server builds put b4jName in the handler's object name, so the JavaScript
					// must match that layout.
					if (BANano.IsBuildForServer) {
						js = "function BAN" + tmpVariable.getJSName() + "_matched(e) {if (e.matches) {_banano_" + BANano.b4jName.toLowerCase() + "_" + module.ModuleName.toLowerCase() + "." + tmpVariable.OrigB4JName.toLowerCase() + "_matched();}}";
					} else {
						js = "function BAN" + tmpVariable.getJSName() + "_matched(e) {if (e.matches) {_banano_" + module.ModuleName.toLowerCase() + "." + tmpVariable.OrigB4JName.toLowerCase() + "_matched();}}";
					}
					BANano.ExtraMediaQuery.append(js);

					// The handler is called once right after it is attached, so the current match
					// state runs the _matched callback without waiting for a change. For path
					// "this." and JS name "_mq" this gives
					// this._mq=window.matchMedia('...');this._mq.addListener(BAN_mq_matched);BAN_mq_matched(this._mq).
					return BANVariablePath + tmpVariable.getJSName() + "=window.matchMedia('"
							+ RemoveOuterQuotes(currentNavigatorParams.get(0)) +
							"');" + BANVariablePath + tmpVariable.getJSName() + ".addListener(BAN" + tmpVariable.getJSName() + "_matched);BAN" + tmpVariable.getJSName() + "_matched(" + BANVariablePath + tmpVariable.getJSName() + ")";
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
					tmpExpression.append("[" + currentNavigatorParams.get(0) + "]" + "=" + currentNavigatorParams.get(1));
					return tmpExpression.toString();
				case "runmethod":
					NextToken();
					currentNavigatorParams = GetParams(2, isCondition);
					if (currentNavigatorParams.get(1).equals("\"\"") || currentNavigatorParams.get(1).equalsIgnoreCase("null")) {
						tmpExpression.append("[" + currentNavigatorParams.get(0) + "]()");
					} else {
						tmpExpression.append("[" + currentNavigatorParams.get(0) + "](" + RemoveOuterSquareBrackets(currentNavigatorParams.get(1)) + ")");
					}
					break;
				case "":
					return tmpExpression.toString();
				case "result":
					NextToken();
					return tmpExpression.toString();
				case ".":
					NextToken();
					if (tmpExpression.toString().equals("") && tmpVariable != null) {
						tmpExpression.append(BANVariablePath + tmpVariable.getJSName());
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

}
