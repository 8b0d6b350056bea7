package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * One source line split into Words, with index as the read cursor that the Process methods advance
 * as they translate.
 */
@BA.Hide
public class BANanoLine {

	protected String OriginalLine = "";
	protected int LineNumber;
	protected List<String> Words = new ArrayList<>();
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	
	// #####################################################
	// # main methods									   #
	// #####################################################
	
	protected String ProcessBANanoJSONQuery( BANanoMethod bnm, BANanoVariable col, boolean inBraces, String varJSName) {
		
		StringBuilder out = new StringBuilder("");
		// start with jsonquery
		String start = PeekToken(index);
		
		// Both the global and the module flag are set before any token is checked, and nothing
		// here clears them, even when the line fails.
		BANano.NeedsJsonQuery = true;
		List<String> params = new ArrayList<String>();
		
		module.ModuleNEEDS.put("JSONQUERY", true);
		
	    // Each case consumes its keyword with NextToken. A case that breaks goes on with the next
	    // token, and a case that returns ends the chain.
	    while(true) {
			
			if(this.ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + this.LineNumber + "] ProcessBANanoJSONQuery() -> Process (index=" + index + "): " + start);
			
	    	switch(start) {
	    	
	    		case ".": {
	    			// start after jsonquery variable -> step over .
					start = NextToken();
					// On the first "." the variable name is written once, so the rest of the chain
					// hangs off it.
					if(out.toString().equals("") && col != null)
						out.append(varJSName + col.getJSName()); 
					start = PeekToken(index);
					// No "." is written before initialize, initialize2 or as. Initialize then
					// yields the variable name followed by =JsonQuery(...), which is an assignment
					// rather than a member call.
					if (start.equals("initialize") || start.equals("initialize2") || start.equals("as"))
						break;
					out.append(".");
					break;
	    		} // end .
	    		
	    		case "all": {
	    			start = NextToken();
	    			out.append("all");
	    			start = PeekToken(index);
	    			// A "." after all hands the remaining chain to ProcessList with no variable
	    			// and an empty prefix, so that output is appended to "all".
	    			if (start.equals("."))
	    				out.append(ProcessList(bnm, null, inBraces, ""));
	    			return out.toString();
	    		}
	    		
	    		case "count": {
	    			start = NextToken();
	    			out.append("count");
	    			return out.toString();
	    		}
	    		
	    		case "unique": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("uniq(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "orwhere": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("or(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "where": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("where(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "selectfields": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("select(" + RemoveOuterSquareBrackets(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "pluck": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("pluck(" + params.get(0) + ")");
	    			return out.toString();
	    		}
	    		
	    		case "order": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("order(" + RemoveOuterQuotes(params.get(0)) + ")");
	    			break;
	    		}
	    		
	    		case "offset": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("offset(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "limit": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("limit(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "find": {
	    			start = NextToken();
	    			params = GetParams(2, inBraces);
	    			out.append("find(" + params.get(0) + "," + params.get(1) + ")");
	    			start = PeekToken(index);
	    			// After find, first or last, a following "." continues as map access on the
	    			// result, through ProcessMap.
	    			if (start.equals("."))
	    				out.append(ProcessMap(bnm, null, inBraces, ""));
	    			return out.toString();
	    		}
	    		
	    		case "tojq": {
	    			start = NextToken();
	    			out.append("toJQ()");
	    			return out.toString();
	    		}
	    		
	    		case "groupby": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("groupBy(" + params.get(0) + ")");
	    			break;
	    		}
	    		
	    		case "first": {
	    			start = NextToken();
	    			out.append("first");
	    			start = PeekToken(index);
	    			if (start.equals("."))
	    				out.append(ProcessMap(bnm, null, inBraces, ""));
	    			return out.toString();
	    		}
	    		
	    		case "last": {
	    			start = NextToken();
	    			out.append("last");
	    			start = PeekToken(index);
	    			if (start.equals("."))
	    				out.append(ProcessMap(bnm, null, inBraces, ""));
	    			return out.toString();
	    		}
	    		
	    		case "initialize": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("=JsonQuery(" + params.get(0) + ")");
	    			return out.toString();	    			
	    		}
	    		
	    		case "initialize2": {
	    			start = NextToken();
	    			params = GetParams(1, inBraces);
	    			out.append("=JsonQuery(JSON.parse(" + params.get(0) + "))");
	    			return out.toString();	    			
	    		}
	    		
	    		// Any operator, keyword or empty token ends the chain, and only the variable's
	    		// name is returned.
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
					return varJSName + col.getJSName();
	    		}
	    		
	    		default: {
	    			
	    			DebugMapLine = module.DebugMap.getOrDefault(this.LineNumber + "", "");
					
					if(!DebugMapLine.equals("") && !BANano.DebugPrefix.equals(""))
						// logged in red
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + start + ".", -65536);
					else {
						// log the error
						BA.LogError("[ERROR 14]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + this.LineNumber + "] " + start + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + start + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + out.toString());
						BA.Log("--> Var : " + col.ToString());	
						BA.Log("--> Method : " + bnm.ToString());
					}
					
					// don't process this line anymore
					index = Words.size();
					return "";
	    		}
	    	
	    	} //end switch		
			
	    	// Only the cases that break reach this line; it reads the token that the next pass
	    	// dispatches on.
	    	start = PeekToken(index);
	    	
	    } // end while
		
	}
	
	protected String ProcessMap( BANanoMethod bnm, BANanoVariable col, boolean inBraces, String varJSName) {
		
		StringBuilder out = new StringBuilder("");
		// start with map
		String start = PeekToken(index);
		
		List<String> params = new ArrayList<String>();
		
		// A blank variable is made so the cases below can call getJSName without a null check.
		if(col == null)
			col = new BANanoVariable(); 
		
	    while(true) {
			
			if(this.ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + this.LineNumber + "] ProcessMap() -> Process (index=" + index + "): " + start);
			
	    	switch(start) {
	    	
	    		// Unlike the JSON query path, "." is skipped here without writing anything.
	    		case ".": {
	    			// step over .
					start = NextToken();
					start = PeekToken(index);
					break;
	    		} // end .
	    		
				case "containskey": {		
					NextToken();
					// get the key
					params = GetParams(1, inBraces);
					// This becomes a JavaScript "in" test, for example (k in m).
					out.append("(" + params.get(0) + " in " + varJSName + col.getJSName() + ")");
					return out.toString();
				} 
				
				case "values": {		
					start = NextToken();
					// The flag is left on col and only the plain name is returned, so whatever
					// uses the result has to read IsValues; keys does the same with IsKeys.
					col.IsValues = true;
					return varJSName + col.getJSName();
					 
				} 
				
				case "remove": {		
					start = NextToken();
					params = GetParams(1, inBraces);
					out.append("delete " + varJSName + col.getJSName() + "[" + params.get(0) + "]");
					return out.toString();
				} 
				
				case "size" : {
					start = NextToken();
					// The map is treated as a plain object, so its size is its number of own
					// enumerable keys.
					out.append("Object.keys(" + varJSName + col.getJSName() + ").length");
					return out.toString();
				} 
				
				case "keys" : {
					start = NextToken();
					col.IsKeys = true;
					return varJSName + col.getJSName();
					 
				} 
				
				case "isinitialized" : {
					start = NextToken();
					// No runtime check is made; the literal true is emitted.
					return "true";
					 
				}
				
				case "put" : {
					start = NextToken();
					params = GetParams(2, inBraces);
					out.append(varJSName + col.getJSName() + "[" + 
								params.get(0) + "]=" + 
								params.get(1) 
					);
					return out.toString().trim();
				} 
				
				case "get" : {
					start = NextToken();
					params = GetParams(1, inBraces);
					out.append(varJSName + col.getJSName() + "[" + 
								params.get(0) + "]" 
					);
					return out.toString();
				} 
				
				case "getvalueat" : {
					start = NextToken();
					params = GetParams(1, inBraces);
					out.append("banano_getB4JValueAt(" + varJSName + col.getJSName() + "," + 
								params.get(0) + ")" 
					);
					return out.toString();
				} 
				
				case "getkeyat" : {
					start = NextToken();
					params = GetParams(1, inBraces);
					out.append("banano_getB4JKeyAt(" + varJSName + col.getJSName() + "," + 
								params.get(0) + ")" 
					);
					return out.toString();
				} 
				
				// The key expression is written twice in the output, for example m[k]===undefined?
				// d:m[k], so any side effect in the key runs twice whenever the key is present.
				case "getdefault" : {
					// use a ternary operator!
					start = NextToken();
					params = GetParams(2, inBraces);
					out.append(varJSName + col.getJSName() + "[" + 
								params.get(0) + "]===undefined" + "? " +
								params.get(1) + ":" +
								varJSName + col.getJSName() + "[" + 
								params.get(0) + "]"
					);
					return out.toString();
				} 
				
				case "clear" : {
					start = NextToken();
					out.append(varJSName + col.getJSName() + "={}");
					// Clear and initialize both emit an assignment of {} and drop whatever follows
					// on the line.
					index = Words.size();
					return out.toString();
				}
				
				case "initialize" : {
					start = NextToken();
					out.append(varJSName + col.getJSName() + "={}");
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
					return varJSName + col.getJSName();
	    		}
	    		
	    		default: {
	    			
	    			DebugMapLine = module.DebugMap.getOrDefault(this.LineNumber + "", "");
					
					if(!DebugMapLine.equals("") && !BANano.DebugPrefix.equals(""))
						// logged in red
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + start + ".", -65536);
					else {
						// log the error
						BA.LogError("[ERROR 12]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + this.LineNumber + "] " + start + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + start + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + out.toString());
						BA.Log("--> Var : " + col.ToString());	
						BA.Log("--> Method : " + bnm.ToString());
					}
					
					// don't process this line anymore
					index = Words.size();
					return "";
	    		}
	    		
	    	} //end switch		
	    } // end while
		
	}
	 
}
