package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
    protected String OriginalLine = "";
    protected int LineNumber;
    protected List<String> Words = new ArrayList<>();
    protected int index = 0;
    protected BANanoModule module = null;
    protected String methodName = "";
    protected boolean ShowDebug = false;
    protected int ForBuild = 0;
    protected String DebugMapLine = "";
    /**
     * Translates one BANanoSQL call on this line into alasql JavaScript and returns it. Open or
     * OpenWait must come earlier for the same key, because the Execute forms read dbVars and
     * dbVarsDB under functionCloseBrackets plus the variable's JS name.
     */
    protected String ProcessBANanoSQL(BANanoMethod method, BANanoVariable var, boolean IsListOrMap, String functionCloseBrackets) {
        String CR = "";
        // Line breaks are emitted only in debug builds, so release output stays on one line.
        if (BA.debugMode) CR = "\n";
        StringBuilder sbSQLStatement = new StringBuilder();
        String strSQLToken = PeekToken(index); //get the first word
        List<String> lstParams = new ArrayList<>(); //used to get parameters
        boolean bMethodFound;
        mainloop:
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessSQL() -> Process (index=" + index + "): " + strSQLToken);
            }
            switch (strSQLToken) {
                // These words end the SQL expression. The switch falls through to the break after
                // it and the method returns just the variable name, so the object is used as a
                // plain value.
                case "": //end of line
                case "(": //function start
                case ")": //function end
                case "[": //index start
                case "]": //index end
                case ",": //next parameter
                case "=": //equal
                case ":": //colon
                case "is": //is
                case "<": //smaller
                case "<=": //smaller or equal
                case "<>": //smaller or greater
                case "!=": //not equal
                case ">": //greater
                case ">=": //greater or equal
                case "true": //boolean
                case "false": //boolean
                case "then":
                case "else":
                case "as":
                case "and":
                case "or":
                case "+": //plus
                case "-": //minus
                case "*": //multiply
                case "/": //divide
                    break;

                // A period only joins the variable to its member, so it is consumed and the word
                // after it is examined instead.
                case ".": //skip the period
                    NextToken(); //remove the period
                    strSQLToken = PeekToken(index);
                    continue;

                case "open":
                    // The method word is consumed before GetParams, so parameter parsing starts
                    // after it.
                    NextToken();
                    lstParams = GetParams(2, IsListOrMap);

                    // The event name is stored without quotes and later builds callbacks such as
                    // <event>_sqlopened and <event>_sqlexecuteerror. The database argument is kept
                    // as written.
                    module.dbVars.put(functionCloseBrackets + var.getJSName(), lstParams.get(0).replace("\"", ""));
                    module.dbVarsDB.put(functionCloseBrackets + var.getJSName(), lstParams.get(1));
                    // The JS variable name joins the variable's JS name with the database argument
                    // stripped of its outer quotes. With name _sql and argument "db1" this gives
                    // _sqldb1="db1";
                    sbSQLStatement.append(functionCloseBrackets + var.getJSName() + RemoveOuterQuotes(lstParams.get(1)) + "=" + lstParams.get(1) + ";" + CR);
                    sbSQLStatement.append("alasql.promise(\"CREATE INDEXEDDB DATABASE IF NOT EXISTS \" + " + lstParams.get(1) + " + \";\").then(function(res){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(functionCloseBrackets + var.getJSName()).toLowerCase() + "_sqlopened();" + CR);
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(functionCloseBrackets + var.getJSName()).toLowerCase() + "_sqlexecuteerror(\"CREATEDB\", reason);" + CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();
                case "openwait":
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        // Without a debug map entry for this line or a debug prefix, the message
                        // falls back to the module, method and line number.
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method OpenWait will not work in old browsers!");
                        }
                        else {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method OpenWait will not work in old browsers!", -29696);
                        }
                    }
                    NextToken();
                    lstParams = GetParams(2, IsListOrMap);

                    module.dbVars.put(functionCloseBrackets + var.getJSName(), lstParams.get(0).replace("\"", ""));
                    module.dbVarsDB.put(functionCloseBrackets + var.getJSName(), lstParams.get(1));
                    sbSQLStatement.append(functionCloseBrackets + var.getJSName() + RemoveOuterQuotes(lstParams.get(1)) + "=" + lstParams.get(1) + ";" + CR);
                    sbSQLStatement.append("await BananoSQLOpen(" + lstParams.get(1) + ")");
                    // An await is emitted here, so the enclosing JS function has to be declared
                    // async.
                    method.NeedsAsync = true;
                    return sbSQLStatement.toString();

                case "dropdatabasewait":
                    NextToken();
                    lstParams = GetParams(1, IsListOrMap);
                    sbSQLStatement.append("await BananoSQLDrop(" + lstParams.get(0) + ")");
                    return sbSQLStatement.toString();

                case "executewait":
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ExecuteWait will not work in old browsers!");
                        }
                        else {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ExecuteWait will not work in old browsers!", -29696);
                        }
                    }
                    NextToken();
                    lstParams = GetParams(2, IsListOrMap);

                    // The third argument is the database variable assigned by OpenWait, so the
                    // same key must have gone through OpenWait or Open first.
                    sbSQLStatement.append("await BananoSQLRunExecute(" + lstParams.get(0) + ", " + lstParams.get(1) + "," + functionCloseBrackets + var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(functionCloseBrackets+var.getJSName())) + ")");
                    method.NeedsAsync = true;
                    return sbSQLStatement.toString();

                case "executecallback":
                    NextToken();
                    lstParams = GetParams(4, IsListOrMap);

                    sbSQLStatement.append("alasql(\"ATTACH INDEXEDDB DATABASE \" + " + functionCloseBrackets+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(functionCloseBrackets+var.getJSName())) + " + \"; USE \" + " + functionCloseBrackets+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(functionCloseBrackets+var.getJSName())) + " + \";\", function() {" + CR);
                    // An argument list written as "" or null is left out, and alasql.promise then
                    // gets only the query.
                    if (lstParams.get(1).equals("\"\"") || lstParams.get(1).equalsIgnoreCase("null")) {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ").then(function(res){" + CR);
                    }
                    else {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ", " + lstParams.get(1) + ").then(function(res){" + CR);
                    }
                    String strModule = lstParams.get(2);
                    // A quoted module name is compared in lower case. A name ending in _ plus this
                    // module's name means the current module, and the callback target becomes
                    // BANano.Self.
                    if (strModule.startsWith("\"")) {
                        strModule = RemoveOuterQuotes(strModule).toLowerCase();
                    }
                    if (strModule.endsWith("_" + module.ModuleName.toLowerCase())) {
                        bMethodFound = FindMethod(method,false, module.ModuleName.toLowerCase(), lstParams.get(3)) != null;
                        if (bMethodFound == false) {
                            MarkAllMethods(method, lstParams.get(3), false);
                        }
                        strModule = BANano.Self + "";
                    }
                    else {
                        bMethodFound = FindMethod(method,false, strModule, lstParams.get(3)) != null;
                        if (bMethodFound == false) {
                            MarkAllMethods(method, lstParams.get(3), false);
                        }
                    }
                    // The emitted code looks up the callback by lower-cased name at run time and
                    // calls it only if it is a function. It passes (true, res, "") on success and
                    // (false, null, reason) on failure.
                    sbSQLStatement.append("if (typeof " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()]===\"function\") {return " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()](true, res, \"\")};");
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append("if (typeof " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()]===\"function\") {return " + strModule + "[(" + lstParams.get(3) + ").toLowerCase()](false, null, reason)};");
                    sbSQLStatement.append("});" +  CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();

                case "execute":
                    NextToken();
                    lstParams = GetParams(3, IsListOrMap);

                    sbSQLStatement.append("alasql(\"ATTACH INDEXEDDB DATABASE \" + " + functionCloseBrackets+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(functionCloseBrackets+var.getJSName())) + " + \"; USE \" + " + functionCloseBrackets+var.getJSName() + RemoveOuterQuotes(module.dbVarsDB.get(functionCloseBrackets+var.getJSName())) + " + \";\", function() {" + CR);
                    if (lstParams.get(1).equals("\"\"") || lstParams.get(1).equalsIgnoreCase("null")) {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ").then(function(res){" + CR);
                    }
                    else {
                        sbSQLStatement.append("alasql.promise(" + lstParams.get(0) + ", " + lstParams.get(1) + ").then(function(res){" + CR);
                    }
                    // Results always go to sql_sqlexecuteresult, whatever the event name. Errors
                    // go to <event>_sqlexecuteerror. Both receive the third argument as a tag.
                    sbSQLStatement.append(BANano.Self + ".sql_sqlexecuteresult(" + lstParams.get(2) + ",res);" + CR);
                    sbSQLStatement.append("}).catch(function(reason){" + CR);
                    sbSQLStatement.append(BANano.Self + "." + module.dbVars.get(functionCloseBrackets + var.getJSName()).toLowerCase() + "_sqlexecuteerror(" + lstParams.get(2) + ", reason);" + CR);
                    sbSQLStatement.append("});" +  CR);
                    sbSQLStatement.append("})");
                    return sbSQLStatement.toString();

                case "lastinserted":
                    NextToken();
                    lstParams = GetParams(2, IsListOrMap);
                    return "alasql.autoval(" + lstParams.get(0) + ", " + lstParams.get(1) + ")";

                case "nextinserted":
                    NextToken();
                    lstParams = GetParams(2, IsListOrMap);
                    // The only difference from LastInserted is the trailing true passed to
                    // alasql.autoval.
                    return "alasql.autoval(" + lstParams.get(0) + ", " + lstParams.get(1) + ",true)";


                default:
                {
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                        BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + strSQLToken + " is not supported in BANano!");
                        BA.Log("--> " +  OriginalLine);
                        BA.Log("--> " + "Current next: " + strSQLToken + " --> Current index: " + index);
                        BA.Log("--> " + "Current Translation: " + sbSQLStatement.toString());
                        BA.Log("--> " + "Var : " + var.ToString());
                        BA.Log("--> " + "Method : " + method.ToString());
                    }
                    else {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + strSQLToken + ".", Common.Colors.Red);
                    }
                    // Setting index to the word count makes the caller stop reading this line. The
                    // empty return means nothing is emitted for the unsupported call.
                    index = Words.size(); //end this loop now
                    return "";
                }
            }
            //we only arrive here for the final words nothing else
            break;
        }
        return functionCloseBrackets+var.getJSName();
    }
}
