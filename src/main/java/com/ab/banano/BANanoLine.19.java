package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	protected int index = 0;
	protected BANanoModule module = null;
	protected boolean ShowDebug = false;
	
	//turns the tokens of a screen expression into JavaScript property access
	protected String ProcessBANanoScreen(BANanoMethod method, BANanoVariable var, boolean forCondition, String indent) {
		StringBuilder cmd = new StringBuilder();
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		while (true) {
			if (ShowDebug == true) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoScreen() -> Process (index=" + index +  "): " + token);
			switch (token) {
			case "runmethod":
				token = NextToken(); //consume
				params = GetParams(2, forCondition);
				// An empty string or null as the argument list produces a call with no arguments.
				// Otherwise the outer brackets of the list are removed, so "[a,b]" becomes
				// "(a,b)".
				if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
					cmd.append("[" + params.get(0) + "]()");
				}
				else {
					String init = params.get(1);
					init = RemoveOuterSquareBrackets(init);
					cmd.append("[" + params.get(0) + "](" + init + ")");
				}
				break;
			// getfield and runmethod break instead of returning, so chained access such as
			// .GetField("a").GetField("b") keeps building "[\"a\"][\"b\"]".
			case "getfield":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("[" + params.get(0) + "]");
				break;
			// An assignment ends the expression, so the method returns straight after emitting it.
			case "setfield": //setField
				token = NextToken(); //consume
				params = GetParams(2, forCondition);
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
				if (cmd.toString().equals("") && var != null) cmd.append(indent + var.getJSName()); //prefix with the variable's JS name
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
	protected String ProcessBANanoLocation(BANanoMethod method, BANanoVariable var, boolean forCondition, String indent) {
		StringBuilder cmd = new StringBuilder();
		String token = PeekToken(index);
		List<String> params = new ArrayList<String>();
		while (true) {
			if (ShowDebug == true) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoLocation() -> Process (index=" + index +  "): " + token);
			switch (token) {
			case "assign":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("assign(" + params.get(0) + ")");
				return cmd.toString();
			case "reload":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("reload(" + params.get(0) + ")");
				return cmd.toString();
			case "replace":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("replace(" + params.get(0) + ")");
				return cmd.toString();
			case "runmethod":
				token = NextToken(); //consume
				params = GetParams(2, forCondition);
				if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
					cmd.append("[" + params.get(0) + "]()");
				}
				else {
					String init = params.get(1);
					init = RemoveOuterSquareBrackets(init);
					cmd.append("[" + params.get(0) + "](" + init + ")");
				}
				break;
			case "getfield":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("[" + params.get(0) + "]");
				break;
			case "setfield": //setField
				token = NextToken(); //consume
				params = GetParams(2, forCondition);
				cmd.append("[" + params.get(0) + "]=" + params.get(1));
				return cmd.toString();
			case "getprotocol": 
				token = NextToken(); //consume
				cmd.append("protocol");
				return cmd.toString();
			case "setprotocol":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("protocol=" + params.get(0));
				return cmd.toString();
			case "gethost": 
				token = NextToken(); //consume
				cmd.append("host");
				return cmd.toString();
			case "sethost":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("host=" + params.get(0));
				return cmd.toString();
			case "gethostname": 
				token = NextToken(); //consume
				cmd.append("hostname");
				return cmd.toString();
			case "sethostname":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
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
				params = GetParams(1, forCondition);
				cmd.append("pathname=" + params.get(0));
				return cmd.toString();
			case "getport": 
				token = NextToken(); //consume
				cmd.append("port");
				return cmd.toString();
			case "setport":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("port=" + params.get(0));
				return cmd.toString();
			case "gethash": 
				token = NextToken(); //consume
				cmd.append("hash");
				return cmd.toString();
			case "sethash":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("hash=" + params.get(0));
				return cmd.toString();
			case "gethref":
				token = NextToken(); //consume
				cmd.append("href");
				return cmd.toString();
			case "sethref":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
				cmd.append("href=" + params.get(0));
				return cmd.toString();
			case "getsearch":
				token = NextToken(); //consume
				cmd.append("search");
				return cmd.toString();
			case "setsearch":
				token = NextToken(); //consume
				params = GetParams(1, forCondition);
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
				if (cmd.toString().equals("") && var != null) cmd.append(indent + var.getJSName()); //prefix with the variable's JS name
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
}
