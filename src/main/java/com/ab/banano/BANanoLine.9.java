package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One source line being translated, held as Words with index as the read position; ReturnVariable,
 * ReturnMethod and DidAWait carry state from one processing call to the next within the line.
 */
@BA.Hide
public class BANanoLine {
	protected String OriginalLine = "";
	protected int LineNumber; // source line number from debug info
	protected List<String> Words = new ArrayList<String>();
	protected int index = 0; // current token-position inside this line
	protected BANanoModule module = null; // the module this line belongs to		
	protected String methodName = ""; // the method this line belongs to	
	protected boolean ShowDebug = false; // turns debug info for this line on/off (only for diagnostical reasons)
	protected BANanoVariable ReturnVariable = null; // inter-function passing of return values
	protected BANanoMethod ReturnMethod = null; // inter-function passing of return methods
	protected boolean DidAWait = false; // remember if there was already a 'await' for all followup line operations
	protected String DebugMapLine = ""; // debug map entry of the current B4J source line
	
	/**
	 * Translates a member access on var into JavaScript, prefixed by wantedReturn. Members are
	 * looked up in this order: global variable, method, then "set"+name or "get"+name. Returns ""
	 * when the type or member cannot be resolved.
	 */
	protected String ProcessClass(BANanoMethod method, BANanoVariable var, boolean innerIsCondition, String wantedReturn) {
		// get a possible member operation/assignment
		String ret = "";
		String MemberName = "";		
		String FoundWord = PeekToken(index);
		// Leading dots are skipped; a closing, separating or comparing token, or an empty one,
		// means var is used on its own with no member.
		nextToken:
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessClass() -> Process (index=" + index + "): " + FoundWord);
			switch (FoundWord) {
				case ".":
					NextToken();	
					FoundWord = PeekToken(index);
					continue;
				case ")":
				case ",":
				case "=":
				case "<":
				case ">":
				case "<=":
				case ">=":
				case "!=":
				case "<>":
				case "is":
				case "as":
				case "": // empty
					// no member follows: just the variable itself
					return wantedReturn + var.getJSName();
				default:
					break nextToken;
			}
		}
		
		MemberName = FoundWord;
		FoundWord = NextToken();
		
		//find the module of var.B4JType
		// start with the normal modules
		BANanoModule varModule = BANano.BANanoModules.getOrDefault(var.getB4JType().toLowerCase(), null);		
		// Project modules take priority over libraries when both have a type of the same
		// lowercased name.
		if (varModule == null) { 
			//if not found get from the libraries
			varModule = BANano.BANanoLibraries.getOrDefault(var.getB4JType().toLowerCase(), null);
		
		}
		if (varModule == null)  {
			DebugMapLine = module.DebugMap.getOrDefault("" + LineNumber, ""); // debugger map	
			if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
				Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "something went wrong processing class, finding: " + var.getB4JType().toLowerCase() + "!", -29696);
			} else {
				BA.LogError("[ERROR 25]: [" + methodName + ": " + LineNumber + "] something went wrong processing class, finding: " + var.getB4JType().toLowerCase() + "!");
				BA.Log("--> " + OriginalLine);
				BA.Log("--> Current index: " + index);
				BA.Log("--> Var : " + var.ToString());
				BA.Log("--> Method : " + method.ToString());
			}
			// Moving the position to the end of the line means nothing more on this line is
			// processed after the error.
			index = Words.size();
			return "";
		}
		// Keyed by the calling module's name, this map holds one calling method per used module,
		// so a later call overwrites an earlier one. It is only stored back when a method, setter
		// or getter is found.
		Map UsedByModule = varModule.UsedByModule.getOrDefault(module.ModuleName, null);
		if (UsedByModule == null) UsedByModule = new LinkedHashMap<String, String>();
						
		//first of all check if the member is a global var of the class
		BANanoVariable method_global_var = varModule.GlobalVariables.getOrDefault(FoundWord, null);
		ReturnVariable = method_global_var;
		// A global variable match returns early without recording any module or method usage.
		if (method_global_var != null) {
			ret = wantedReturn + var.getJSName() + "." + ProcessVariable(method, method_global_var, innerIsCondition, "", "ProcessClass: globalVar");
			return ret;
		}
		//if not, then we call the methods in the varModule
		BANanoMethod method_in_module = varModule.Methods.getOrDefault(FoundWord, null);
		ReturnMethod = method_in_module;
		if (method_in_module != null) {			
			UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
			if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
				if (method_in_module.ReturnValue.IsClass) {
					BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
					if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
					if (tmpModule != null) {						
						module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
					}					
				}
			}
			//js modules...
			varModule.UsedByModule.put(module.ModuleName, UsedByModule);
			module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
			//method
			Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
			if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
			UsedBy.put(module.ModuleName, true);
			method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
			
			// "wait" methods need an 'await' and make the calling method async
			String await = "";
			// Only the first "wait" call on a line gets "await", but every such call still makes
			// the calling method async.
			if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
				if (! DidAWait) {
					await = "await "; //only once per line
					DidAWait = true;				
				}									
				method.NeedsAsync = true;					
			}
			
			// pass the promise flag on to the called method
			if (method.IsPromise) ReturnMethod.IsPromise = true;
			
			// process the declaration of the called method
			if (method_in_module.Lines.size() > 0) {
				method_in_module.Lines.get(0).ProcessMethodDeclaration();
			}
			
			// Arguments are read only when "(" follows; after ".", "," or anything else, empty
			// parentheses are emitted.
			if (PeekToken(index).equals(".")) {				
				ret = await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";				
			} else if (PeekToken(index).equals(",")) {				
				ret = await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";				
			} else if (PeekToken(index).equals("(")) {
				// ProcessLine can overwrite ReturnMethod while it processes the arguments, so a
				// clone is kept and put back afterwards.
				BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
				ret = await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "(" + ProcessLine("(", ")", innerIsCondition) + ")";				
				ReturnVariable = null;		
				ReturnMethod = tmpReturnMethod; // restore return method
			} else {				
				ret = await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";
			}			
			if (ShowDebug) BA.Log("[" + varModule.ModuleName + ":" + LineNumber + "] ProcessClass() -> Process (index=" + index + "): " + FoundWord + ", ret=" + ret);
			return ret;
		} else {
			// Inside a condition "=" is a comparison, so it falls through to the getter instead of
			// being treated as a setter. For example, a member Text followed by "=" looks up the
			// method stored under "setText", and the rest of the line becomes its single argument.
			if (PeekToken(index).equals("=") && !innerIsCondition) {
				//if not, then we try to find a 'set' (like Java): setProperty(value), and return var.setProperty(value) 	
				method_in_module = varModule.Methods.getOrDefault("set" + FoundWord, null);
				ReturnMethod = method_in_module;
				if (method_in_module != null) {
					UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
					if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
						if (method_in_module.ReturnValue.IsClass) {
							BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule != null) {						
								module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
							}					
						}
					}
					//js modules...
					varModule.UsedByModule.put(module.ModuleName, UsedByModule);
					module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
					//method
					Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
					if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
					UsedBy.put(module.ModuleName, true);
					method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
					
					// "wait" methods need an 'await' and make the calling method async
					String await = "";
					if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
						if (! DidAWait) {
							await = "await "; //only once per line
							DidAWait = true;				
						}									
						method.NeedsAsync = true;					
					}
					
					// pass the promise flag on to the called method
					if (method.IsPromise) ReturnMethod.IsPromise = true;
					
					// process the declaration of the called method
					if (method_in_module.Lines.size() > 0) {
						method_in_module.Lines.get(0).ProcessMethodDeclaration();
					}
					
					// Consumes the "=" so that ProcessLine starts at the assigned value.
					NextToken();
					BANanoMethod tmpReturnMethod = ReturnMethod.CloneForOPT();
					ret = await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "(" + ProcessLine("", "", innerIsCondition) + ")";
					ReturnVariable = null;		
					ReturnMethod = tmpReturnMethod; // restore return method
					return ret;
				}
			} else {
				//if not, then we try to find a 'get' (like Java): getProperty(), and return var.getProperty() 		
				method_in_module = varModule.Methods.getOrDefault("get" + FoundWord, null);
				ReturnMethod = method_in_module;
				if (method_in_module != null) {
					UsedByModule.put(varModule.ModuleName, method.mB4JName.toLowerCase());
					if (method_in_module.ReturnValue != null) { // if this method returns a class, mark its module as used  
						if (method_in_module.ReturnValue.IsClass) {
							BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule == null) tmpModule = BANano.BANanoLibraries.getOrDefault(method_in_module.ReturnValue.getB4JType().toLowerCase(), null);
							if (tmpModule != null) {						
								module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);					
							}					
						}
					}
					//js modules...
					varModule.UsedByModule.put(module.ModuleName, UsedByModule);
					module.UsesModules.put(varModule.ModuleName.toLowerCase(), true);
					//method
					Map UsedBy = method_in_module.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null); 
					if (UsedBy == null) UsedBy = new LinkedHashMap<String, Boolean>();
					UsedBy.put(module.ModuleName, true);
					method_in_module.UsedBy.put(method.mB4JName.toLowerCase(), UsedBy);
					
					// "wait" methods need an 'await' and make the calling method async
					String await = "";
					if (method_in_module.mB4JName.toLowerCase().endsWith("wait")) {	
						if (! DidAWait) {
							await = "await "; //only once per line
							DidAWait = true;				
						}									
						method.NeedsAsync = true;					
					}
					
					// pass the promise flag on to the called method
					if (method.IsPromise) ReturnMethod.IsPromise = true;
					
					// process the declaration of the called method
					if (method_in_module.Lines.size() > 0) {
						method_in_module.Lines.get(0).ProcessMethodDeclaration();
					}
					
					// A getter never takes arguments, so no tokens are consumed here and
					// ReturnMethod is kept.
					ret =  await + wantedReturn + var.getJSName() + "." + method_in_module.getB4JName().toLowerCase() + "()";
					ReturnVariable = null;		
					return ret;
				}
			}
		}
		// This point is reached when the member is none of a global variable, a method, a setter
		// or a getter.
		DebugMapLine = varModule.DebugMap.getOrDefault("" + LineNumber, ""); // debugger map	
		if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
			Common.LogImpl(BANano.DebugPrefix + DebugMapLine, MemberName + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!", -65536);
		} else {				
			BA.LogError("[ERROR 28]: [" + methodName + ": " + LineNumber + "] " + MemberName + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!");
			BA.Log("--> " + OriginalLine);
			BA.Log("--> Current index: " + index);
			BA.Log("--> Var : " + var.ToString());
			BA.Log("--> Method : " + method.ToString());
		}
		index = Words.size();
		return "";
	}	
}
