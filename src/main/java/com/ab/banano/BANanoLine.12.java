package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	/**
	 * Kept only for echoing the source line in error logs.
	 */
	protected String OriginalLine = "";
	protected int LineNumber; //for debugging
	protected List<String> Words = new ArrayList<String>();
	/**
	 * Cursor into Words. It is advanced by NextToken and set to Words.size() to abandon the rest
	 * of the line.
	 */
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = ""; //the method this line belongs to
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	/**
	 * Translates the member accessed on an event variable into JavaScript. On entry, index points
	 * at the token after the variable. Cases match lowercase tokens only. Operators, keywords and
	 * separators return the bare variable name without consuming, and leave that token for the
	 * caller.
	 */
	protected String ProcessBANanoEvent(BANanoMethod method, BANanoVariable var, boolean isCondition, String extra) {
		
		String next = PeekToken(index);
	
		List<String> params = new ArrayList<>();

		while (true) {
			if (ShowDebug) {
				BA.Log(String.format("[%s:%d] ProcessBANanoEvent() -> Process (index=%d): %s", module.ModuleName, LineNumber, index, next));
			}
			switch (next) {
				case "false": 
					return extra + var.getJSName();
				case "true": 
					return extra + var.getJSName();
				case "then": //IF 
					return extra + var.getJSName();
				case "else": //IF
					return extra + var.getJSName();
				case "returnvalue": //bool
					NextToken();
					return extra + var.getJSName() + ".returnValue";
				case "stoppropagation": //prevents from propagating the event
					NextToken();
					// In a condition the method is emitted as a reference without a call.
					// Elsewhere it is invoked.
					if (isCondition) {
						return extra + var.getJSName() + ".stopPropagation";
					} else {
						return extra + var.getJSName() + ".stopPropagation()";
					}
				case "offsetx":
					NextToken();
					return extra + var.getJSName() + ".offsetX";
				case "offsety":
					NextToken();
					return extra + var.getJSName() + ".offsetY";		
				case "clientx":
					NextToken();
					return extra + var.getJSName() + ".clientX";
				case "clienty":
					NextToken();
					return extra + var.getJSName() + ".clientY";
				case "shiftkey": //shift
					NextToken();
					return extra + var.getJSName() + ".shiftKey";
				case "screenx":
					NextToken();
					return extra + var.getJSName() + ".screenX";
				case "screeny":
					NextToken();
					return extra + var.getJSName() + ".screenY";
				case "altkey": //alt
					NextToken();
					return extra + var.getJSName() + ".altKey";
				case "pagex":
					NextToken();
					return extra + var.getJSName() + ".pageX";
				case "pagey":
					NextToken();
					return extra + var.getJSName() + ".pageY";
				case "ctrlkey": //ctrl
					NextToken();
					return extra + var.getJSName() + ".ctrlKey";
				case "metakey": //meta
					NextToken();
					return extra + var.getJSName() + ".metaKey";
				case "deltax":
					NextToken();
					return extra + var.getJSName() + ".deltaX";
				case "deltay":
					NextToken();
					return extra + var.getJSName() + ".deltaY";
				case "deltaz":
					NextToken();
					return extra + var.getJSName() + ".deltaZ";
				case "deltamode":
					NextToken();
					return extra + var.getJSName() + ".deltaMode";
				case "timestamp":
					NextToken();
					return extra + var.getJSName() + ".timeStamp";
				case "reason": 
					NextToken();
					return extra + var.getJSName() + ".reason";
				case "detail": 
					NextToken();
					// An argument turns this into an index lookup. For a variable named _e,
					// detail(0) becomes _e.detail[0]. Without one it is plain _e.detail.
					if (PeekToken(index).equals("(")) {
						// GetParams must yield at least one entry, because only the first one is
						// used.
						params = GetParams(1, isCondition);
						return extra + var.getJSName() + ".detail[" + params.get(0) + "]";
					} else {
						return extra + var.getJSName() + ".detail";
					}
				case "key": 
					NextToken();
					return extra + var.getJSName() + ".key";
				case "char": 
					NextToken();
					return extra + var.getJSName() + ".char";
				case "keycode": 
					NextToken();
					return extra + var.getJSName() + ".keyCode";
				// This reads the id of the element the event was dispatched to, not a property of
				// the event itself.
				case "id": 
					NextToken();
					return extra + var.getJSName() + ".target.id";
				case "tag": 
					NextToken();
					return extra + var.getJSName() + ".tag";
				case "type": 
					NextToken();
					return extra + var.getJSName() + ".type";						
				case "data": 
					NextToken();
					return extra + var.getJSName() + ".data";						
				case "target": //the element the event was dispatched to
					NextToken();
					return extra + var.getJSName() + ".target";
				case "currenttarget":
					NextToken();
					return extra + var.getJSName() + ".currentTarget";
				case "preventdefault":
					NextToken();
					if (isCondition) {
						return extra + var.getJSName() + ".preventDefault";
					} else {
						return extra + var.getJSName() + ".preventDefault()";
					}
				case "otherfield":
					NextToken();
					//get parameters
					params = GetParams(1, isCondition);
					StringBuilder sb = new StringBuilder();					
					sb.append(extra + var.getJSName() + "[" + params.get(0) + "]");
					//if next is dot, add it back.
					if (PeekToken(index).equals(".")) {
						NextToken();
						String temp = PeekToken(index);
						//these are appended without a leading dot
						if (!temp.equals("getfunction") && !temp.equals("getfield") && !temp.equals("setfield") && !temp.equals("runmethod") && !temp.equals("result") && !temp.equals("initialize3") && !temp.equals("execute") && !temp.equals("as")) {
							sb.append(".");
						}
						sb.append(ProcessBANanoObject(method, var, isCondition, extra));
					}
					return sb.toString();	
				case "relatedtarget":
					NextToken();
					return extra + var.getJSName() + ".relatedTarget";
				case "charcode": //key events
					NextToken();
					return extra + var.getJSName() + ".charCode";
				case "buttons": //mouse events
					NextToken();
					return extra + var.getJSName() + ".buttons";
				case "button": //mouse events
					NextToken();
					return extra + var.getJSName() + ".button";
				case "value":
					NextToken();
					return extra + var.getJSName() + ".value";
				case "and":
					return extra + var.getJSName();
				case "or":
					return extra + var.getJSName();
				case "<": 
					return extra + var.getJSName();
				case ">": 
					return extra + var.getJSName();
				case "=":
					return extra + var.getJSName();
				case "!=":
					return extra + var.getJSName();
				case "<>":
					return extra + var.getJSName();
				case ">=":
					return extra + var.getJSName();
				case "<=":
					return extra + var.getJSName();
				case "(":
					return extra + var.getJSName();
				case ")":
					return extra + var.getJSName();
				case "[":
					return extra + var.getJSName();
				case "]":
					return extra + var.getJSName();
				// This is the only case that loops. It consumes the dot and re-examines the
				// following token, so "e.Target" and "Target" both resolve the same way.
				case ".":
					//skip the dot and continue with the next token
					NextToken();
					next = PeekToken(index);	
					break;
				case ":":
					return extra + var.getJSName();	
				case "as": 
					return extra + var.getJSName();
				case "is": 
					return extra + var.getJSName();
				case "*": 
					return extra + var.getJSName();
				case "+": 
					return extra + var.getJSName();
				case "-": 
					return extra + var.getJSName();
				case "/": 
					return extra + var.getJSName();
				case ",": 
					return extra + var.getJSName();
				case "": 
					return extra + var.getJSName();
				default :
					// DebugMap is keyed by the line number as a string. The error goes to the
					// browser console only when both a mapped line and a DebugPrefix exist;
					// otherwise it is logged in the IDE.
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "",  ""); 
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("") ) {
						//debug in browser console
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					} else {
						//debug in IDE console
						BA.LogError("[ERROR 10]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + this.OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					// Moving the cursor to the end of Words stops any further processing of this
					// line after an unsupported member, so the caller gets "" rather than a
					// partial expression.
					index = Words.size();
					return "";
			}
		}
	}
	/**
	 * Same contract as ProcessBANanoEvent, for an attribute variable. Setvalue and getvalue both
	 * map to the JavaScript value property.
	 */
	protected String ProcessBANanoAttribute(BANanoMethod method, BANanoVariable var, boolean isCondition, String extra) {
		
		String next = PeekToken(index);
	
		List<String> params = new ArrayList<>();

		while (true) {
			if (ShowDebug) {
				BA.Log(String.format("[%s:%d] ProcessBANanoAttribute() -> Process (index=%d): %s", module.ModuleName, LineNumber, index, next));
			}
			switch (next) {
		
				case "isid": 
					NextToken();
					return extra + var.getJSName() + ".isId";
				case "name":
					NextToken();
					return extra + var.getJSName() + ".name";	
				case "true": 
					return extra + var.getJSName();
				case "false": 
					return extra + var.getJSName();
				case "setvalue":
					NextToken();
					// Only the first parameter is used, and the result is an assignment
					// expression: _a.value=<param>.
					params = GetParams(1, isCondition);
					return  extra + var.getJSName() + ".value=" + params.get(0);
				case "getvalue":
					NextToken();
					return  extra + var.getJSName() + ".value";
				case "and":
					return extra + var.getJSName();
				case "or":
					return extra + var.getJSName();
				case "then": //IF 
					return extra + var.getJSName();
				case "else": //IF
					return extra + var.getJSName();
				case "<": 
					return extra + var.getJSName();
				case ">": 
					return extra + var.getJSName();
				case "=":
					return extra + var.getJSName();
				case "!=":
					return extra + var.getJSName();
				case "<>":
					return extra + var.getJSName();
				case ">=":
					return extra + var.getJSName();
				case "<=":
					return extra + var.getJSName();
				case "(":
					return extra + var.getJSName();
				case ")":
					return extra + var.getJSName();
				case "[":
					return extra + var.getJSName();
				case "]":
					return extra + var.getJSName();
				case ".":
					//skip the dot and continue with the next token
					NextToken();
					next = PeekToken(index);	
					break;
				case ":":
					return extra + var.getJSName();
				case "as": 
					return extra + var.getJSName();
				case "is": 
					return extra + var.getJSName();
				case "*": 
					return extra + var.getJSName();
				case "+": 
					return extra + var.getJSName();
				case "-": 
					return extra + var.getJSName();
				case "/": 
					return extra + var.getJSName();
				case "": 
					return extra + var.getJSName();
				case ",": 
					return extra + var.getJSName();
				default :
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "",  ""); 
					if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("") ) {
						//debug in browser console
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
					} else {
						//debug in IDE console
						BA.LogError("[ERROR 10]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + this.OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Var : " + var.ToString());
						BA.Log("--> Method : " + method.ToString());
					}
					index = Words.size();
					return "";
			}
		}
	}
}
