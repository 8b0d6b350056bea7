package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.collections.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * One source line being translated: its tokens in Words, a read position in index, and the module,
 * method and line number used in messages.
 */
@BA.Hide
public class BANanoLine {
	protected String OriginalLine = "";
	protected int LineNumber;
	protected List<String> Words = new ArrayList<String>();
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean LastProcessedControlWord = false;
	protected boolean ShowDebug = false;
	protected int ForBuild = 0;
	protected String DebugMapLine = "";
	/**
	 * Translates the chain of BANanoElement members that starts at the current token into
	 * JavaScript, moving index past each member it reads. jsName is put before the variable's JS
	 * name. An unknown member is logged and gives "".
	 */
	protected String ProcessBANanoElement(BANanoMethod method, BANanoVariable var, boolean IsCondition, String jsName) {
        StringBuilder output = new StringBuilder();		
        String NewLine = "\n";
        // Outside debug mode, generated code has no line breaks.
        if (BA.debugMode == false) {
        	NewLine = "";
        }
		String Word = PeekToken(index);
		// The loop reads one member per pass. Cases that end with break let the chain continue
		// with the next peeked token. Cases that return end the element expression. Only an
		// unknown word leaves the loop, and that leads to the error report below.
		mainloop:
		while (true) {
			if (ShowDebug)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoElement() -> Process (index=" + index + "): " + Word);
			String next = Word;
			switch(next) {
				case "initialize":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                // Returns at once and ignores any chain built so far, so the result is always
	                // an assignment to the variable.
	                return jsName + var.getJSName() + "=u(" + Parameters.get(0) + ")";
				}
				case ".":
				{
					next = NextToken();
					next = PeekToken(index);
					if (!next.equals("as")) {
						if (output.toString().equals("") && var != null)
							output.append(jsName + var.getJSName());
						// The load-layout cases build their own call around the chain, so no
						// member dot is added before them.
						if (!next.equals("loadlayout") && !next.equals("loadlayoutarray") && !next.equals("loadlayoutappend"))
							output.append(".");
					}
					else {
						// The cast form is consumed as four tokens: As, "(", the type name and
						// ")".
						next = NextToken(); //Skip AS
						next = NextToken(); //Skip (
						final String TypeToCast = NextToken();// variabletype
						next = NextToken(); //Skip )
						BANanoVariable MethodVar = new BANanoVariable();
						
						// var is used without a null check in these branches, so a cast needs a
						// variable.
						switch (TypeToCast.toLowerCase()) {
							case "jqueryelement" :
							{
								output.append("$(" + jsName + var.getJSName() + ".nodes[0])");
								break;
							}
							case "bananoobject" :
							{
								output.append(jsName + var.getJSName() + ".nodes[0]");
								break;
							}
							default :
							{
								//no casting needed, as we handle variables
								if (output.toString().equals("") && var != null)
									output.append(jsName + var.getJSName());
								
							}
						}
						
						// A temporary variable of the cast type translates the rest of the chain
						// with that type's rules.
						MethodVar.setB4JType(module,TypeToCast.toLowerCase(),false, method); //shadow variable
						output.append(ProcessVariable(method, MethodVar, IsCondition, "","METHODVAR"));
					}
					break;
				}
				case "handleevents":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(3,IsCondition);
					//create this method if not found, or mark for inclusion
					String ClassName = Parameters.get(1);
					if (ClassName.startsWith("\""))
						ClassName = RemoveOuterQuotes(ClassName).toLowerCase();
					// A class name ending in "_" + this module's name means this module. The
					// handler is then looked up here and called on BANano.Self.
					if (ClassName.endsWith("_" + module.ModuleName.toLowerCase())) {
						// If no such method is found, MarkAllMethods is called with the event
						// method name.
						if (FindMethod(method, false, module.ModuleName.toLowerCase(),(String) Parameters.get(2)) == null) {
							this.MarkAllMethods(method, (String) Parameters.get(2),false); //include everything
						}
						ClassName = "" + BANano.Self;
					}
					else {
						if (FindMethod(method, false, ClassName,(String) Parameters.get(2)) == null) {
							this.MarkAllMethods(method, (String) Parameters.get(2),false); //include everything
						}
					}
					// The generated handler calls the method only if it exists as a function, with
					// its name lowercased at run time. A missing handler therefore does nothing.
					output.append("handle(" + Parameters.get(0) + ", function(event) {if (typeof " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()]===\"function\") {return " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()](event," + BANano.Self + ")}})") ;
					break;
                }
				case "siblings":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                // A literal empty string means no selector, so the call is made with no
	                // arguments. The result is wrapped with toU() and the chain ends.
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("siblings().toU()");
	                else
	                	output.append("siblings(" + Parameters.get(0) + ").toU()");
	                return output.toString();
				}
				case "parent":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("parent().toU()");
	                else
	                	output.append("parent(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "children":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("children().toU()");
	                else
	                	output.append("children(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "closest":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("closest().toU()");
	                else
	                	output.append("closest(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "clientleft":
				{
					next = NextToken();
					// These DOM properties are read from the first raw node, and the chain ends
					// after them.
					output.append("nodes[0].");
					output.append("clientLeft");
					return output.toString();
				}
				case "clienttop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientTop");
					return output.toString();
				}
				case "clientwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientWidth");
					return output.toString();
				}
				case "clientheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("clientHeight");
					return output.toString();
				}
				case "scrollwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollWidth");
					return output.toString();
				}
				case "scrollheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollHeight");
					return output.toString();
				}
				case "setscrolltop":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].");
					output.append("scrollTop=" + Parameters.get(0));
					return output.toString();
				}
				case "setscrollleft":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].");
					output.append("scrollLeft=" + Parameters.get(0));
					return output.toString();
				}
				case "getscrolltop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollTop");
					return output.toString();
				}
				case "getscrollleft":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("scrollLeft");
					return output.toString();
				}
				case "scroll":
                {
                  next=NextToken();
                  output.append("scroll()");
                  return output.toString();
                }
				case "length":
                {
                  next=NextToken();
                  output.append("length");
                  return output.toString();
                }
				case "offsetheight":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetHeight");
					return output.toString();
				}
				case "offsetleft":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetLeft");
					return output.toString();
				}
				case "offsettop":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetTop");
					return output.toString();
				}
				case "offsetwidth":
				{
					next = NextToken();
					output.append("nodes[0].");
					output.append("offsetWidth");
					return output.toString();
				}
				case "hasattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("hasAttr(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "getdata":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("data(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setdata":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                output.append("data(" + Parameters.get(0) + "," + Parameters.get(1) + ")");
                  // Setters break instead of returning, so further members can be chained after
                  // them.
                  break;
                }
				case "getattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("attr(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setattr":
                {
	                next=NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                output.append("attr(" + Parameters.get(0) + "," + Parameters.get(1) + ")");
                  break;
                }
				case "on":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(3,IsCondition);
					//create this method if not found, or mark for inclusion
					String ClassName = Parameters.get(1);
					if (ClassName.startsWith("\""))
						ClassName = RemoveOuterQuotes(ClassName).toLowerCase();
					if (ClassName.endsWith("_" + module.ModuleName.toLowerCase())) {
						if (FindMethod(method, false, module.ModuleName.toLowerCase(),(String) Parameters.get(2)) == null) {
							this.MarkAllMethods(method, (String) Parameters.get(2),false); //include everything
						}
						ClassName = "" + BANano.Self;
					}
					else {
						if (FindMethod(method, false, ClassName,(String) Parameters.get(2)) == null) {
							this.MarkAllMethods(method, (String) Parameters.get(2),false); //include everything
						}
					}
					output.append("on(" + Parameters.get(0) + ", function(event) {if (typeof " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()]===\"function\") {return " + ClassName + "[(" +  Parameters.get(2) + ").toLowerCase()](event," + BANano.Self + ")}})") ;
					break;
                }
				case "trigger":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                // An empty string or null second argument gives a one-argument trigger. An
	                // argument starting with "[" has its outer brackets removed by RemoveOuters.
	                if (!Parameters.get(1).equals("\"\"") && !Parameters.get(1).equalsIgnoreCase("null")) {
	                	if (Parameters.get(1).startsWith("["))
	                		output.append("trigger(" + Parameters.get(0) + ", " + RemoveOuters(Parameters.get(1)) + ")");
	                	else output.append("trigger(" + Parameters.get(0) + ", " + Parameters.get(1) + ")");
	                }
	                else output.append("trigger(" + Parameters.get(0) + ")");
	                break;
				}
				case "toobject":
				{
					next = NextToken();
					output.append("nodes[0]");
					next = PeekToken(index);
					//skip empty brackets
					if (next.equals("(") && PeekToken(index + 1).equals(")")) {
						next = NextToken();
						next = NextToken();
						next = PeekToken(index);
					}
					if (next.equals(".")) {
						next=NextToken();
						next=PeekToken(index);
						// These words are passed to ProcessBANanoObject without a leading dot.
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, IsCondition, jsName));
					}
					return output.toString();
				}
				case "addeventlisteneropenasync":
				{
					// The warning is shown only when the option is on, ForBuild is not 2 and
					// old-browser warnings are not ignored.
					if (BANano.mShowWarningsUnsupportedForOldBrowsers) {
						if (ForBuild != 2) {
							if (BANano.IgnoreWarningsOldBrowsers == false) {
								// DebugMap maps this line number, as text, to a source position.
								// With no mapping or no DebugPrefix, the plain message with
								// module, method and line is logged instead.
								DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
								if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
									BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName)  + "," + methodName + ": " + LineNumber+ "] The method AddEventlistenerOpenAsync will not work in old browsers!");
								else Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"The method AddEventlistenerOpenAsync will not work in old browsers!",-29696);
							}
						}
					}
					next = NextToken();
					List<String> Parameters = GetParams(2,IsCondition);
					output.append("nodes[0].");
					// This opens a function body that a later CloseEventListener closes with "};".
					output.append(RemoveOuterQuotes(Parameters.get(0)) + "=async function(" + RemoveOuterSquareBrackets(Parameters.get(1)) + ") {");
					// The flag is set whenever a block is opened or closed here.
					LastProcessedControlWord =  true;
					return output.toString();
				}
				case "runmethod":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
					output.append("nodes[0]");
					// An empty or null argument list gives a call with no arguments. Otherwise the
					// outer square brackets are removed, so ["a",1] becomes nodes[0][name]("a",1).
					if (!(Parameters.get(1)).equals("\"\"") && !(Parameters.get(1)).equalsIgnoreCase("null"))
						output.append("[" + Parameters.get(0) + "](" + RemoveOuterSquareBrackets(Parameters.get(1)) + ")" );
					else output.append("[" + Parameters.get(0) + "]()");
					if (PeekToken(index).equals(".")) {							
						next=NextToken();
						//cast
						next=PeekToken(index);
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, IsCondition, jsName));
					}
					// break rather than return, so members after the call keep being read in this
					// loop.
					break;
				}
				case "gethtml":
				{
					next = NextToken();
					output.append("html()");
					return output.toString();
				}
				case "sethtml":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("html(" + Parameters.get(0) + ")");
					break;
				}
				case "replace":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("replace(" + Parameters.get(0) + ")");
					break;
                }
				case "wrap":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("wrap(" + Parameters.get(0) + ")");
	                break;
                }
				case "render":
				{
					// Each render form sets the Mustache need both globally and for this module.
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(3,IsCondition);
	                // An empty data argument renders with {}. Otherwise the literal is passed to
	                // JSON.parse after each backslash-n pair is removed and each &quote; becomes
	                // \".
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("html(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("html(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderafter":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("after(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("after(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderbefore":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("before(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("before(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderappend":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("append(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("append(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderprepend":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("prepend(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("prepend(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "renderreplace":
				{
					BANano.NeedsMustache = true;
					module.ModuleNEEDS.put("Mustache",true);
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                if (Parameters.get(1).equals("\"\""))
	                	output.append("replace(Mustache.render(" + Parameters.get(0) + ",{}))");
	                else output.append("replace(Mustache.render(" + Parameters.get(0) + ",JSON.parse(" + Parameters.get(1).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + ")))");
	                break;
				}	
				case "get":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					// Get returns the first match and, unlike Find, lets the chain go on.
					output.append("find(" + Parameters.get(0) + ").bananofirst()");
					break;
				}
				case "find":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("find().toU()");
	                else output.append("find(" + Parameters.get(0) + ").toU()");
 	    	    	return output.toString();	                		                
				}
				case "filter":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("filter().toU()");
	                else output.append("filter(" + Parameters.get(0) + ").toU()");
	                return output.toString();
                }
				case "not":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                if (Parameters.get(0).equals("\"\""))
	                	output.append("not().toU()");
	                else output.append("not(" + Parameters.get(0) + ").toU()");
	                return output.toString();
		
                }
				case "last":
				{
					next = NextToken();
					output.append("bananolast()");
					return output.toString();
		
				}
				case "first":
				{
					next = NextToken();
					output.append("bananofirst()");
					return output.toString();
				}
				case "empty":
				{
					next = NextToken();
					output.append("empty()");
					break;
				}
				case "remove":
				{
					next = NextToken();
					output.append("remove()");
					break;
				}
				case "before":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("before(" + Parameters.get(0) + ")");
					break;
				}
				case "after":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("after(" + Parameters.get(0) + ")");
					break;
				}
				case "append":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("append(" + Parameters.get(0) + ")");
					break;
				}
				case "prepend":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("prepend(" + Parameters.get(0) + ")");
					break;
				}
				case "addclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("addClass(" + Parameters.get(0) + ")");
					break;
				}
				case "hasclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("hasClass(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "removeattr":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].removeAttribute(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "removeclass":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("removeClass(" + Parameters.get(0) + ")");
					break;
				}
				case "toggleclass":
		    	{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("toggleClass(" + Parameters.get(0) + ")");
					break;
		    	}
				case "addeventlisteneropen":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
					output.append("nodes[0].");
					output.append(RemoveOuterQuotes(Parameters.get(0)) + "=function(" + RemoveOuterSquareBrackets(Parameters.get(1)) + ") {");
					LastProcessedControlWord =  true;
					return output.toString();
				}
				case "getnameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].attributes.");
					output.append("getNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
					
				}
				case "removenameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].attributes.");
					output.append("removeNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
				}
				case "setnameditem":
				{
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0].attributes.");
					output.append("setNamedItem(" + Parameters.get(0) + ")");
					return output.toString();
				}
				// Both .id and .name read the id attribute.
				case "id":
				case "name":
	            {
					//change next .id or .name to .attr('id')
					next = NextToken();					
					output.append("attr('id')");
					return output.toString();
	            }
				case "setfield":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
					output.append("nodes[0]");
					output.append("[" + Parameters.get(0) + "]=" + Parameters.get(1));
					return output.toString();
                }	
				case "getfield":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("nodes[0]");
					output.append("[" + Parameters.get(0) + "]");
					//continue on a following member
					if (PeekToken(index).equals(".")) {							
						next=NextToken();
						//cast
						next=PeekToken(index);
						if ((!next.equals("getfunction")) && (!next.equals("getfield")) && (!next.equals("setfield")) &&
								(!next.equals("runmethod")) && (!next.equals("result")) && (!next.equals("initialize3")) &&
								(!next.equals("execute")) && (!next.equals("as")))
							output.append(".");
						
						output.append(ProcessBANanoObject(method, var, IsCondition, jsName));
					}
                  return output.toString();
								
                }
				case "attributes":
		        {
					next = NextToken();
					// The parameter list is consumed and thrown away; only the attributes
					// collection is emitted.
					GetParams(1,IsCondition);					
					output.append("nodes[0].attributes");
					return output.toString();
		        }
				case "setstyle":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("css(JSON.parse(" + Parameters.get(0).replaceAll("\\\\n", "").replace("&quote;", "\\\"") + "))");
                  return output.toString();
                }
				case "getstyle":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("css(" + Parameters.get(0) + ")");
	                return output.toString();
                }
				case "setvalue":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
					output.append("value(" + Parameters.get(0) + ")");
					return output.toString();
                }
				case "getvalue":
                {
					next = NextToken();
                	output.append("value()");
                	return output.toString();
                }
				case "getchecked":
                {
										
					next = NextToken();
					output.append("nodes[0].checked");
					return output.toString();
                }
				case "setchecked":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
                	output.append("nodes[0].checked=" + Parameters.get(0));
                	return output.toString();
                }
				case "settext":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("text(" + Parameters.get(0) + ")");
	                return output.toString(); 
                }
				case "gettext":
                {
					next = NextToken();
	                output.append("text()");
	                return output.toString();
                }
				case "eachstart":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(2,IsCondition);
	                // This opens a callback body: the first argument is assigned the wrapped node
	                // and the second the index. EachEnd closes it with "})".
	                output.append("each(function(node, i){" + Parameters.get(0) + "=u(node);" + Parameters.get(1) + "=i;");
                  return output.toString();
                }
				case "eachend":
                {
					next = NextToken();
                	// Returns only the closing text and drops any chain built before it.
                	return "})";
                }
				case "off":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(1,IsCondition);
	                output.append("off(" + Parameters.get(0) + ")");
                  break;
                }
				case "addeventlistener":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(3,IsCondition);
					output.append("nodes[0].");
					output.append("addEventListener(" + Parameters.get(0) +  ", " + Parameters.get(1) +  ", " + Parameters.get(2) + ")");
					return output.toString();

                }
				case "removeeventlistener":
                {
					next = NextToken();
	                List<String> Parameters = GetParams(3,IsCondition);
					output.append("nodes[0].");
					output.append("removeEventListener(" + Parameters.get(0) +  ", " + Parameters.get(1) +  ", " + Parameters.get(2) + ")");
					return output.toString();

                }
				case "closeeventlistener":
                {
					next = NextToken();
					LastProcessedControlWord =  true;
					return "};";

                }
				//operators and keywords end the element expression
				case "":
				case "(":
				case ")":
				case "*":
				case "+":
				case ",":
				case "-":
				case "/":
				case ":":
				case "<":
				case "=":
				case ">":
				case "[":
				case "]":
				case "!=":
				case "<=":
				case "<>":
				case ">=":
				case "as":
				case "is":
				case "or":
				case "and":
				case "else":
				case "then":
				case "true":
				case "false":
					// The terminator is not consumed, so the caller sees it next.
					return output.toString();
				case "loadlayoutarray":
	            {
	            	int j;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(2,IsCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					// The layout is looked up at build time through BANano.GetLayout, so only a
					// quoted string literal can be resolved. Any other expression is reported and
					// the line is abandoned.
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber+ "] LoadLayoutArray can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutArray can not work with a variable for the layout name!",-65536);
				      
						// Every failure path sets index to Words.size() and returns "", so the
						// rest of the line is dropped rather than half translated.
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	// Retry with the text after the last underscore, e.g. "main_layout1"
				    	// becomes "layout1". A name without "_" fails straight away.
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName)  + "," + methodName + ": " + LineNumber + "] LoadLayoutArray: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutArray: No layout found named: " + layout + "!",-65536);
				      
						index = Words.size();
						return "";
					}
					//found the layout, mark it as used by this module
					int i = 0;
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    // For a BANano server build the loader is attached to BANano.Self; otherwise
				    // it is attached to this.
				    if (BANano.IsForBANanoServer)
				    	output.append(NewLine + BANano.Self + "." + layout + "=function(Par,Empty) {" + NewLine );
				    else output.append("this." + layout + "=function(Par,Empty) {" + NewLine );
					//empty the parent if asked
				    output.append("if (Empty) {u(Par).empty();" + BANano.Self + "._" + layout + "={};};" + NewLine);
				    // The per-layout store on BANano.Self is created on first use, and also reset
				    // when Empty is passed, so entries from earlier calls are kept otherwise.
				    output.append("if (" + BANano.Self + "._" + layout + "==undefined) {" + BANano.Self + "._" + layout + "={};};" + NewLine);
				    // Debug output uses the readable names _tmp<layout> and _BANUnique; other
				    // builds use _T and _BU. The same choice must be made wherever these names are
				    // read below.
				    if (BA.debugMode) {
				    	output.append("var _tmp" + layout + "={};" + NewLine);
				    	// The counter goes up once per call and is appended to every view id, so
				    	// loading the same layout several times gives distinct ids. The function
				    	// returns that counter value.
				    	output.append("_BANUnique++;" + NewLine);
				    }
				    else {
				    	output.append("var _T={};" + NewLine);
				    	output.append("_BU++;" + NewLine);
				    }
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							// d.Parent is changed in place on the design entry. The "u('#" prefix
							// check means a parent that was already rewritten is not wrapped a
							// second time.
							if (!d.Parent.startsWith("u('#"))
								if (BA.debugMode)
									d.Parent = "u('#" + d.Parent.toLowerCase() + "_' + _BANUnique)";
								else d.Parent = "u('#" + d.Parent.toLowerCase() + "_' + _BU)";
						}
						if (i > 0)
							output.append(";" + NewLine);
						// lastIndexOf returns -1 when there is no dot, so the whole CallClass is
						// used. For example, "a.b.mycomp" gives "mycomp" and "mycomp" stays
						// "mycomp".
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	// A variable of that name in scope supplies its B4J name. Otherwise the
				    	// name is built as "banano_" + the lowercased b4jName + "_" + the class
				    	// part.
				    	BANanoVariable par1 = FindAsVariable(method,VariableToCheck);
						String VarName = "";
				    	if (par1 != null) {
				    		VarName = par1.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	// Every view name from the layout is recorded in ExtraGlobalVars for this
				    	// module.
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
    			    	StringBuilder customPropsText = new StringBuilder();
    			        int countz = 0;
    					for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
    						// The continue inside this switch moves on to the next map entry, so
    						// these type keys never reach the generated property object.
    						switch (entry.getKey()) {
	    						case "type":
	    						case "customType" :
	    						case "csType" :
	    						case "shortType" : { //skip
								  continue;
							   }

    						}
    						//translate a BANano Color to an rgba string
    						String EntryValue = entry.getValue();
    						if (EntryValue.startsWith("{")) {
    		    				// A value starting with "{" must have a second comma-separated
    		    				// part of at least 7 characters. The first 7 are skipped and the
    		    				// last character is dropped. With a "0x" prefix, the hex digits
    		    				// between "0x" and that last character go to HexToColor; otherwise
    		    				// the text is used as it is.
    		    				String BColor = EntryValue.split(",")[1].substring(7);

    		    				if (BColor.startsWith("0x"))  {
    		    					int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
    		    					// The fourth array entry becomes the alpha on a 0..1 scale,
    		    					// e.g. 255 gives 1.0, 128 gives about 0.502 and 0 gives 0.0.
    		    					float alpha = (float) ((float) colorarray[3] / 255.0);
    		    					EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
    		    				}
    		    				else EntryValue = BColor.substring(0, BColor.length() - 1);
    						}
    						//regenerate JSON arrays and maps
    						String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
    			            // Array and map values are re-emitted through the JSON generator so
    			            // they land in the property object as JSON text. Other values are
    			            // inserted unchanged.
    			            if (IsJSONValidArray(EntryValueCorrected)) {
    			            	JSONParser p = new JSONParser();
    			            	p.Initialize(EntryValueCorrected);
    			            	// If parsing or regenerating fails, the exception is ignored and
    			            	// EntryValue keeps the text it had before, including any outer
    			            	// quotes.
    			            	try {
    			            	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
    			        		JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
    			        		jg.Initialize2(outarray);
    			        		EntryValue = jg.ToString();
    			            	}
    			            	catch (JSONException e) {
    			                	
    			                }
				    			catch (final Exception exception) {
    							   
    							}
    			            }
    			            else if (IsJSONValidMap(EntryValueCorrected)) {
    			            	JSONParser p1 = new JSONParser();
    			            	p1.Initialize(EntryValueCorrected);
    			            	try {
    			            	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
    			        		JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
    			        		jg.Initialize(mymap);
    			        		EntryValue = jg.ToString();
    			            	}
    			            	catch (JSONException e) {
    			                	
    			                }
				    			catch (final Exception exception) {
    							   
    							}
    			            }
    			            // The comma goes before every emitted entry except the first. Skipped
    			            // type keys are not counted, so the text never starts with a comma.
    			            if (countz > 0) {
    			            	customPropsText.append(",");
    			            }
    						
    			            countz++;
    						customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
						}
			    		if (BA.debugMode)
							output.append("_tmp" + layout + "." + d.Name.toLowerCase() + " = BANC(" + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "_\" + _BANUnique, \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
			    		else 
				    		output.append("_T." + d.Name.toLowerCase() + " = BANC(" + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "_\" + _BU, \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						i = i + 1;
					}
					if (BA.debugMode) {
					    // Each call's views are stored under its counter value in
					    // BANano.Self._<layout>.
					    output.append(";" + NewLine + BANano.Self + "._" + layout + "[_BANUnique]=_tmp" + layout + ";" + NewLine);
					    output.append("return _BANUnique;" + NewLine + "};" + NewLine);
					}
					else {
						output.append(";" + NewLine + BANano.Self + "._" + layout + "[_BU]=_T;" + NewLine);
					    output.append("return _BU;" + NewLine + "};" + NewLine);
					}
					
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					// With no preceding chain, the result starts with "." so it attaches to the
					// caller's own prefix. Otherwise the loader is called with "#" plus the id
					// attribute of the translated element.
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANlla(" + BANano.Self + "." + layout + "" + "," + Parameters.get(1) + ")";
						else return NewLine + BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id')," + Parameters.get(1) + ")";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANlla(this." + layout + "" + "," + Parameters.get(1) + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id')," + Parameters.get(1) + ")";
					}
	            }
				case "loadlayoutappend":
	            {
	            	int j = 0;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(1,IsCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayoutAppend can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutAppend can not work with a variable for the layout name!",-65536);
				      
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayoutAppend: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayoutAppend: No layout found named: " + layout + "!",-65536);
				      
						index = Words.size();
						return "";
					}
					j = 0;
					//found the layout, mark it as used by this module
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    // Unlike LoadLayout, this loader does not empty the parent, so its views are
				    // added after whatever is already there.
				    if (BANano.IsForBANanoServer)
				    	output.append(BANano.Self + "." + layout + "=function(Par) {" + NewLine );
				    else output.append("this." + layout + "=function(Par) {" + NewLine );
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							if (!d.Parent.startsWith("u('#"))
								d.Parent = "u('#" + d.Parent.toLowerCase() + "')";
						}
						if (j > 0)
							output.append(";" + NewLine);
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	BANanoVariable par1 = FindAsVariable(method,VariableToCheck);
						String VarName = "";
				    	if (par1 != null) {
				    		VarName = par1.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
	    		    	StringBuilder customPropsText = new StringBuilder();
	    		        int countz = 0;
	    				for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
	    					switch (entry.getKey()) {
								case "type":
								case "customType" :
								case "csType" :
								case "shortType" : { //skip
								  continue;
							   }

	    					}
	    					//translate a BANano Color to an rgba string
	    					String EntryValue = entry.getValue();
	    					if (EntryValue.startsWith("{")) {
	    		    			String BColor = EntryValue.split(",")[1].substring(7);

	    		    			if (BColor.startsWith("0x"))  {
	    		    				int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
	    		    				float alpha = (float) ((float) colorarray[3] / 255.0);
	    		    				EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
	    		    			}
	    		    			else EntryValue = BColor.substring(0, BColor.length() - 1);
	    					}
	    					//regenerate JSON arrays and maps
	    					String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
	    			        if (IsJSONValidArray(EntryValueCorrected)) {
	    			        	JSONParser p = new JSONParser();
	    			        	p.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize2(outarray);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        else if (IsJSONValidMap(EntryValueCorrected)) {
	    			        	JSONParser p1 = new JSONParser();
	    			        	p1.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize(mymap);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        if (countz > 0) {
	    			        	customPropsText.append(",");
	    			        }
	    					
	    			        countz++;
	    					customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
	    					
					    }
	    				// In debug mode each view is stored as "_" + its lowercased name. Other
	    				// builds take the property name from BANano.GetJSVar.
	    				if (BA.debugMode)
	    					output.append(BANano.Self + "._" + d.Name.toLowerCase() + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
	    				else output.append(BANano.Self + "." + BANano.GetJSVar(d.Name.toLowerCase()) + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						j = j + 1;
					}
					
					output.append(";" + NewLine + "};" + NewLine);
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANll(" + BANano.Self + "." + layout + ")";
						else return BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANll(this." + layout + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
	            }		
				case "loadlayout":
	            {
	            	int j = 0;
	            	String layout = "";
	            	String currentnext = NextToken();
	              	List<String> Parameters = GetParams(1,IsCondition);	              	
	              	//now, check if the layout name is  a string
	              	String currenttranslation = output.toString();
	              	output = new StringBuilder();
					if (!Parameters.get(0).startsWith("\"")) {
						DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 55]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayout can not work with a variable for the layout name!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayout can not work with a variable for the layout name!",-65536);
				      
						index = Words.size();
						return "";
					}
					layout = RemoveOuterQuotes(Parameters.get(0).toLowerCase());
					//check if there are underscores in the layout name
				    List<BANano.DesignProperties> Dprops = BANano.GetLayout(layout);
				    if (Dprops == null) {
				    	j = layout.lastIndexOf("_");
				    	if (j >= 0) {
				    		layout = layout.substring(j + 1);
						    Dprops = BANano.GetLayout(layout);
				    	}
				    }
				    if (Dprops == null) {
				    	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
						if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
						{
					          BA.LogError("[ERROR 83]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] LoadLayout: No layout found named: " + layout + "!");
					          BA.Log("--> " + OriginalLine);
				              BA.Log("--> Current next: " + currentnext + " --> Current index: " + index);
				              BA.Log("--> Current Translation: " + output.toString());
				              BA.Log("--> Var : " + var.ToString());
				              BA.Log("--> Method : " + method.ToString());
						} 
						else
							Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"LoadLayout: No layout found named: " + layout + "!",-65536);
				      
						index = Words.size();
						return "";
					}
					j = 0;
					//found the layout, mark it as used by this module
					BANano.LayoutUsedBy(layout,module.ModuleName.toLowerCase());
				    if (BANano.IsForBANanoServer)
				    	output.append(BANano.Self + "." + layout + "=function(Par) {" + NewLine );
				    else output.append("this." + layout + "=function(Par) {" + NewLine );
					//empty the parent first
				    output.append("u(Par).empty();" + NewLine);
				    //parse the designer file

					for (BANano.DesignProperties d : Dprops) {
						//check if there is a parent set
						if (d.Parent.equals("") || d.Parent.equals("u(Par)")) {
							d.Parent = "u(Par)";	
						}
						else {
							if (!d.Parent.startsWith("u('#"))
								d.Parent = "u('#" + d.Parent.toLowerCase() + "')";
						}
						if (j > 0)
							output.append(";" + NewLine);
						int j1 = d.CallClass.lastIndexOf(".") + 1;
				    	String VariableToCheck = d.CallClass.substring(j1);
				    	BANanoVariable par1 = FindAsVariable(method,VariableToCheck);
				    	final String VarName;
				    	if (par1 != null) {
				    		VarName = par1.getB4JName();
				    	}
				    	else {
				    		VarName = "banano_" + BANano.b4jName.toLowerCase() + "_" + VariableToCheck;
				    	}
				    	module.ExtraGlobalVars.put(d.Name.toLowerCase(), true);
	    		    	StringBuilder customPropsText = new StringBuilder();
	    		        int countz = 0;
	    				for (Map.Entry<String, String> entry: d.CustomProps.entrySet()) {
	    					switch (entry.getKey()) {
		    					case "type":
		    					case "customType" :
		    					case "csType" :
		    					case "shortType" : { //skip
								  continue;
							   }

	    					}
	    					//translate a BANano Color to an rgba string
	    					String EntryValue = entry.getValue();
	    					if (EntryValue.startsWith("{")) {
	    		    			String BColor = EntryValue.split(",")[1].substring(7);

	    		    			if (BColor.startsWith("0x"))  {
	    		    				int[] colorarray = HexToColor(BColor.substring(2, BColor.length() - 1));
	    		    				float alpha = (float) ((float) colorarray[3] / 255.0);
	    		    				EntryValue = "\"rgba(" + colorarray[0] + "," + colorarray[1] + "," + colorarray[2] + "," + alpha + ")\"";
	    		    			}
	    		    			else EntryValue = BColor.substring(0, BColor.length() - 1);
	    					}
	    					//regenerate JSON arrays and maps
	    					String EntryValueCorrected = RemoveOuterQuotes(EntryValue);
	    			        if (IsJSONValidArray(EntryValueCorrected)) {
	    			        	JSONParser p = new JSONParser();
	    			        	p.Initialize(EntryValueCorrected);
	    			        	try {
	    			        	anywheresoftware.b4a.objects.collections.List outarray = p.NextArray();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize2(outarray);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        else if (IsJSONValidMap(EntryValueCorrected)) {
	    			        	JSONParser p1 = new JSONParser();
	    			        	p1.Initialize(EntryValueCorrected);
	    			        	try { 
	    			        	anywheresoftware.b4a.objects.collections.Map mymap = p1.NextObject();
	    			        	JSONParser.JSONGenerator jg = new JSONParser.JSONGenerator();
	    			        	jg.Initialize(mymap);
	    			        	EntryValue = jg.ToString();
	    			        	}
	    			        	catch (JSONException e) {
	    			            	
	    			            }
				    			catch (final Exception exception) {
	    							   
	    						}
	    			        }
	    			        if (countz > 0) {
	    			        	customPropsText.append(",");
	    			        }
	    					
	    			        countz++;
	    					customPropsText.append("\"" 
    					    + entry.getKey()
    					    + "\": " + EntryValue );
	    					
					    }
	    				if (BA.debugMode) 
	    					output.append(BANano.Self + "._" + d.Name.toLowerCase() + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						else output.append(BANano.Self + "." + BANano.GetJSVar(d.Name.toLowerCase()) + "=BANC( " + VarName + "," + BANano.Self + ", \"" + d.Name.toLowerCase() + "\", \"" + d.EventName.toLowerCase() + "\"," + d.Parent + ", {" + customPropsText.toString() + "})");
						j = j + 1;
					}
					output.append(";" + NewLine + "};" + NewLine);
					//add the JS
					module.LayoutLoaders.put(layout.toLowerCase(),output.toString());
					if (BANano.IsForBANanoServer) {
						if (currenttranslation.equals(""))
							return ".BANll(" + BANano.Self + "." + layout + ")";
						else return BANano.Self + "." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
					else {
						if (currenttranslation.equals(""))
							return ".BANll(this." + layout + ")";
						else return "this." + layout + "('#'+" + currenttranslation + ".attr('id'))";
					}
	            }
				default:
					//unsupported word
					break mainloop;
			}
			Word = PeekToken(index);
		 }
        // Word is the unsupported token. It is reported with the module, method and line, or
        // through DebugMap when a mapping and prefix exist.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
        {
          BA.LogError("[ERROR 29]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + Word + " is not supported in BANanoElement!");
          BA.Log("--> " + OriginalLine);
          BA.Log("--> Current next: " + Word + " --> Current index: " + index);
          BA.Log("--> Current Translation: " + output.toString());
          BA.Log("--> Var : " + var.ToString());
          BA.Log("--> Method : " + method.ToString());
        } else
          Common.LogImpl(BANano.DebugPrefix + DebugMapLine,"BANano does not support " + Word + ".",-65536);
      // Moving index to the end of Words uses up the rest of the line, so no later token on it is
      // translated after an error, and the empty result marks the failure.
      index = Words.size();
      return "";
	}

}
