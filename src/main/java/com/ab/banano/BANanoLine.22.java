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
	/**
	 * Translates a URL method chain to JavaScript.
	 * initialize creates new URL(url, base), or new URL(url)
	 * when base is empty or null.
	 */
	protected String ProcessBANanoURL(BANanoMethod callerMethod,
			BANanoVariable urlVariable, boolean isCondition, 
			String searchPattern) {
		StringBuilder fullBuilder = new StringBuilder();
		String line = PeekToken(index);
		ArrayList<String> allTokens = new ArrayList<String>();
		boolean processComplete = false;
		while (!processComplete) {
			//log tokens processed
			if (ShowDebug) {
				String msg = String.format(
						"[%s:%s] ProcessBANAnoURL() -> Process (index=%s): %s", 
						module.ModuleName, LineNumber, index, line);
				BA.Log(msg);
			}
			switch (line) {
				case "gethref":{
					// The method name is consumed before GetParams, so parameter reading starts
					// after it. Every getter and setter returns at once, ending the chain.
					NextToken();
					fullBuilder.append("href");
					return fullBuilder.toString();
				}
				case "sethref":{
					NextToken();
					fullBuilder.append("href=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethost":{
					NextToken();
					fullBuilder.append("host");
					return fullBuilder.toString();
				}
				case "sethost":{
					NextToken();
					fullBuilder.append("host=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethostname":{
					NextToken();
					fullBuilder.append("hostname");
					return fullBuilder.toString();
				}
				case "sethostname":{
					NextToken();
					fullBuilder.append("hostname=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getorigin":{
					NextToken();
					fullBuilder.append("origin");
					return fullBuilder.toString();
				}
				case "getpathname":{
					NextToken();
					fullBuilder.append("pathname");
					return fullBuilder.toString();
				}
				case "setpathname":{
					NextToken();
					fullBuilder.append("pathname=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getport":{
					NextToken();
					fullBuilder.append("port");
					return fullBuilder.toString();
				}
				case "setport":{
					NextToken();
					fullBuilder.append("port=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getprotocol":{
					NextToken();
					fullBuilder.append("protocol");
					return fullBuilder.toString();
				}
				case "setprotocol":{
					NextToken();
					fullBuilder.append("protocol=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getsearch":{
					NextToken();
					fullBuilder.append("search");
					return fullBuilder.toString();
				}
				case "setsearch":{
					NextToken();
					fullBuilder.append("search=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "gethash":{
					NextToken();
					fullBuilder.append("hash");
					return fullBuilder.toString();
				}
				case "sethash":{
					NextToken();
					fullBuilder.append("hash=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getsearchparams":{
					NextToken();
					fullBuilder.append("searchParams");
					return fullBuilder.toString();
				}
				case "tojson":{
					NextToken();
					fullBuilder.append("toJSON()");
					return fullBuilder.toString();
				}
				case "tostring":{
					NextToken();
					fullBuilder.append("toString()");
					return fullBuilder.toString();
				}
				// Consumes the token and returns what was built so far without appending anything.
				case "result":{
					NextToken();
					return fullBuilder.toString();
				}
				case "createobjecturl":{
					NextToken();
					fullBuilder.append("createObjectURL(" + GetParams(1, isCondition).get(0) + ")");
					return fullBuilder.toString();
				}
				case "revokeobjecturl":{
					NextToken();
					fullBuilder.append("revokeObjectURL(" + GetParams(1, isCondition).get(0) + ")");
					return fullBuilder.toString();
				}
				case "getusername":{
					NextToken();
					fullBuilder.append("username");
					return fullBuilder.toString();
				}
				case "setusername":{
					NextToken();
					fullBuilder.append("username=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "getpassword":{
					NextToken();
					fullBuilder.append("password");
					return fullBuilder.toString();
				}
				case "setpassword":{
					NextToken();
					fullBuilder.append("password=" + GetParams(1, isCondition).get(0));
					return fullBuilder.toString();
				}
				case "initialize":{
					NextToken();
					List<String> params = GetParams(2, isCondition);
					// An empty string literal or null as the second parameter selects the
					// one-argument constructor, e.g. params ("u", "") give searchPattern + name +
					// "=new URL(u)".
					if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null")) {
						fullBuilder.append(searchPattern + urlVariable.getJSName() 
							+ "=new URL(" + params.get(0) + ")");
					} else {
						fullBuilder.append(searchPattern + urlVariable.getJSName() 
							+ "=new URL(" + params.get(0) + ", " + params.get(1) + ")");
					}
					return fullBuilder.toString();
				}
				// Operators, keywords, separators and the empty token end the chain without being
				// consumed, so the caller still sees them at index.
				case ":":
				case "(":
				case ")":
				case "[":
				case "]":
				case "=":
				case "<":
				case ">":
				case "!=":
				case ">=":
				case "/":
				case "<>":
				case "<=":
				case "and":
				case "as":
				case "is":
				case "else":
				case "then":
				case "or":
				case "*":
				case ",":
				case "+":
				case "":
				case "-":
					//end process
					processComplete = true;
					break;
				case ".":{
					NextToken();
					//first dot: start with the variable's name
					if (fullBuilder.toString().equals("") && urlVariable != null) {
						fullBuilder.append(searchPattern + urlVariable.getJSName());
					}
					//no dot before bracket accessors, result or as
					String nextToken = PeekToken(index);
					// getfield, setfield and runmethod emit bracket accessors like x["a"], and
					// result emits nothing, so a dot before them would produce invalid JavaScript.
					if (!nextToken.equals("getfield") && !nextToken.equals("setfield")
							&& !nextToken.equals("runmethod")
							&& !nextToken.equals("result")
							&& !nextToken.equals("as")) {
						fullBuilder.append(".");
					}
					break;
				}
				case "true":
				case "false":{
					//end process
					processComplete = true;
					break;
				}
				case "setfield":{
					NextToken();
					List<String> methodParams = GetParams(2, isCondition);
					fullBuilder.append("[" + methodParams.get(0) + "]=" + methodParams.get(1));
					return fullBuilder.toString();
				}
				case "getfield":{
					NextToken();
					List<String> methodParams = GetParams(1, isCondition);
					fullBuilder.append("[" + methodParams.get(0) + "]");
					// Unlike setfield, this breaks instead of returning, so accessors can chain:
					// two GetField calls with "a" and "b" give x["a"]["b"].
					break;
				}
				case "runmethod":{
					NextToken();
					List<String> methodParams = GetParams(2, isCondition);
					//if method only
					if (methodParams.get(1).equals("\"\"") || methodParams.get(1).equalsIgnoreCase("null")) {
						fullBuilder.append("[" + methodParams.get(0) + "]()");
						break;
					}
					fullBuilder.append("[" + methodParams.get(0) + "](" + RemoveOuterSquareBrackets(methodParams.get(1)) + ")");
					break;
				}
				default:
					//end process
					processComplete = true;
					break;
			}//switch
			// Peek only when continuing, so a terminating token is never read past.
			if (!processComplete) {
				line = PeekToken(index);
			}
		}
		return fullBuilder.toString();
	}
}
