package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {

	protected String OriginalLine = ""; // debugging
	protected int LineNumber;
	protected List<String> Words = new ArrayList<String>();
	protected int index = 0; // used to process the Words
	
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean LastProcessedControlWord = false;
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	
	
	// translates the members of a timer (initialize, enabled, interval, isinitialized) to JavaScript
	protected String ProcessTimer(BANanoMethod method, BANanoVariable variable, boolean isCondition, String prefix, String comesFrom) {
		String endOfLine = "\n";
		if (!BA.debugMode) {
			endOfLine = "";
		}
		if(ShowDebug) BA.Log("---> Comes from: " + comesFrom);
		StringBuilder b = new StringBuilder();
		String next = PeekToken(index);
		List<String> tmp = new ArrayList<String>();
		while (true) {
			if(ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessTimer() -> Process (index=" + index + "): " + next);
			switch (next) {
			case "":
			// An empty token, an operator or a keyword ends the member access without consuming
			// it, leaving the bare variable reference for the caller.
			case "<": case ">": case "!=": case "<=": case ">=": case "<>":
			case "=":
			case "+": case "-": case "*": case "/":
			case ")": case ":": case "]":case "(": case ",": case "and": case "or": case "then": case "else": case "is": case "as": case "[":
			case "true": case "false":
				return prefix + variable.getJSName();
			case "isinitialized":
			{
				NextToken();
				return prefix + "_" + variable.getJSName() + ".isinitialized";
			}
			case "enabled":
			{
				String nextValue = "";
				NextToken();
				if (isCondition) {
					// if  ts.enabled = true/false 
					nextValue= ProcessLine("", "then", isCondition);
					return prefix + "_" + variable.getJSName() + ".enabled" + nextValue;
				}
				else
				{
					// Outside a condition this skips the token after "enabled", so the value that
					// follows is translated as the assigned expression.
					next = NextToken();
				}
				if (next.equals("")) {
					b.append( prefix + "_" + variable.getJSName() + ".enabled;" + endOfLine );
					// Setting index to the word count marks the whole line as consumed, so no
					// further tokens are translated.
					index = Words.size();
					return b.toString();
				}else {
					nextValue= ProcessLine("", "", isCondition);
					b.append( prefix + "_" + variable.getJSName() + ".enabled=" + nextValue +";" + endOfLine);
					String cv = nextValue;
					if (cv.equals("true")) {
						// Enabling needs a method registered under the lowercased event name plus
						// "_tick"; otherwise nothing is emitted and the rest of the line is
						// dropped.
						if(module.Methods.get(variable.EventName + "_tick") == null ) {
							DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
							// Without a debug map entry for this line or a debug prefix, the error
							// is logged with full context; otherwise it is logged in red against
							// the mapped location.
							if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
								BA.LogError("[ERROR 17]: No timer event called " + variable.EventName + "_tick found!");
								BA.Log("--> " + OriginalLine);
								BA.Log("--> Current next: " + nextValue + " --> Current index: " + index);
								BA.Log("--> Current Translation: " + b.toString());
								BA.Log("--> Var : " + variable.ToString());
								BA.Log("--> Method : " + method.ToString());
							}
							else {
								Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "No timer event called " + variable.EventName + "_tick found!", Common.Colors.Red);
							}
							index = Words.size();
							return "";
						}
						// The interval handle lives in prefix+name while the settings live in
						// prefix+"_"+name; with an empty prefix and JS name "tmr", this emits
						// tmr=setInterval(...) and reads _tmr.interval.
						b.append( prefix +  variable.getJSName() + "=setInterval(" + BANano.Self + "." + variable.EventName + "_tick" + ", " + prefix + "_" + variable.getJSName() + ".interval)" );
					}else if (cv.equals("false")) {
						// The guard and the reset to null make a second disable a no-op, since
						// clearInterval is only reached while a handle is stored.
						b.append( "if (" + prefix +  variable.getJSName() + ") {" + endOfLine);
						b.append( "clearInterval("+ prefix +  variable.getJSName() + ");" + endOfLine );
						b.append( prefix +  variable.getJSName() + "=null;" + endOfLine );
						b.append( "}" );
						// The emitted code ends in a closing brace block rather than a plain
						// expression.
						LastProcessedControlWord = true;
					}else {	
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
							BA.LogError("[ERROR 77]: timer.enabled requires a literal True of False and can not be assigned a variable!\nWrap it in an if - then - else.");
							BA.Log("--> " + OriginalLine);
							BA.Log("--> Current next: " + nextValue + " --> Current index: " + index );
							BA.Log("--> Current Translation: " + b.toString());
							BA.Log("--> Var : " + variable.ToString());
							BA.Log("--> Method : " + method.ToString());
						}else {
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "timer.enabled requires a literal True of False and can not be assigned a variable!\nWrap it in an if - then - else.", Common.Colors.Red);
						}
						index = Words.size();
						return "";
					}
				}
				return b.toString();
			}

			case "initialize":
			{
				String nextValue = "";
				nextValue = NextToken();
				List<String> params = GetParams(2, isCondition);
				// Strips the surrounding quotes of the literal event name, so "Timer1" becomes
				// timer1; this assumes a quoted argument of at least two characters.
				String ev = params.get(0).toLowerCase().substring(1, params.get(0).length() - 1);
				if(module.Methods.get(ev + "_tick") == null ) {
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
					if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
						BA.LogError("[ERROR 16]: No timer event called " + params.get(0).toLowerCase().substring(1, params.get(0).length() - 1) + "_tick found!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + nextValue + " --> Current index: " + index );
						BA.Log("--> Current Translation: " + b.toString());
						BA.Log("--> Var : " + variable.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					else {
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "No timer event called " + params.get(0).toLowerCase().substring(1, params.get(0).length() - 1) + "_tick found!", Common.Colors.Red);
					}
					index = Words.size();
					return b.toString();
				}
				variable.EventName = params.get(0).toLowerCase().substring(1, params.get(0).length() - 1);
				b.append( prefix + "_" + variable.getJSName() + ".eventname=\"" + variable.EventName + "\";" + endOfLine);
				b.append( prefix + "_" + variable.getJSName() + ".interval=" + params.get(1) + ";" + endOfLine);
				// A freshly initialized timer always starts disabled; only a later enabled=True
				// starts the interval.
				b.append( prefix + "_" + variable.getJSName() + ".enabled=false;" + endOfLine);
				b.append( prefix + "_" + variable.getJSName() + ".isinitialized=true");
				return b.toString();
			}
			
			case "interval":
			{
				NextToken();
				return prefix + "_" + variable.getJSName()   + ".interval";
				
			}
			// A dot between members is skipped and the following token is examined.
			case ".":
			{
				NextToken();
				next = PeekToken(index);	
				continue;
			}
			default:
			{
				DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
				if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 18]: [" +  FixModuleName( module.ModuleName ) + "," + methodName + ": " + LineNumber + "] "  + next + " is not supported in BANano!");
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index );
					BA.Log("--> Current Translation: " + b.toString());
					BA.Log("--> Var : " + variable.ToString());
					BA.Log("--> Method : " + method.ToString());
				}
				else {
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "BANano does not support " + next + ".", Common.Colors.Red);
				}
				index = Words.size();
				return "";
			}
			}
		} // while loop
	}

	/**
	 * Translates StringBuilder members; append and insert can be chained, while the other members
	 * end the expression.
	 */
	protected String ProcessStringBuilder(BANanoMethod method, BANanoVariable variable, boolean isCondition, String prefix) {
		String endOfLine = "\n";
		if (!BA.debugMode) {
			endOfLine = "";
		}
		StringBuilder b = new StringBuilder();
		String next = PeekToken(index);
		List<String> tmp = new ArrayList<String>();
		// Once a chainable call has been emitted, later calls are appended to it as ".method(...)"
		// instead of repeating the variable.
		boolean methodInvoked = false;
		while (true) {
			if(ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessStringBuilder() -> Process (index=" + index + "): " + next);
			switch (next) {
			case "":
			case "<": case ">": case "!=": case "<=": case ">=": case "<>":
			case "=":
			case "+": case "-": case "*": case "/":
			case ")": case ":": case "]":case "(": case ",": case "and": case "or": case "then": case "else": case "is": case "as": case "[":
			case "true": case "false":
			{
				// Returns the chain built so far, which is empty when no member followed.
				return b.toString();
			}
			
			case "length":
			{
				next = NextToken();
				if (methodInvoked) {
					b.append(".length()");
				}
				else {
					b.append( prefix +  variable.getJSName() + ".length()" );
				}
				return b.toString();
			}
			case "tostring":
			{
				next = NextToken();
				if (methodInvoked) {
					b.append( ".toString()");
				}
				else {
					b.append( prefix +  variable.getJSName() + ".toString()" );
				}
				return b.toString();
			}
			case "append":
			{
				NextToken();
				List<String> params = GetParams(1, isCondition);
				if (methodInvoked) {
					b.append(".append(" + params.get(0) + ")");
				}
				else {
					b.append( prefix +  variable.getJSName() + ".append(" + params.get(0) + ")"); 
				}
				methodInvoked = true;
				// Leaves the switch so the next token is re-peeked and the chain can continue.
				break;
			}
			case "remove":
			{
				NextToken();
				List<String> params = GetParams(2, isCondition);
				if (methodInvoked) {
					b.append(".remove(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				else {
					b.append( prefix +  variable.getJSName() + ".remove(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				return b.toString();
			}
			case "insert":
			{
				NextToken();
				List<String> params = GetParams(2, isCondition);
				if (methodInvoked) {
					b.append(".insert(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				else {
					b.append( prefix +  variable.getJSName() + ".insert(" + params.get(0) + ", " + params.get(1) + ")" );
				}
				methodInvoked = true;
				break;
			}
			case "initialize":
			{
				NextToken();
				if (methodInvoked) {
					b.append(".init();" + endOfLine);
				}
				else {
					b.append( prefix +  variable.getJSName() + ".init();" + endOfLine); 
				}
				// The flag is set on the variable itself, not on the result of the chain.
				b.append( prefix + variable.getJSName() + ".isinitialized=true");
				return b.toString();
			}
			case "isinitialized":
			{
				NextToken();
				return prefix + variable.getJSName() +  ".isinitialized";
				
			}
			
			case ".":
			{
				NextToken();
				next = PeekToken(index);	
				continue;
			}
			default:
			{
				DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
				if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
					BA.LogError("[ERROR 19]: [" +  FixModuleName( module.ModuleName ) + "," + methodName+ ": " + LineNumber + "] "  + next + " is not supported in BANano!");
					BA.Log("--> " + OriginalLine);
					BA.Log("--> Current next: " + next + " --> Current index: " + index );
					BA.Log("--> Current Translation: " + b.toString());
					BA.Log("--> Var : " + variable.ToString());
					BA.Log("--> Method : " + method.ToString());
				}
				else {
					Common.LogImpl(BANano.DebugPrefix + DebugMapLine , "BANano does not support " + next + ".", Common.Colors.Red);
				}
				index = Words.size();
				return "";
			}
			}
			// Only append and insert reach this point; every other member returns or continues.
			next = PeekToken(index);
		}	
	}
}
