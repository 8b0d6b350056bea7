package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.collections.JSONParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@BA.Hide
public class BANanoLine {
	
	protected String OriginalLine = "";
	protected int LineNumber;
	protected List<String> Words = new ArrayList<String>();
	/**
	 * Cursor into Words; setting it to Words.size() ends processing of the line.
	 */
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean ShowDebug = false;
	protected String DebugMapLine = "";
	
	/**
	 * Resolves a name as a method variable, a global variable, a method or a class/module
	 * <p>Returns null if it is not found</p>
	 */
	protected BANanoVariable FindAsVariable(BANanoMethod method, String needle) {
		
		BANanoVariable foundVar = null;
		
		if (ShowDebug) BA.Log("Variable: " + needle);

		foundVar = method.Variables.getOrDefault(needle, null);
		if (foundVar != null) {
		
			foundVar.ProcessType = "METHODVAR";
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method variable");

			if (needle.equals("main")) needle = BANano.b4jName.toLowerCase();
			
			BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(foundVar.getB4JType(), null);
			if (tmpMod != null) {
				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
				// upgrade to class/module
				foundVar.OrigProcessType = foundVar.ProcessType;
				foundVar.ProcessType = tmpMod.TypeModule;
			}
			else {
				BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(foundVar.getB4JType(), null);
				if (tmpLib != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
					// upgrade to library
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpLib.TypeModule;				
				}
			}
		}
		else {
			foundVar = module.GlobalVariables.getOrDefault(needle, null);
			if (foundVar != null) {
				foundVar.ProcessType = "GLOBALMYCLASSVAR";
				// An empty EventName defaults to the lowercased B4J name.
				if (foundVar.EventName.equals("")) 
					foundVar.EventName = foundVar.getB4JName().toLowerCase();

				if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as global variable");
				
				BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(foundVar.getB4JType(), null);
				if (tmpMod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
					// upgrade to class/module
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpMod.TypeModule;
				}
				else {
					BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(foundVar.getB4JType(), null);
					if (tmpLib != null) {
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
						// upgrade to library
						foundVar.OrigProcessType = foundVar.ProcessType;
						foundVar.ProcessType = tmpLib.TypeModule;				
					}
				}
			}
			else {
				// look for method in this module
				BANanoMethod tmpMethod = module.Methods.getOrDefault(needle, null);
				if (tmpMethod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method");
					Map<String, Boolean> useModule = tmpMethod.UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
					if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
					useModule.put(module.ModuleName, true);
					tmpMethod.UsedBy.put(method.mB4JName.toLowerCase(), useModule);
					foundVar = new BANanoVariable();
					// For a new variable this keeps its default ProcessType as the original.
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = "METHOD";
				}
				
				if (needle.equals("main")) needle = BANano.b4jName.toLowerCase();
			
				// A module or library match replaces a method match found just above, so a name
				// used by both resolves to the module.
				BANanoModule tmpMod = BANano.BANanoModules.getOrDefault(needle, null);
				if (tmpMod != null) {
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as class/module");
					if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpMod.TypeModule);
					foundVar = new BANanoVariable();
					// upgrade to class/module
					foundVar.setB4JType(tmpMod, needle, false, method);
					foundVar.OrigProcessType = foundVar.ProcessType;
					foundVar.ProcessType = tmpMod.TypeModule;
					// The name becomes "banano_" + LibName() + "_" + needle, e.g. LibName "core"
					// and needle "utils" give "banano_core_utils". FindMethod strips it back to
					// the text after the last underscore.
					foundVar.setB4JName("banano_" + tmpMod.LibName() + "_" + needle);
					
					Map<String, String> useModule = tmpMod.UsedByModule.getOrDefault(module.ModuleName, null);
					if (useModule == null) useModule = new LinkedHashMap<String, String>();
					// Each referencing module keeps a single method name; a later reference from
					// another method overwrites it.
					useModule.put(module.ModuleName, method.mB4JName.toLowerCase());
					tmpMod.UsedByModule.put(module.ModuleName, useModule);
					module.UsesModules.put(tmpMod.ModuleName.toLowerCase(), true);
				}
				else {
					BANanoModule tmpLib = BANano.BANanoLibraries.getOrDefault(needle, null);
					if (tmpLib != null) {
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as class/module");
						if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Upgraded to a " + tmpLib.TypeModule);
						foundVar = new BANanoVariable();
						// upgrade to class/module
						foundVar.setB4JType(tmpLib, needle, false, method);
						foundVar.OrigProcessType = foundVar.ProcessType;
						foundVar.ProcessType = tmpLib.TypeModule;
						foundVar.setB4JName("banano_" + tmpLib.LibName() + "_" + needle);
						
						Map<String, String> useModule = tmpLib.UsedByModule.getOrDefault(module.ModuleName, null);
						if (useModule == null) useModule = new LinkedHashMap<String, String>();
						useModule.put(module.ModuleName, method.mB4JName.toLowerCase());
						tmpLib.UsedByModule.put(module.ModuleName, useModule);
						module.UsesModules.put(tmpLib.ModuleName.toLowerCase(), true);
					}
				}
			}
		}
		
		// Debug logging lasts for one lookup only; a caller that wants logs for the next lookup
		// must set ShowDebug again.
		ShowDebug = false;
		return foundVar;
	}
	
	protected BANanoMethod FindMethod(BANanoMethod currentMethod, boolean RemovePackageFromModule, String AltModuleName, String needle1) {
		
		needle1 = RemoveOuterQuotes(needle1);
		
		BANanoMethod runMeth = null;
		int dotindex1 = 0;
		String modName = AltModuleName;		
		Map<String, Boolean> useModule = null; 
		
		if (RemovePackageFromModule) {
			// With RemovePackageFromModule, "banano_core_utils" becomes "utils". A name without an
			// underscore is left as is.
			dotindex1 = modName.lastIndexOf("_");
			if (dotindex1 >= 0) 
				modName = modName.substring(dotindex1 + 1);
		}
		
		// check our module first
		runMeth = module.Methods.getOrDefault(needle1, null);
		// A method of the current module wins over any module or library method of the same name.
		if (runMeth != null) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found as method");
			useModule = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
			if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
			useModule.put(module.ModuleName, true);
			runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModule);
			return runMeth;
		}

		if (needle1.equals("main") || needle1.equals("self") || needle1.equals(BANano.Self)) {
			needle1 = BANano.b4jName.toLowerCase();
		}
		
		BANanoModule tmpModule = BANano.BANanoModules.getOrDefault(modName, null);
		if (tmpModule != null) {
			runMeth = tmpModule.Methods.getOrDefault(needle1, null);
			Map<String, String> usedByModule = tmpModule.UsedByModule.getOrDefault(module.ModuleName, null);
			if (usedByModule == null) usedByModule = new LinkedHashMap<String, String>();

			if (runMeth != null) {
				usedByModule.put(tmpModule.ModuleName, currentMethod.mB4JName.toLowerCase());
				tmpModule.UsedByModule.put(module.ModuleName, usedByModule);
				module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);
				
				Map<String, Boolean> useModMeth = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
				if (useModMeth == null) useModMeth = new LinkedHashMap<String, Boolean>();
				useModMeth.put(module.ModuleName, true);
				runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModMeth);
				
				return runMeth;
			}
		}
		else {
			tmpModule = BANano.BANanoLibraries.getOrDefault(modName, null);
			if (tmpModule != null) {
				runMeth = tmpModule.Methods.getOrDefault(needle1, null);
				Map<String, String> usedByModule = tmpModule.UsedByModule.getOrDefault(module.ModuleName, null);
				if (usedByModule == null) usedByModule = new LinkedHashMap<String, String>();

				if (runMeth != null) {
					usedByModule.put(tmpModule.ModuleName, currentMethod.mB4JName.toLowerCase());
					tmpModule.UsedByModule.put(module.ModuleName, usedByModule);
					module.UsesModules.put(tmpModule.ModuleName.toLowerCase(), true);
					
					Map<String, Boolean> useModMeth = runMeth.UsedBy.getOrDefault(currentMethod.mB4JName.toLowerCase(), null);
					if (useModMeth == null) useModMeth = new LinkedHashMap<String, Boolean>();
					useModMeth.put(module.ModuleName, true);
					runMeth.UsedBy.put(currentMethod.mB4JName.toLowerCase(), useModMeth);
					
					return runMeth;
				}			
			}
		}
		
		// Null when neither the current module nor the named module or library has the method.
		return null;
	}
	
	/**
	 * Appends JavaScript string member calls for tokens from index on. It stops at the first token
	 * that is not a string member and returns what was built.
	 */
	protected String ProcessString(BANanoMethod method, BANanoVariable tmpVar, boolean isCondition, String ShouldReturnType) {
		StringBuilder javascript = new StringBuilder();
		String next = PeekToken(index);
		while (true) {
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessString() -> Process (index=" + index + "): " + next);
			// Operators, brackets, separators and keywords end the string chain without being
			// consumed, so the caller can handle them.
			switch (next) {
				case "+":
				case "*":
				case "-":
				case "/":
					return javascript.toString();
				case "<":
				case "<=": {
					return javascript.toString();
				}
				case "=":
				case "!=":
				case ">=":
				case ">":
					return javascript.toString();
				case "<>": {
					return javascript.toString();
				}
				case "(":
				case ")":
				case ":":
				case ",":
					return javascript.toString();
				case "or":
		        case "and":
		            return javascript.toString();
				case "else":
		        case "true":
		        case "false":
		    		return javascript.toString();
				case "then":
					return javascript.toString();
				case "[":
				case "]":
					return javascript.toString();
				// The dot emits nothing; each member case below writes its own leading dot.
				case ".": // ignore
					next = NextToken();
					break;
				case "length": {
			        next = NextToken();
			        javascript.append(".length");
			        break;
			    }
				case "charat": {
			        next = NextToken();
					JSAppend(javascript, ".charAt(", "(", ")", isCondition, ")");
			        break;
			    }
				case "endswith": {
			        next = NextToken();
					JSAppend(javascript, ".endsWith(", "(", ")", isCondition, ")");
			        break;
			    }
				case "startswith": {
			        next = NextToken();
					JSAppend(javascript, ".startsWith(", "(", ")", isCondition, ")");
			        break;
			    }
				case "compareto": {
			        next = NextToken();
					// compareTo is translated to localeCompare.
					JSAppend(javascript, ".localeCompare(", "(", ")", isCondition, ")");
			        break;
			    }
				case "equalsignorecase": {
			        next = NextToken();
					JSAppend(javascript, ".equalsIgnoreCase(", "(", ")", isCondition, ")");
			        break;
			    }
				case "contains": {
			        next = NextToken();
					JSAppend(javascript, ".contains(", "(", ")", isCondition, ")");
			        break;
			    }
				case "indexof": {
			        next = NextToken();
					JSAppend(javascript, ".indexOf(", "(", ")", isCondition, ")");
			        break;
			    }
				case "lastindexof": {
			        next = NextToken();
					JSAppend(javascript, ".lastIndexOf(", "(", ")", isCondition, ")");
			        break;
			    }
				case "indexof2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".indexOf(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "lastindexof2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".lastIndexOf(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "tolowercase": {
			        next = NextToken();
			        javascript.append(".toLowerCase()");
			        break;
			    }
				case "touppercase": {
			        next = NextToken();
			        javascript.append(".toUpperCase()");
			        break;
			    }
				case "trim": {
			        next = NextToken();
			        javascript.append(".trim()");
			        break;
			    }
				case "replace": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					// Split and join replace every occurrence. A plain JavaScript replace with a
					// string pattern would change only the first one.
					javascript.append(".split(" + args.get(0) + ").join(" + args.get(1) + ")");
			        break;
			    }
				case "substring": {
			        next = NextToken();
					JSAppend(javascript, ".substring(", "(", ")", isCondition, ")");
			        break;
			    }
				case "substring2": {
			        next = NextToken();
					List<String> args = GetParams(2, isCondition);
					javascript.append(".substring(" + args.get(0) + "," + args.get(1) + ")");
			        break;
			    }
				case "getbytes": {
			        next = NextToken();
					// The argument is parsed so the cursor moves past it, but it is dropped and
					// getBytes() is emitted with no arguments.
					GetParams(1, isCondition);
					javascript.append(".getBytes()");
			        break;
			    }
				// An empty token ends the chain.
				case "": {// empty string
					return javascript.toString();
				}
				default: {
					// unsupported token: report it and stop translating this line
					DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"", "");
					// The linked red log needs both a debug map entry for this line and a debug
					// prefix; otherwise the long console report is written.
					boolean isMap = (!DebugMapLine.equals("")) && (!BANano.DebugPrefix.equals(""));
					if (isMap) {
						// -65536 is red
						Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + "." , -65536);
					} else {
						BA.LogError("[ERROR 69]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
						BA.Log("--> " + OriginalLine);
						BA.Log("--> Current next: " + next + " --> Current index: " + index);
						BA.Log("--> Current Translation: " + javascript.toString());
						BA.Log("--> Var : " + tmpVar.ToString());
						BA.Log("--> Method : " + method.ToString());
					}

					//break program
			        index = Words.size();

					return "";
				}
			}
			next = PeekToken(index);
		}
	}
	
	/**
	 * Only a parenthesised list is handled; it is wrapped in square brackets. Any other token
	 * returns an empty string without moving the cursor.
	 */
	protected String ProcessArray(BANanoMethod method, BANanoVariable tmpVar, boolean isCondition, String ShouldReturnType) {
		String javascript = "";
		String next = PeekToken(index);
		if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessArray() -> Process (index=" + index + "): " + next);
		switch (next) {
			case "(": {
				javascript = javascript + "[" + ProcessLine("(", ")", isCondition) + "]";
				break;
			}
			default: {
					return "";
			}
		}
		return javascript;
	}
	
	/**
	 * Marks every module method with this name, compared case-insensitively, as used by the given
	 * method. Libraries are not scanned, and IsPromise is overwritten on each call, so the last
	 * call wins.
	 */
	protected void MarkAllMethods(BANanoMethod method, String needle, boolean isPromise) {
		
		needle = RemoveOuterQuotes(needle);
		needle = needle.toLowerCase();
		Map<String, Boolean> useModule = null;
		for (Map.Entry<String, BANanoModule> entry : BANano.BANanoModules.entrySet()) {
			for (Map.Entry<String, BANanoMethod> entrymethod : entry.getValue().Methods.entrySet()) {
				if (entrymethod.getValue().mB4JName.equalsIgnoreCase(needle)) {
					useModule = entrymethod.getValue().UsedBy.getOrDefault(method.mB4JName.toLowerCase(), null);
					if (useModule == null) useModule = new LinkedHashMap<String, Boolean>();
					useModule.put(module.ModuleName, true);
					entrymethod.getValue().UsedBy.put(method.mB4JName.toLowerCase(), useModule);
					entrymethod.getValue().IsPromise = isPromise;
				}
			}
		}
	}
	
	/**
	 * True when the parser reads an array from the text without throwing; any exception gives
	 * false.
	 */
	protected boolean IsJSONValidArray(String test) {
	    try {
			JSONParser js = new JSONParser();
			js.Initialize(test);
			js.NextArray();
	    } catch (Exception ex) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * True when the parser reads an object from the text without throwing; any exception gives
	 * false.
	 */
	protected boolean IsJSONValidMap(String test) {
	   try {
		  JSONParser js = new JSONParser();
		  js.Initialize(test);
		  js.NextObject();
	   } catch (Exception ex) {
	        return false;
	    }
	    return true;
	}
	
}
