package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	protected int index = 0;
	protected BANanoModule module = null;
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	/**
	 * Turns a call on a router variable into Navigo JavaScript. Only one member is handled per
	 * call. An empty string is returned when the token ends the expression or the member is not
	 * known.
	 */
	protected String ProcessBANanoRouter(BANanoMethod thisMethod, BANanoVariable thisRouter, boolean IsCondition, String NewLine) {
		StringBuilder jl = new StringBuilder();
		List<String> lp = new ArrayList<String>();
		String token = PeekToken(index);
		String _tmp = "";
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
				lp = GetParams(2,IsCondition);
				final String routerOptions;
				// The second argument adds strategy 'ALL' only when it is literally true. Hash
				// routing is always on.
				if (lp.get(1).toLowerCase().equals("true")) {
					routerOptions = ",{strategy: 'ALL', hash: true})";
				} else {
					routerOptions = ", {hash: true})";
				}
				jl.append(NewLine + thisRouter.getJSName() + "=new Navigo(" + lp.get(0) + routerOptions);
				break nxt;
			case "notfound":{
				NextToken();
				lp = GetParams(2,IsCondition);
				_tmp = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(0).toLowerCase());
				// An argument of "" or null means the instance is initialized with no arguments.
				// Otherwise the argument goes through RemoveOuterSquareBrackets and becomes the
				// initialize argument list.
				if (lp.get(1).equals("\"\"") || lp.get(1).equalsIgnoreCase("null")) {
					jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(0).toLowerCase()) + ";");
					jl.append(_tmp + ".initialize();");
					jl.append(NewLine + thisRouter.getJSName());
					jl.append(".notFound(function(data) {");
					jl.append(_tmp + ".banano_routerhandle(data.url, data.data,data.params);})");
				}
				else{
					jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(0).toLowerCase()) + ";");
					jl.append(_tmp + ".initialize(" + RemoveOuterSquareBrackets(lp.get(1)) + ");");
					jl.append(NewLine + thisRouter.getJSName());
					jl.append(".notFound(function(data) {");
					jl.append(_tmp + ".banano_routerhandle(data.url, data.data, data.params);})");
				}
				break nxt;
			}
			case "addroute":{
				NextToken();
				// This is set for every addroute, before the fourth argument is checked, so the
				// method is marked async even when the route loads no HTML.
				thisMethod.NeedsAsync = true;
				lp = GetParams(4,IsCondition);
				// When the fourth argument is true, the handler is async. It awaits the route's
				// HTML and then wires the class's globals in window.onload.
				if (lp.get(3).toLowerCase().equals("true")) {
					// The class is looked up in lower case with its quotes removed, so it matches
					// the second argument regardless of case.
					final BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(RemoveOuterQuotes(lp.get(1)).toLowerCase(), null);
					if (tmpModule == null) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "Class " + lp.get(1) + " not found!", -65536);
						} else {
							BA.LogError("[ERROR]: Class " + lp.get(1) + " not found!");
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
							eventsSB.append("_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + "." + mv.getJSName() + "=BANAAEU('" + mv.OrigB4JName.toLowerCase() + "', _banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ");");
						}
						if (mv.IsBANanoJQ) {
							eventsSB.append("_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + "." + mv.getJSName() + "=BANAAE('" + mv.OrigB4JName.toLowerCase() + "', _banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ");");
						}					
					}
					final String _url;
					String _routeUrl = RemoveOuterQuotes(lp.get(0));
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
					final String heHead = "await BANLoadHTML(\"" + _actualUrl + "\");window.onload = function() {" + eventsSB.toString();
					// The instance variable name is "_banano_" plus b4jName and the class name,
					// all in lower case.
					_tmp = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase());
					if (lp.get(2).equals("\"\"") || lp.get(2).equalsIgnoreCase("null")) {
						jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ";");
						jl.append(_tmp + ".initialize();");
						jl.append(NewLine + thisRouter.getJSName() + ".on(" + lp.get(0) + ", async function(data) {");
						jl.append(heHead + _tmp + ".banano_routerhandle(data.url,data.data, data.params);};});");
					} else {	
						jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ";");
						jl.append(_tmp + ".initialize(" + RemoveOuterSquareBrackets(lp.get(2)) + ");");
						jl.append(NewLine + thisRouter.getJSName() + ".on(" + lp.get(0) + ", async function(data) {");
						jl.append(heHead + _tmp + ".banano_routerhandle(data.url, data.data, data.params);};});");
					}
					// Leaving the route continues only if the instance has no
					// banano_routerleaving, or if that function returns a truthy value.
					jl.append(NewLine + thisRouter.getJSName() + ".addLeaveHook(" + lp.get(0) + ", function(done, data) {if (typeof " + _tmp + "[\"banano_routerleaving\"]===\"function\") {if (" + _tmp + ".banano_routerleaving()) {done()};} else {done();}})");
				} else {
					final BANanoModule tmpModule  = BANano.BANanoModules.getOrDefault(RemoveOuterQuotes(lp.get(1)).toLowerCase(), null);
					if (tmpModule == null) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "Class " + lp.get(1) + " not found!", -65536);
						} else {
							BA.LogError("[ERROR]: Class " + lp.get(1) + " not found!");
						}
					}
					_tmp = "_banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase());
					if (lp.get(2).equals("\"\"") || lp.get(2).equalsIgnoreCase("null")) {
						jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ";");
						jl.append(_tmp + ".initialize();");
						jl.append(NewLine + thisRouter.getJSName() + ".on(" + lp.get(0) + ", function(data) {");
						jl.append(_tmp + ".banano_routerhandle(data.url,data.data, data.params);});");
					} else {
						jl.append("var " + _tmp + "=new banano_" + BANano.b4jName.toLowerCase() + "_" + RemoveOuterQuotes(lp.get(1).toLowerCase()) + ";");
						jl.append(_tmp + ".initialize(" + RemoveOuterSquareBrackets(lp.get(2)) + ");");
						jl.append(NewLine + thisRouter.getJSName() + ".on(" + lp.get(0) + ", function(data) {");
						jl.append(_tmp + ".banano_routerhandle(data.url, data.data, data.params);});");
					}
					jl.append(NewLine + thisRouter.getJSName() + ".addLeaveHook(" + lp.get(0) + ", function(done, data) {if (typeof " + _tmp + "[\"banano_routerleaving\"]===\"function\") {if (" + _tmp + ".banano_routerleaving()) {done()};} else {done();}})");
				}
				break nxt;
			}
			// navigate and start emit the same resolve call.
			case "navigate":
				NextToken();
				lp = GetParams(1,IsCondition);
				jl.append(NewLine + thisRouter.getJSName() + ".resolve(" + lp.get(0) + ")");
				break nxt;
			case "start":
				NextToken();
				lp = GetParams(1,IsCondition);
				jl.append(NewLine + thisRouter.getJSName() + ".resolve(" + lp.get(0) + ")");
				break nxt;
			case "getcurrentlocation":
				NextToken();
				jl.append(NewLine + thisRouter.getJSName() + ".getCurrentLocation()");
				break nxt;
			case "remove":
				NextToken();
				lp = GetParams(1,IsCondition);
				jl.append(NewLine + thisRouter.getJSName() + ".off(" + lp.get(0) + ")");
				break nxt;
			default: {
				break nxt;
			}
			}
		}
		return jl.toString();
	}
}
