package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;

@BA.Hide

public class BANanoLine {
	protected int LineNumber;      // Actual Line Number of this BANano Statement
	protected int index = 0;

	protected BANanoModule module = null;

	protected boolean ShowDebug = false;

	/**
	 * Translates the members that follow an awaited result, consuming tokens from index until one
	 * it does not handle, which is left for the caller. With a JS name of _r, the tokens ".
	 * result" give _r['_result'], with preToken written before the name.
	 */
	protected String ProcessBANanoAwaitResult(BANanoMethod method, BANanoVariable myVar, boolean isCondition, String preToken) {
		StringBuilder sb = new StringBuilder();
		String myToken = PeekToken(index);
		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANanoAwaitResult() -> Process (index=" + index +"): " + myToken);
			switch (myToken) {

				case ".": {
					NextToken();
					// The variable name is written only before the first dot, so a chain names it
					// once. With a null myVar, nothing is prefixed.
					if (sb.toString().equals("")) {
						if (myVar != null) {
							sb.append(preToken + myVar.getJSName() );
						}
					}
					// no dot before members that are written as index access
					String nextToken = PeekToken(index);
					switch (nextToken) {
						case "error":
						case "result":
						case "as": {

							break;
						}
						default: {
							sb.append(".");
						}
					}
					break;
				}

				// error and result always become bracket access to the _error and _result keys of
				// the awaited object.
				case "error": {
					NextToken(); // get the token
					sb.append("['_error']");
					break;
				}
				case "result": {
					NextToken(); // get the token
					sb.append("['_result']");
					break;
				}
				// These stop tokens return without consuming, so the caller still sees the
				// operator or keyword. Any unrecognised token ends the chain the same way.
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {
					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
			// Peek again; every case that does not return has advanced index.
			myToken = PeekToken(index);
		}
	}

	/**
	 * Translates members of a fetch Response. The global and module FETCH needs are set on every
	 * call before any token is read, so even an empty chain marks the module.
	 */
	protected String ProcessBANanoFetchResponse(BANanoMethod method, BANanoVariable myVar, boolean isCondition, String preToken) {
		StringBuilder sb = new StringBuilder();
		List<String> Params =  new ArrayList<String>();
		String myToken = PeekToken(index);


		// Set NEEDS For FETCH
		BANano.NeedsFetch = true;
		module.ModuleNEEDS.put("FETCH", true);


		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANanoFetchResponse() -> Process (index=" + index +"): " + myToken);
			switch (myToken) {
				// runmethod and getfield break instead of returning, so more members can chain
				// after them. setfield and every plain property end the chain.
				case "runmethod": {
					NextToken();
					Params = GetParams(2, isCondition);
					// An empty string or null (in any case) as the second parameter means no
					// arguments, giving [name]().
					if (Params.get(1).equals("\"\"") || Params.get(1).equalsIgnoreCase("null")) {
						sb.append("[" + Params.get(0) + "]()");	// run method
					} else {
						sb.append("[" + Params.get(0) + "](" + RemoveOuterSquareBrackets(Params.get(1)) + ")");	// run method
					}
					break;
				}
				case "setfield": {
					//	<fetch-result-member>.setfield(key, value)
					NextToken();
					Params = GetParams(2, isCondition);
					// An assignment ends the expression, so nothing may chain after it.
					sb.append("[" + Params.get(0) + "]" + "=" + Params.get(1));	// set field

					return sb.toString();
				}
				case "getfield": {
					// <fetch-result-member>.getfield(key)
					NextToken();
					Params = GetParams(1, isCondition);
					sb.append("[" + Params.get(0) + "]");	// get raw content
					break;
				}

				// result adds nothing, so the expression stays the response object itself.
				case "result": {
					// first result get raw contents
					NextToken(); // get the token
					return sb.toString();
				}
				// Tokens are matched in lower case and written in the JavaScript casing of the
				// member, e.g. statustext becomes statusText.
				case "status": {
					NextToken(); // get the token
					sb.append("status");
					return sb.toString();
				}
				case "statustext": {
					NextToken(); // get the token
					sb.append("statusText");
					return sb.toString();
				}
				case "headers": {
					NextToken();
					sb.append("headers");
					return sb.toString();
				}

				case "url": {
					NextToken();
					sb.append("url");
					return sb.toString();
				}


				case "redirected": {
					NextToken();
					sb.append("redirected");
					return sb.toString();
				}
				case "type": {
					NextToken();
					sb.append("type");
					return sb.toString();
				}

	// body
				case "body": {
					NextToken();
					sb.append("body");
					return sb.toString();
				}
				case "bodyused": {
					NextToken();
					sb.append("bodyUsed");
					return sb.toString();
				}
				case "usefinalurl": {
					NextToken();
					sb.append("useFinalURL");
					return sb.toString();
				}
				// Body readers are written as calls, with ().
				case "arraybuffer": {
					NextToken();
					sb.append("arrayBuffer()");
					return sb.toString();
				}
				case "blob": {
					NextToken();
					sb.append("blob()");
					return sb.toString();
				}
				case "json": {
					NextToken();
					sb.append("json()");
					return sb.toString();
				}
				case "formdata": {
					NextToken();
					sb.append("formData()");
					return sb.toString();
				}
				case "text": {
					NextToken();
					sb.append("text()");
					return sb.toString();
				}
				case "clone": {
					NextToken();
					sb.append("clone()");
					return sb.toString();
				}
				case "error": {
					NextToken();
					sb.append("error()");
					return sb.toString();
				}
				case "redirect": {
					NextToken();
					Params = GetParams(2, isCondition);
					// Same empty-or-null rule as runmethod: the second argument is dropped.
					if (Params.get(1).equals("\"\"") || Params.get(1).equalsIgnoreCase("null")) {
						sb.append("redirect(" + Params.get(0)+ ")");
					} else {
						sb.append("redirect(" + Params.get(0)+ ", "+ Params.get(1) +")");
					}
					return sb.toString();
				}
				case "ok": {
					NextToken();
					sb.append("ok");
					return sb.toString();
				}



				case ".": {
					NextToken();
					if (sb.toString().equals("")) {
						if (myVar != null) {
							sb.append(preToken + myVar.getJSName() );
						}
					}
					// no dot before members that are written as index access
					String nextToken = PeekToken(index);
					switch (nextToken) {
						case "setfield":
						case "getfield":
						case "runmethod":
						case "result":
						case "as": {
							break;
						}
						default: {
							sb.append(".");
						}
					}
					break;
				}
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {

					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
			myToken = PeekToken(index);
		}
	}

	/**
	 * Translates members of a regular expression variable. Members that write the variable's name
	 * need a non-null myVar. The replace and search members take their target string as the first
	 * parameter and ignore myVar.
	 */
	protected String ProcessBANanoRegEx(BANanoMethod method, BANanoVariable myVar, boolean isCondition, String preToken) {
		StringBuilder sb = new StringBuilder();
		List<String> Params =  new ArrayList<String>();
		String myToken = PeekToken(index);

		while (true) {
			if (ShowDebug)  BA.Log("[" + module.ModuleName +":" + LineNumber + "] ProcessBANAnoRegEx -> Process (index=" + index +"): " + myToken);
			switch (myToken) {
				case "exec": {
					//	<REGEX-MEMBER>.Exec(str)
					NextToken();
					Params = GetParams(1, isCondition);
					// The comma expression stores the match in _foundRES, then yields null when
					// there is none, else element 0. regvar and the literal name in the tail must
					// stay equal.
					String regvar = "_foundRES";
					return "(" + regvar + "=" +  preToken + myVar.getJSName() + ".exec(" + Params.get(0) + "), _foundRES == null) ? null: _foundRES[0]";
				}
				case "execall": {
					NextToken();
					Params = GetParams(1, isCondition);
					String regvar = "_foundRES";
					// Same as exec, but yields the whole match array.
					return "(" + regvar + "=" +  preToken + myVar.getJSName() + ".exec(" + Params.get(0) + "), _foundRES == null) ? null: _foundRES";
				}
				case "test": {
					// <REGEX-MEMBER>.Test(str)
					NextToken();
					Params = GetParams(1, isCondition);
					return preToken + myVar.getJSName() + ".test(" + Params.get(0) + ")";
				}
				case "initializestring": {
					// initializestring("/at(.*?)ate/gi")
					NextToken();
					Params = GetParams(1, isCondition);
					// The quotes are kept, so RegExp receives a string. initializepattern strips
					// them so the pattern is written as a literal, e.g. /at(.*?)ate/gi.
					return preToken + myVar.getJSName() + "=" + "new RegExp("+ Params.get(0) + ")";
				}
				case "initializepattern": {
					// initializepattern(/at(.*?)ate/gi)
					NextToken();
					Params = GetParams(1, isCondition);
					return preToken + myVar.getJSName() + "=" + "new RegExp("+ RemoveOuterQuotes(Params.get(0)) + ")";
				}

				case "replacestring": {
					// replacestring("hello","h","H")
					NextToken();
					Params = GetParams(3, isCondition);
					return Params.get(0) + ".replace(" + Params.get(1) + "," + Params.get(2) + ")";
				}
				case "replacepattern": {
					// replacepattern("hello",/H/,"M")
					NextToken();
					Params = GetParams(3, isCondition);
					return Params.get(0) + ".replace(" + RemoveOuterQuotes(Params.get(1)) + "," + Params.get(2) + ")";
				}

				case "searchstring": {
					// searchstring("lexc.max2",".")
					NextToken();
					Params = GetParams(2, isCondition);
					return Params.get(0) + ".search(" + Params.get(1) + ")";
				}
				case "searchpattern": {
					// searchpattern("lexc.max2",/$u/)
					NextToken();
					Params = GetParams(2, isCondition);
					return Params.get(0) + ".search(" + RemoveOuterQuotes(Params.get(1)) + ")";
				}
				case "lastindex": {
					NextToken();
					return preToken + myVar.getJSName() + ".lastIndex";
				}
				case "getindex": {
					// FOUNDREGEX.getIndex(pos)
					NextToken();
					Params = GetParams(1, isCondition);
					// The parameter is a found-match array, not the regex; its index property is
					// the match position.
					return Params.get(0) + ".index";
				}
				case "source": {
					//<REGEX-MEMBER>.source
					NextToken();
					return preToken + myVar.getJSName() + ".source";
				}
				case "global": {
					NextToken();
					return preToken + myVar.getJSName() + ".global";
				}
				case "ignorecase": {
					NextToken();
					return preToken + myVar.getJSName() + ".ignoreCase";
				}
				case "multiline": {
					NextToken();
					return preToken + myVar.getJSName() + ".multiline";
				}
				case ".": {
					NextToken();
					if (sb.toString().equals("")) {
						if (myVar != null) {
							sb.append(preToken + myVar.getJSName() );
						}
					}
					// Unlike the await and fetch readers, a dot is always written here.
					sb.append(".");
					// This loop has no peek at the bottom, so this branch must peek before
					// continue, or the consumed dot would be handled again.
					myToken = PeekToken(index);
					continue;
				}
				case "(":
				case ")":
				case "[":
				case "]":
				case "+":
				case "-":
				case "/":
				case "*":
				case "=":
				case "<>":
				case "!=":
				case ":":
				case ">":
				case "<":
				case "<=":
				case ">=":
				case "and":
				case "or":
				// else and then also stop the chain here.
				case "else":
				case "then":
				case "true":
				case "false":
				case "as":
				case "is":
				case ",": {
					return sb.toString();
				}

				default: {
					return sb.toString();
				}
			}
		}
	}
}
