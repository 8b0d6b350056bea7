package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;

	protected int index;
	protected BANanoModule module = null;
	protected boolean ShowDebug = false;

	/**
	 * Translates a chain of calls on a MutationObserver variable into JavaScript. It reads tokens
	 * from index until one it does not handle, and leaves that token unconsumed for the caller.
	 */
	protected String ProcessBANanoMutationObserver(BANanoMethod method, BANanoVariable Variable, boolean isParam, String ThisDot) {
		StringBuilder sb = new StringBuilder();

		String curToken = PeekToken(index);
		List<String> temppars = new ArrayList<String>();
		// Every case that breaks instead of returning must consume at least one token, or this
		// loop never ends.
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] " + "ProcessBANAnoMutationObserver() -> Process (index=" + index + "): " + curToken);

			// Cases match lowercase literals, so mixed-case tokens fall through to default.
			switch (curToken) {
			// Operators, brackets and keywords end the expression and are left for the caller to
			// process.
			case "": {
				return sb.toString();
			}
			case "<": {
				return sb.toString();
			}
			case ">": {
				return sb.toString();
			}
			case "<=": {
				return sb.toString();
			}
			case ">=": {
				return sb.toString();
			}
			case "=": {
				return sb.toString();
			}
			case "<>": {
				return sb.toString();
			}
			case "!=": {
				return sb.toString();
			}
			case "and": {
				return sb.toString();
			}
			case "or": {
				return sb.toString();
			}
			case "+": {
				return sb.toString();
			}
			case "-": {
				return sb.toString();
			}
			case "*": {
				return sb.toString();
			}
			case "/": {
				return sb.toString();
			}
			case "else": {
				return sb.toString();
			}
			case "then": {
				return sb.toString();
			}
			case "[": {
				return sb.toString();
			}
			case "(": {
				return sb.toString();
			}
			case ")": {
				return sb.toString();
			}
			case "]": {
				return sb.toString();
			}
			case ",": {
				return sb.toString();
			}
			case ":": {
				return sb.toString();
			}
			case ".": {
				// consume the .
				NextToken();
				// The variable name is written only at the first dot, when nothing has been
				// emitted yet.
				if (sb.toString().equals("") && (Variable != null)) {
					// append the original global variable first
					sb.append(ThisDot + Variable.getJSName());
				}
				String nextToken = PeekToken(index);
				// No dot is written before these tokens because their cases emit bracket access or
				// an assignment directly. For example, getfield("a") becomes this.x["a"], not
				// this.x.["a"].
				if (!nextToken.equals("getfield") && !nextToken.equals("setfield") && !nextToken.equals("runmethod")
						&& !nextToken.equals("result") && !nextToken.equals("initialize") && !nextToken.equals("as")) {
					sb.append(".");
				}
				break;
			}
			case "as": {
				return sb.toString();
			}
			case "true": {
				return sb.toString();
			}
			case "false": {
				return sb.toString();
			}
			case "is": {
				return sb.toString();
			}

			// Result is consumed but adds nothing to the output.
			case "result": {
				NextToken();
				return sb.toString();
			}

			case "observe": {
				NextToken();
				
				temppars = GetParams(1, isParam);

				// The target is the first parameter, and the options come from the BANOptions
				// object on this same variable.
				sb.append("observe(" + temppars.get(0) + "," + ThisDot + Variable.getJSName() + ".BANOptions)");

				return sb.toString();
			}
			
			case "initialize": {
				NextToken();
				
				temppars = GetParams(1, isParam);

				// The callback is built from the unquoted, lowercased first parameter. A parameter
				// of "MyObs" gives BANano.Self + ".myobs_callback".
				sb.append("=new MutationObserver(" + BANano.Self + "." + RemoveOuterQuotes(temppars.get(0)).toLowerCase() + "_callback);");

				// The output becomes two statements separated by the semicolon above. The second
				// one resets the options object that the option setters and observe read later.
				sb.append(ThisDot + Variable.getJSName() + ".BANOptions={}");

				return sb.toString();
			}
			
			case "attributes": {
				NextToken();
				temppars = GetParams(1, isParam);
				
				// The preceding dot case has already emitted the variable and a dot, so the
				// property is written relative to it.
				sb.append("BANOptions.attributes=" + temppars.get(0));
				

				return sb.toString();
			}
			
			case "characterdata": {
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.characterData=" + temppars.get(0));

				return sb.toString();
			}
			
			case "attributeoldvalue": {
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.attributeOldValue=" + temppars.get(0));
				

				return sb.toString();
			}
			
			case "characterdataoldvalue": {
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.characterDataOldValue=" + temppars.get(0));

				return sb.toString();
			}
			
			case "subtree": {
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.subtree=" + temppars.get(0));

				return sb.toString();
			}
			
			case "childlist": {
				//BANOptions.childList
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.childList=" + temppars.get(0));
				return sb.toString();
			}
			
			case "attributefilter": {
				//BANOptions.attributeFilter
				NextToken();
				temppars = GetParams(1, isParam);
				
				sb.append("BANOptions.attributeFilter=" + temppars.get(0));
				return sb.toString();
			}
			
			case "disconnect": {
				//no params
				NextToken();

				sb.append("disconnect()");

				return sb.toString();
			}
			
			case "takerecords": {
				//no params
				NextToken();
				sb.append("takeRecords()");

				return sb.toString();
			}

			case "getfield": {
				NextToken();
				temppars = GetParams(1, isParam);

				sb.append("[" + temppars.get(0) + "]");
				break;
			}
			case "setfield": {
				NextToken();
				temppars = GetParams(2, isParam);

				// An assignment ends the expression, so this case returns, while getfield and
				// runmethod break to allow further chaining.
				sb.append("[" + (temppars.get(0)) + "]=" + temppars.get(1));
				return sb.toString();
			}
			case "runmethod": {
				NextToken();
				temppars = GetParams(2, isParam);

				// check if there are params, if no params then omit brackets
				if (temppars.get(1).equals("\"\"") || temppars.get(1).equalsIgnoreCase("null")) {
					sb.append("[" + temppars.get(0) + "]()");
				} else {
					sb.append("[" + temppars.get(0) + "](" + RemoveOuterSquareBrackets(temppars.get(1)) + ")");
				}
				break;
			}
			default: {
				// unknown token ends this expression
				return sb.toString();
			}
			}
			curToken = PeekToken(index);
		}

	}
	
	/**
	 * Same token loop as the observer version. It maps lowercase record property tokens to their
	 * camelCase JavaScript names, and each property ends the expression.
	 */
	protected String ProcessBANanoMutationRecord(BANanoMethod method, BANanoVariable Variable, boolean isParam, String ThisDot) {
		StringBuilder sb = new StringBuilder();

		String curToken = PeekToken(index);
		List<String> temppars = new ArrayList<String>();
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] " + "ProcessBANAnoMutationRecord() -> Process (index=" + index + "): " + curToken);

			switch (curToken) {
			case "": {
				return sb.toString();
			}
			case "<": {
				return sb.toString();
			}
			case ">": {
				return sb.toString();
			}
			case "<=": {
				return sb.toString();
			}
			case ">=": {
				return sb.toString();
			}
			case "=": {
				return sb.toString();
			}
			case "<>": {
				return sb.toString();
			}
			case "!=": {
				return sb.toString();
			}
			case "and": {
				return sb.toString();
			}
			case "or": {
				return sb.toString();
			}
			case "+": {
				return sb.toString();
			}
			case "-": {
				return sb.toString();
			}
			case "*": {
				return sb.toString();
			}
			case "/": {
				return sb.toString();
			}
			case "else": {
				return sb.toString();
			}
			case "then": {
				return sb.toString();
			}
			case "[": {
				return sb.toString();
			}
			case "(": {
				return sb.toString();
			}
			case ")": {
				return sb.toString();
			}
			case "]": {
				return sb.toString();
			}
			case ",": {
				return sb.toString();
			}
			case ":": {
				return sb.toString();
			}
			case ".": {
				// consume the .
				NextToken();
				if (sb.toString().equals("") && (Variable != null)) {
					// append the original global variable first
					sb.append(ThisDot + Variable.getJSName());
				}
				String nextToken = PeekToken(index);
				// Unlike the observer version, initialize is not in this list, so a dot is written
				// before it.
				if (!nextToken.equals("getfield") && !nextToken.equals("setfield") && !nextToken.equals("runmethod")
						&& !nextToken.equals("result") && !nextToken.equals("as")) {
					sb.append(".");
				}
				break;
			}
			case "as": {
				return sb.toString();
			}
			case "true": {
				return sb.toString();
			}
			case "false": {
				return sb.toString();
			}
			case "is": {
				return sb.toString();
			}

			case "result": {
				NextToken();
				return sb.toString();
			}
			
			// The token typerecord is emitted as the JavaScript property type.
			case "typerecord": {
				NextToken();
				sb.append("type");

				return sb.toString();
			}
			
			case "target": {
				NextToken();
				sb.append("target");

				return sb.toString();
			}
			
			case "addednodes": {
				NextToken();
				sb.append("addedNodes");

				return sb.toString();
			}
			
			case "removednodes": {
				NextToken();
				sb.append("removedNodes");

				return sb.toString();
			}
			
			case "previoussibling": {
				NextToken();
				sb.append("previousSibling");

				return sb.toString();
			}
			
			case "nextsibling": {
				NextToken();
				sb.append("nextSibling");

				return sb.toString();
			}
			
			case "attributename": {
				NextToken();
				sb.append("attributeName");

				return sb.toString();
			}
			
			case "attributenamespace": {
				NextToken();
				sb.append("attributeNamespace");

				return sb.toString();
			}
			
			case "oldvalue": {
				NextToken();
				sb.append("oldValue");

				return sb.toString();
			}

			case "getfield": {
				NextToken();
				temppars = GetParams(1, isParam);

				sb.append("[" + temppars.get(0) + "]");
				break;
			}
			case "setfield": {
				NextToken();
				temppars = GetParams(2, isParam);

				sb.append("[" + (temppars.get(0)) + "]=" + temppars.get(1));
				return sb.toString();
			}
			case "runmethod": {
				NextToken();
				temppars = GetParams(2, isParam);

				// check if there are params, if no params then omit brackets
				if (temppars.get(1).equals("\"\"") || temppars.get(1).equalsIgnoreCase("null")) {
					sb.append("[" + temppars.get(0) + "]()");
				} else {
					sb.append("[" + temppars.get(0) + "](" + RemoveOuterSquareBrackets(temppars.get(1)) + ")");
				}
				break;
			}
			default: {
				// unknown token ends this expression
				return sb.toString();
			}
			}
			curToken = PeekToken(index);
		}
	}
}
