package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	/**
	 * Position of the next token; PeekToken(index) reads it without moving, while NextToken moves
	 * past it.
	 */
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";				//name of the method that we process
	protected boolean LastProcessedControlWord = false;	//if the last word was a Control Word
		
	protected boolean ShowDebug = false;
	
	protected int ForBuild = 0;
	protected String DebugMapLine = "";
	
	
		
	/**
	 * Translates the member chain after a BANanoObject variable into JavaScript, reading tokens
	 * from index onward. Cases that end a statement return the whole text. Others append to bCode
	 * and keep looping. Any unrecognised token ends the chain without being consumed. stmp2 is
	 * placed before the variable's JS name wherever that name is emitted.
	 */
	protected String ProcessBANanoObject(BANanoMethod method, BANanoVariable var, boolean firstChild, String stmp2) {
		StringBuilder bCode = new StringBuilder();	//used for the lines that are created
		
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoObject() -> Process (index=" + index + "): " + token);		

			String token2 = 	token;
			switch(token2) {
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
					params = GetParams(1, firstChild);
					// The argument is emitted as raw JavaScript, with escaped quotes unescaped and
					// outer quotes removed.
					bCode.append(RemoveOuterQuotes(params.get(0).replace("\\\"", "\"")));
					break;
					
					
						
				case "initialize":
					token = NextToken();
					params = GetParams(1, firstChild);
					return stmp2 + var.getJSName() + "=" + (RemoveOuterQuotes(params.get(0)));
							
					
				case "initialize2":
					token = NextToken();
					params = GetParams(2, firstChild);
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
						String tToken = PeekToken(index);
						// A dot is added only before plain member names. The listed words emit
						// their own "[...]" or "(...)", or nothing, so a dot there would produce
						// ".[x]" or ".(" in the output. The same list is repeated in every chain
						// branch and must be kept in step.
						if ((!tToken.equals("getfunction")) && (!tToken.equals("getfield")) && (!tToken.equals("setfield")) && (!tToken.equals("runmethod")) && (!tToken.equals("result")) && (!tToken.equals("initialize3")) && (!tToken.equals("execute")) && (!tToken.equals("as"))) {
							bCode2.append(".");
						}
						// The rest of the chain is translated by a recursive call that stops at
						// the first terminator, e.g. new Foo(1).bar.
						bCode2.append(ProcessBANanoObject(method, var, firstChild, stmp2));			//recursive function!!!
					}
					return (stmp2 + var.getJSName() + "=" + bCode2.toString());
					
					
				case "initialize3":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
					break;
					
					
				case "initialize4":
					token = NextToken();
					params = GetParams(2, firstChild);
					bCode2 = new StringBuilder();	//used for the lines that are created
					bCode2.append(RemoveOuterQuotes(params.get(0)));
					if (!params.get(1).equals("\"\"") && !params.get(1).equalsIgnoreCase("null"))	//because we get a literal back
						bCode2.append("(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
					else
						bCode2.append("()");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String tToken = PeekToken(index);
						if ((!tToken.equals("getfunction")) && (!tToken.equals("getfield")) && (!tToken.equals("setfield")) && (!tToken.equals("runmethod")) && (!tToken.equals("result")) && (!tToken.equals("initialize3")) && (!tToken.equals("execute")) && (!tToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, firstChild, stmp2));			//recursive function!!!
					}
					return (stmp2 + var.getJSName() + "=" + bCode2.toString());
					
				
				case "initialize5":
					token = NextToken();
					// Takes no arguments, so only the keyword token is consumed.
					return (stmp2 + var.getJSName() + "={}");
							
					
				case "initialize6":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode2 = new StringBuilder();	//used for the lines that are created
					bCode2.append(RemoveOuterQuotes(params.get(0)));
					// The regex removes each two-character sequence backslash-n, and escaped
					// quotes are unescaped, so the literal becomes one line of raw code.
					return stmp2 + var.getJSName() + "=" + bCode2.toString().replaceAll("\\\\n", "").replace("\\\"", "\"");
					
					
					
				case "initialize7":
					token = NextToken();
					params = GetParams(3, firstChild);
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
						String tToken = PeekToken(index);
						if ((!tToken.equals("getfunction")) && (!tToken.equals("getfield")) && (!tToken.equals("setfield")) && (!tToken.equals("runmethod")) && (!tToken.equals("result")) && (!tToken.equals("initialize3")) && (!tToken.equals("execute")) && (!tToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, firstChild, stmp2));			//recursive function!!!
					}
					return (stmp2 + var.getJSName() + "=" + bCode2.toString());
					
					
				case "execute":
					token = NextToken();
					params = GetParams(1, firstChild);
					if (params.get(0).equals("\"\"") || params.get(0).equalsIgnoreCase("null"))	//because we get a literal back
						bCode.append("()");
					else {
						bCode.append("(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
					}
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String tToken = PeekToken(index);
						if ((!tToken.equals("getfunction")) && (!tToken.equals("getfield")) && (!tToken.equals("setfield")) && (!tToken.equals("runmethod")) && (!tToken.equals("result")) && (!tToken.equals("initialize3")) && (!tToken.equals("execute")) && (!tToken.equals("as"))) {
							bCode.append(".");
						}
						bCode.append(ProcessBANanoObject(method, var, firstChild, stmp2));			//recursive function!!!
					}					
					return bCode.toString();
					

				case "tostring2":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("toString(" + params.get(0) + ")");
					break;
					
					
				case "selector":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode2 = new StringBuilder();
					bCode2.append("" + stmp2 + var.getJSName() + "(" + params.get(0) + ")");
					token = PeekToken(index);
					if (token.equals(".")) {
						token = NextToken();
						String tToken = PeekToken(index);
						if ((!tToken.equals("getfunction")) && (!tToken.equals("getfield")) && (!tToken.equals("setfield")) && (!tToken.equals("runmethod")) && (!tToken.equals("result")) && (!tToken.equals("initialize3")) && (!tToken.equals("execute")) && (!tToken.equals("as"))) {
							bCode2.append(".");
						}
						bCode2.append(ProcessBANanoObject(method, var, firstChild, stmp2));			//recursive function!!!
					}
					return bCode2.toString();
					
					
				case "runmethod":
					token = NextToken();
					params = GetParams(2, firstChild);
					// runmethod with "\"f\"" and "[1,2]" gives ["f"](1,2); an empty or null
					// argument list gives ["f"]().
					if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null"))	//because we get a literal back
						bCode.append("[" + params.get(0) + "]()");
					else
						bCode.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");	//if there is a value then we need to remove the []
					break;
				
				case "getfunction":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("[" + params.get(0) + "]");
					break;
				
				case "getfield":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("[" + params.get(0) + "]");
					break;
					
				case "setfield":
					token = NextToken();
					params = GetParams(2, firstChild);			//we need to create: [name]=value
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
					params = GetParams(1, firstChild);
					// Returns a complete statement on the variable itself: key "\"k\"" gives
					// delete x["k"], with stmp2 before x.
					return "delete " + stmp2 + var.getJSName() + "["+ params.get(0) + "]";
							
				case "hasownproperty":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("hasOwnProperty(" + params.get(0) + ")");
					return bCode.toString();					
					
				
				
				case "setscrolltop":
					token = NextToken();
					params = GetParams(1, firstChild);
					bCode.append("scrollTop" + "=" + params.get(0));
					return bCode.toString();
					
				case "setscrollleft":
					token = NextToken();
					params = GetParams(1, firstChild);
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
					params = GetParams(2, firstChild);
					// Emits only the opening of a function assignment. LastProcessedControlWord
					// tells the caller this line opens a block, which closeeventlistener later
					// closes with "};".
					bCode.append(RemoveOuterQuotes(params.get(0)) + "=async function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
					LastProcessedControlWord = true;
					return bCode.toString();
				

				case "addeventlisteneropen":
					token = NextToken();
					params = GetParams(2, firstChild);
					bCode.append(RemoveOuterQuotes(params.get(0)) + "=function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
					LastProcessedControlWord = true;
					return bCode.toString();
										
					
					
				case "addeventlistener":
					token = NextToken();
					params = GetParams(3, firstChild);
					bCode.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
					return bCode.toString();
					

				case "removeeventlistener":
					token = NextToken();
					params = GetParams(3, firstChild);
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
								bCode.append("u(" + stmp2 + var.getJSName() + ")");	//u()
								break;
							case "jqueryelement":
								bCode.append("$(" + stmp2 + var.getJSName() + ")");		//$()
								break;
				        	default:
				        		if (bCode.toString().equals("") && (var != null)) {
									bCode.append(stmp2 + var.getJSName());
				        		}
				        		break;
						}
				        //convert to variable
				        BANanoVariable myVar = new BANanoVariable();
				        // From here the chain is translated as a variable of the cast type, so
				        // that type's members apply.
				        myVar.setB4JType(module, varType.toLowerCase(), false, method);
				        bCode.append(ProcessVariable(method, myVar, firstChild, "", "METHODVAR"));

					} else {
						// At the start of a chain nothing has been emitted yet, so the variable
						// name goes first, giving x.member.
						if ((bCode.toString().equals("") && (var != null))) {
							bCode.append(stmp2 + var.getJSName());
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
	
	
}
