package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * One source line being translated: its tokens in Words, with index as the read cursor that
 * PeekToken and NextToken work from.
 */
@BA.Hide
public class BANanoLine {
	protected String OriginalLine = "";
	protected int LineNumber;
    protected List<String> Words = new ArrayList<String>();
	/**
	 * Setting this to Words.size() ends all further processing of the line.
	 */
	protected int index = 0;
	protected BANanoModule module = null;
    protected String methodName = "";
	protected boolean ShowDebug = false;
	protected String DebugMapLine = ""; //will contain the line-info when errors occur
	
	
	/**
	 * Translates the token chain after a JQueryElement variable into jQuery calls, reading from
	 * index. Getters, setters and id return as soon as they are emitted. Only a dot, a runmethod
	 * call or an as(...) cast loops on to the next token. A token that ends an expression returns
	 * what was built so far without consuming it. Any other token is logged as unsupported and the
	 * method returns "".
	 */
	protected String ProcessJQueryElement(BANanoMethod meth,BANanoVariable var,boolean UseMethodMustReturn,String StartWith) {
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
							String eventName = "";
							NextToken();NextToken();
							eventName = NextToken();
							NextToken();
							switch (eventName.toLowerCase()) {
							// For a cast to BANanoElement, the first matched DOM node is wrapped
							// in u(...). BANanoObject takes that node bare. Any other type keeps
							// the whole jQuery object.
							case "bananoelement":
								sb.append("u(" + StartWith + var.getJSName() + "[0])");
								break;
							case "bananoobject":
								sb.append(StartWith + var.getJSName() + "[0]");
								break;
							default:
								if (sb.toString().equals("") && var != null) {
									sb.append(StartWith + var.getJSName());
								}
								break;
							}
							// A temporary variable of the cast type takes over translating the
							// rest of the chain, so members after the cast resolve against that
							// type.
							BANanoVariable v = new BANanoVariable();
							v.setB4JType(module,eventName.toLowerCase(),false,meth);
							sb.append(ProcessVariable(meth,v,UseMethodMustReturn,"","METHODVAR"));
							break;
						}
						else {
							if (sb.toString().equals("") && var != null) {
								sb.append(StartWith + var.getJSName());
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
						sb.append("val(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getprop":
	                	NextToken();
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(2,UseMethodMustReturn);
						sb.append("prop(" + Params.get(0) + ", " + Params.get(1) + ")");
	                    return sb.toString();
	                case "getcss":
	                	NextToken();
	                	Params = GetParams(1,UseMethodMustReturn);
						// Unlike the local branch, this prefixes the lower-cased B4J name of the
						// variable before css(.
						sb.append(var.OrigB4JName.toLowerCase() + "css(" + Params.get(0) + ")");
						next = PeekToken(index);
	                	tmpnext = PeekToken(index + 1);
	                	if (next.equals(".") && tmpnext.equals("value")) {
	                		NextToken();
	                		NextToken();
	                	}
	                    return sb.toString();
	                case "setcss":
	                	NextToken();
	                	Params = GetParams(2,UseMethodMustReturn);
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
	                	Params = GetParams(2,UseMethodMustReturn);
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
							sb.append(StartWith + var.getJSName());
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(1,UseMethodMustReturn);
						sb.append("val(" + Params.get(0) + ")");
	                    return sb.toString();
	                case "getprop":
	                	NextToken();
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(2,UseMethodMustReturn);
						sb.append("prop(" + Params.get(0) + ", " + Params.get(1) + ")");
	                    return sb.toString();
	                case "getcss":
	                	NextToken();
	                	Params = GetParams(1,UseMethodMustReturn);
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
	                	Params = GetParams(2,UseMethodMustReturn);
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
	                	Params = GetParams(2,UseMethodMustReturn);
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
			// -65536 is the color red
			Common.LogImpl(BANano.DebugPrefix + DebugMapLine, next + " is not supported in JQueryElement!", -65536);
		}
		else {
			BA.LogError("[ERROR 49]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in JQueryElement!");
			BA.Log("--> " + OriginalLine);
			BA.Log("--> Current next: " + next + " --> Current index: " + index);
			BA.Log("--> Current Translation: "  + sb.toString());
			BA.Log("--> Var : " + var.ToString());
			BA.Log("--> Method : " + meth.ToString());
		}
		// Moves the cursor past the last token so nothing more of this line is translated after
		// the error.
		index = Words.size();
		return "";
	}

	
}
