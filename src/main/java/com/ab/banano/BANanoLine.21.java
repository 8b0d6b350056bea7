package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-line state for turning one source line into JavaScript; index is the current token position
 * and is shared by PeekToken, NextToken and GetParams.
 */
@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	
	/**
	 * Set to true after emitting the opening or closing of an event listener function.
	 */
	protected boolean LastProcessedControlWord = false;
	
	protected boolean ShowDebug = false;
	/**
	 * A value of 2 suppresses the old-browser warning for AddEventlistenerOpenAsync.
	 */
	protected int ForBuild = 0;
	/**
	 * True only while the setTimeout parameters are being parsed; cleared right after GetParams
	 * returns.
	 */
	protected boolean IsTimeout= false;
	protected boolean IsInterval= false;
	protected String DebugMapLine = "";
	
	/**
	 * Compiles a window member chain. Only ".", "getfield" and "runmethod" continue the loop.
	 * Every other token ends the expression, so a member, function or property closes the chain
	 * after one step.
	 */
	protected String ProcessBANanoWindow(BANanoMethod method, BANanoVariable jsB4JVar, boolean IsCondition, String myprefix) {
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
	            	if (sbCompiled.toString().equals("") && jsB4JVar != null) {	            		
	            		sbCompiled.append(myprefix + jsB4JVar.getJSName());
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
	            	params = GetParams(1, IsCondition);
	            	// A field read becomes bracket access, so a dynamic key works: a key of "x"
	            	// gives ["x"].
	            	sbCompiled.append("[" + params.get(0) + "]");
	            	break;
	            case "setfield":
	            	s = NextToken();
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("[" + params.get(0) + "]" + "=" + params.get(1));
	            	// An assignment ends the chain; nothing can follow it.
	            	return sbCompiled.toString();
	            case "runmethod":
	            	s = NextToken();
	            	params = GetParams(2, IsCondition);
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
	            	params = GetParams(1, IsCondition);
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
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("resizeBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "resizeto": {
	            	s = NextToken(); 
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("resizeTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString();
	            }
	            case "setinterval": {
	            	s = NextToken(); 
	            	// The flag is raised only around GetParams so that parsing the callback
	            	// parameter can see it. It is lowered again before any later call.
	            	IsInterval = true;
	            	params = GetParams(2, IsCondition);
	            	IsInterval = false;
	            	sbCompiled.append("setInterval(" + params.get(0) + ", " + params.get(1) + ")");	            	
	            	return sbCompiled.toString();
	            }
	            case "settimeout": {
	            	s = NextToken();
	            	IsTimeout = true;
	            	params = GetParams(2, IsCondition);
	            	IsTimeout = false;
	            	sbCompiled.append("setTimeout(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString();
	            }
	            case "cleartimeout": {
	            	s = NextToken(); 
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("clearTimeout(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "clearinterval": {
	            	s = NextToken();
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("clearInterval(" + params.get(0) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "scrollby": {
	            	s = NextToken(); 
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("scrollBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "scrollto": {
	            	s = NextToken();
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("scrollTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "moveby": {
	            	s = NextToken(); 
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("moveBy(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "moveto": {
	            	s = NextToken(); 
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("moveTo(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "atob": {
	            	s = NextToken(); 
	            	// The code still emits atob after the deprecation message is logged.
	            	BA.LogError("DEPRECIATED: use BANano.Atob() instead");
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("atob(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "btoa": {
	            	s = NextToken(); 
	            	// The code still emits btoa after the deprecation message is logged.
	            	BA.LogError("DEPRECIATED: use BANano.Btoa() instead");
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("btoa(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "addeventlistener": {
	            	s = NextToken();
	            	params = GetParams(3, IsCondition);
	            	sbCompiled.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
	            	return sbCompiled.toString();
	            }
	            case "removeeventlistener": {
	            	s = NextToken();
	            	params = GetParams(3, IsCondition);
	            	sbCompiled.append("removeEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
	            	return sbCompiled.toString();
	            }
	            case "alert": {
	            	s = NextToken(); 
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("alert(" + params.get(0) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "confirm": {
	            	s = NextToken(); 
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("confirm(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "prompt": {
	            	s = NextToken(); 
	            	params = GetParams(2, IsCondition);
	            	sbCompiled.append("prompt(" + params.get(0) + ", " + params.get(1) + ")");
	            	return sbCompiled.toString(); 
	            }
	            case "open": {
	            	s = NextToken();
	            	params = GetParams(4, IsCondition);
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
	            	params = GetParams(1, IsCondition);
	            	sbCompiled.append("cancelAnimationFrame(" + params.get(0) + ")");
	            	return sbCompiled.toString();
	            }
	            case "requestanimationframe": {
	            	s = NextToken();
	            	//the requested method has to exist in the module
	            	params = GetParams(2, IsCondition);
	            	// A reference ending in "_" plus the lowercased module name is replaced by
	            	// BANano.Self. This makes the callback resolve on the current instance.
	            	String paramPre = params.get(0);
	            	//if param(0) is the this pointer add the current Self pointer
	            	if (paramPre.endsWith("_" + module.ModuleName.toLowerCase()))
	            		paramPre = BANano.Self + "";
	            	
	            	//now find the method in our methods
	            	BANanoMethod rerquestedMethod = FindMethod(method, true, paramPre, params.get(1).toLowerCase());
	            	if (rerquestedMethod == null) {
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
	            	params = GetParams(2, IsCondition);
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
	            	params = GetParams(2, IsCondition);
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
	
}
