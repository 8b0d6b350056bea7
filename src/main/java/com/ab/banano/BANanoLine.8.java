package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@BA.Hide
public class BANanoLine {
    /**
     * Tokens of the source line. Index is the read position into this list.
     */
    protected List<String> Words = new ArrayList<String>();
    protected String OriginalLine = "";
    protected int index = 0;
    protected int LineNumber;
    protected BANanoModule module = null;
    protected String methodName = "";
    protected boolean ShowDebug = false;
    protected BANanoMethod ReturnMethod = null;
    protected BANanoVariable ReturnVariable = null;
    /**
     * Limits the "await " prefix to one per line.
     */
    protected boolean DidAWait = false;
    protected String DebugMapLine = "";

    //region processes
    protected String ProcessMain(BANanoMethod mthd, BANanoVariable var, boolean InConditional, String prevToken) {
        String result = "";
        String tok = PeekToken(index);
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMain() -> Process (index=" + index + "): " + tok);
            }
            switch (tok) {
                //these tokens end the expression
                case "!=":
                case "<":
                case "<=":
                case ">":
                case ">=":
                case "<>":
                case "=":
                case "as":
                case "is":
                case ",":
                case ")":
                case "":
                    // A terminating token means the object is used on its own, so only the object
                    // name is emitted, with no member.
                    return "_banano_" + BANano.b4jName.toLowerCase();
                case ".":
                    //skip the dot and look at the next token
                    NextToken();
                    tok = PeekToken(index);
                    continue;
                default:
                    // The token is kept before advancing so the error message can name what was
                    // looked up.
                    String objectCheck = tok;
                    tok = NextToken();
                    //now we process the next
                    BANanoModule libModule = BANano.BANanoModules.getOrDefault(BANano.b4jName.toLowerCase(), null);
                    if (libModule == null) {
                        //maybe we are in libraries
                        libModule = BANano.BANanoLibraries.getOrDefault(BANano.b4jName.toLowerCase(), null);
                    }
                    if (libModule == null) {
                        //logs
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  "something went wrong processing main, finding: " + BANano.b4jName.toLowerCase() + "!", -29696);
                        } else {
                            BA.LogError("[ERROR 23]: [" + methodName + ": " + LineNumber + "] " + "something went wrong processing main, finding: " + BANano.b4jName.toLowerCase() + "!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + var.ToString());
                            BA.Log("--> Method : " + mthd.ToString());
                        }
                        //move to end
                        index = Words.size();
                        return "";
                    }
                    // The usage map is created on demand but is written back only when a method
                    // matches.
                    Map modUsedBy = libModule.UsedByModule.getOrDefault(module.ModuleName, null);
                    if (modUsedBy == null) {
                        modUsedBy = new LinkedHashMap();
                    }
                    //check the global variables
                    BANanoVariable globVar = libModule.GlobalVariables.getOrDefault(tok, null);
                    // ReturnVariable is assigned even when no global matches, so it is null in
                    // that case.
                    ReturnVariable = globVar;
                    if (globVar != null) {
                        result = "_banano_" + BANano.b4jName.toLowerCase();
                        result += "." + ProcessVariable(mthd, globVar, InConditional, "", "ProcessMain: GlobalVar");
                        return result;
                    }
                    //check the method
                    BANanoMethod methd = libModule.Methods.getOrDefault(tok, null);
                    ReturnMethod = methd;
                    if (methd != null) {

                        //add to the table
                        modUsedBy.put(libModule.ModuleName, mthd.mB4JName.toLowerCase());
                        libModule.UsedByModule.put(module.ModuleName, modUsedBy);
                        module.UsesModules.put(libModule.ModuleName.toLowerCase(), true);

                        // Records, per calling method, every module that calls this method.
                        Map l_Local = methd.UsedBy.getOrDefault(mthd.mB4JName.toLowerCase(), null);
                        if (l_Local == null) {
                            l_Local = new LinkedHashMap();
                        }
                        l_Local.put(module.ModuleName, true);
                        methd.UsedBy.put(mthd.mB4JName.toLowerCase(), l_Local);
                        String awt = "";
                        // Only the first call ending in "wait" on this line gets the "await "
                        // prefix, because DidAWait is kept per line. The enclosing method is
                        // marked NeedsAsync on every such call, so the await it emits stays inside
                        // an async function.
                        if (methd.mB4JName.toLowerCase().endsWith("wait")) {
                            if (DidAWait == false) {
                                awt = "await ";
                                DidAWait = true;
                            }
                            mthd.NeedsAsync = true;
                        }
                        // The promise flag is pushed from the calling method onto the called one,
                        // never the other way.
                        if (mthd.IsPromise == true) {
                            ReturnMethod.IsPromise = true;
                        }
                        // The callee's declaration line is processed before the call text is
                        // built, so its signature is known by the time it is referenced.
                        if (methd.Lines.size() > 0) {
                            methd.Lines.get(0).ProcessMethodDeclaration();
                        }
                        // A following "." or "," or any token other than "(" yields an empty call
                        // "()". Only "(" consumes an argument list.
                        if (PeekToken(index).equals(".")) {
                            result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                        } else {
                            if (PeekToken(index).equals(",")) {
                                result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                            } else {
                                if (PeekToken(index).equals("(")) {
                                    //we must add the parameters within the parens
                                    BANanoMethod bm = ReturnMethod.CloneForOPT();
                                    String lineResult = ProcessLine("(", ")", InConditional);
                                    result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + methd.getB4JName().toLowerCase() + "(" + lineResult + ")";
                                    //reset the return method to the copy
                                    ReturnVariable = null;
                                    ReturnMethod = bm;
                                } else {
                                    result = awt + "_banano_" + BANano.b4jName.toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                                }
                            }
                        }
                        BA.Log(result);
                        return result;
                    }

                    //logs
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  objectCheck + " was neither found as global variable, nor method in " + BANano.b4jName.toLowerCase() + "!", Common.Colors.Red);
                    } else {
                        BA.LogError("[ERROR 26]: [" + methodName + ": " + LineNumber + "] " + objectCheck + " was neither found as global variable, nor method in " + BANano.b4jName.toLowerCase() + "!");
                        BA.Log("--> " + OriginalLine);
                        BA.Log("--> Current index: " + index);
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + mthd.ToString());
                    }
                    //move to end
                    index = Words.size();
                    return "";
            }
        }
    }

    //endregion

    //region processes
    protected String ProcessModule(BANanoMethod mthd, BANanoVariable var, boolean InConditional, String prevToken) {
        String result = "";
        String tok = PeekToken(index);
        String objectCheck = "";
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessModule() -> Process (index=" + index + "): " + tok);
            }
            switch (tok) {
                //these tokens end the expression
                case "!=":
                case "<":
                case "<=":
                case ">":
                case ">=":
                case "<>":
                case "=":
                case "as":
                case "is":
                case ",":
                case ")":
                case "":
                    // This prefix comes from the current module's LibName. The member forms below
                    // take it from libModule instead.
                    result = "_banano_" + module.LibName() + "_" + var.getB4JType().toLowerCase();
                    return result;
                case ".":
                    //skip the dot and look at the next token
                    NextToken();
                    tok = PeekToken(index);
                    continue;
                default:
                    objectCheck = tok;
                    tok = NextToken();
                    //now we process the next
                    BANanoModule libModule = BANano.BANanoModules.getOrDefault(var.getB4JType().toLowerCase(), null);
                    if (libModule == null) {
                        //maybe we are in libraries
                        libModule = BANano.BANanoLibraries.getOrDefault(var.getB4JType().toLowerCase(), null);
                    }
                    if (libModule == null) {
                        //logs
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  "something went wrong processing module, finding: " + var.getB4JType().toLowerCase() + "!", -29696);
                        } else {
                            BA.LogError("[ERROR 24]: [" + methodName + ": " + LineNumber + "] " + "something went wrong processing module, finding: " + var.getB4JType().toLowerCase() + "!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + var.ToString());
                            BA.Log("--> Method : " + mthd.ToString());
                        }
                        //move to end
                        index = Words.size();
                        return "";
                    }
                    Map modUsedBy = libModule.UsedByModule.getOrDefault(module.ModuleName, null);
                    if (modUsedBy == null) {
                        modUsedBy = new LinkedHashMap();
                    }
                    //check the global variables
                    BANanoVariable globVar = libModule.GlobalVariables.getOrDefault(tok, null);
                    ReturnVariable = globVar;
                    if (globVar != null) {
                        result = "_banano_" + libModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + ProcessVariable(mthd, globVar, InConditional, "", "ProcessModule: globalVar");
                        return result;
                    }
                    //check the method
                    BANanoMethod methd = libModule.Methods.getOrDefault(tok, null);
                    ReturnMethod = methd;
                    if (methd != null) {
                        //add to the table
                        modUsedBy.put(libModule.ModuleName, mthd.mB4JName.toLowerCase());
                        //check if the method returns a class
                        if (methd.ReturnValue != null && methd.ReturnValue.IsClass== true) {
                            BANanoModule rvMod = BANano.BANanoModules.getOrDefault(methd.ReturnValue.getB4JType().toLowerCase(), null);
                            if (rvMod == null) {
                                rvMod = BANano.BANanoLibraries.getOrDefault(methd.ReturnValue.getB4JType().toLowerCase(), null);
                            }
                            if (rvMod != null) {
                                module.UsesModules.put(rvMod.ModuleName.toLowerCase(), true);
                            }
                        }
                        // The usage map is stored back only after the return type's module has
                        // been recorded.
                        libModule.UsedByModule.put(module.ModuleName, modUsedBy);
                        module.UsesModules.put(libModule.ModuleName.toLowerCase(), true);

                        Map l_Local = methd.UsedBy.getOrDefault(mthd.mB4JName.toLowerCase(), null);
                        if (l_Local == null) {
                            l_Local = new LinkedHashMap();
                        }
                        l_Local.put(module.ModuleName, true);
                        methd.UsedBy.put(mthd.mB4JName.toLowerCase(), l_Local);

                        String awt = "";
                        // The same await rule as in ProcessMain: the prefix is added once per
                        // line, and NeedsAsync is set on every "wait" call.
                        if (methd.mB4JName.toLowerCase().endsWith("wait")) {
                            if (DidAWait == false) {
                                awt = "await ";
                                DidAWait = true;
                            }
                            mthd.NeedsAsync = true;
                        }
                        if (mthd.IsPromise == true) {
                            ReturnMethod.IsPromise = true;
                        }
                        if (methd.Lines.size() > 0) {
                            methd.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (PeekToken(index).equals(".")) {
                            result = awt + "_banano_" + libModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                        } else {
                            if (PeekToken(index).equals(",")) {
                                result = awt + "_banano_" + libModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                            } else {
                                if (PeekToken(index).equals("(")) {
                                    //we must add the parameters within the parens
                                    BANanoMethod bm = ReturnMethod.CloneForOPT();
                                    String lineResult = ProcessLine("(", ")", InConditional);
                                    result = awt + "_banano_" + libModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + methd.getB4JName().toLowerCase() + "(" + lineResult + ")";
                                    //reset the return method to the copy
                                    ReturnVariable = null;
                                    ReturnMethod = bm;
                                } else {
                                    result = awt + "_banano_" + libModule.LibName() + "_" + var.getB4JType().toLowerCase() + "." + methd.getB4JName().toLowerCase() + "()";
                                }
                            }
                        }
                        return result;
                    }

                    //logs
                    DebugMapLine = libModule.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine,  objectCheck + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!", Common.Colors.Red);
                    } else {
                        BA.LogError("[ERROR 27]: [" + methodName + ": " + LineNumber + "] " + objectCheck + " was neither found as global variable, nor method in " + var.getB4JType().toLowerCase() + "!");
                        BA.Log("--> " + OriginalLine);
                        BA.Log("--> Current index: " + index);
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + mthd.ToString());
                    }
                    //move to end
                    index = Words.size();
                    return "";
            }
        }
    }

    //endregion
}
