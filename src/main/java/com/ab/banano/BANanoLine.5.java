package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
	
    protected String OriginalLine = "";
    protected int LineNumber;
    protected List<String> Words = new ArrayList<String>();
    /**
     * Position of the next token in Words; setting it to Words.size() ends processing of the
     * current line.
     */
    protected int index = 0;
    /**
     * Must be set before ProcessVariable runs: the needs map, the debug map and the debug logging
     * all read it.
     */
    protected BANanoModule module = null;
    protected String methodName = "";
    protected boolean ShowDebug = false;
    /**
     * Overwritten on every error report; it holds only the last looked-up mapping.
     */
    protected String DebugMapLine = "";

    /**
     * Appends the JavaScript for one variable reference to res, choosing the handler by the
     * variable's type and, for unknown types, by where it is declared. callParent is used only for
     * debug output and by the timer handler.
     */
    protected String ProcessVariable(BANanoMethod method, BANanoVariable variable, boolean _isCondition, String res, String callParent) {
        if (ShowDebug) BA.Log("---> Comes from: " + callParent);
        //handle arrays!
        if (variable.IsArray) {
            // Computed before dispatch so every type handler sees ArrayValue; the reset to ""
            // keeps a value from an earlier call on the same variable object from leaking into
            // this one.
            variable.ArrayValue = ProcessArray(method, variable, _isCondition, res);
        } else {
            variable.ArrayValue = "";
        }
        //handle BANano variable types
        String result;
        // Case labels are lowercase and Java string switches are case-sensitive, so getB4JType
        // must return lowercase names to match; a null type would throw here.
        switch (variable.getB4JType()) {
            case "jsonparser":
            case "bananojsonparser":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONParser");
                // Unlike most cases, this handler's result is returned as is, even when empty,
                // with no bare-name fallback.
                return ProcessJSONParser(method, variable, _isCondition, res);
            case "jsongenerator":
            case "bananojsongenerator":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONGenerator");
                return ProcessJSONGenerator(method, variable, _isCondition, res);
            case "mqttconnectoptions":
            case "bananomqttconnectoptions":
                // Both the global flag and this module's own needs map are set, so MQTT support is
                // recorded at both levels.
                BANano.NeedsMQTT = true;
                module.ModuleNEEDS.put("MQTT", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMQTTConnectOptions");
                return ProcessMQTTConnectOptions(method, variable, _isCondition, res);
            case "mqttclient":
            case "bananomqttclient":
                BANano.NeedsMQTT = true;
                module.ModuleNEEDS.put("MQTT", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMQTTClient");
                return ProcessMQTTClient(method, variable, _isCondition, res);
            case "list":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a List");
                return ProcessList(method, variable, _isCondition, res);
            case "map":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Map");
                return ProcessMap(method, variable, _isCondition, res);
            case "timer":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a timer");
                return ProcessTimer(method, variable, _isCondition, res, callParent);
            case "string":
                // Strings don't condensate other properties, they may call methods
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Is a String variable");
                //check if after variable there is a dot .
                if (PeekToken(index).equals(".")) {
                    // ProcessString's result is appended after the name, so it is expected to
                    // return only the member-access part.
                    return res + variable.getJSName() + ProcessString(method, variable, _isCondition, res);
                }
                return res + variable.getJSName();
            case "banano":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANano");
                return ProcessBANano(method, variable, _isCondition, res);
            case "bananosql":
                // Same pattern as MQTT: the global flag and the per-module "DB" entry are both
                // set.
                BANano.NeedsDB = true;
                module.ModuleNEEDS.put("DB", true);
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a SQL");
                return ProcessBANanoSQL(method, variable, _isCondition, res);
            case "bananourl":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoUrl");
                result = ProcessBANanoURL(method, variable, _isCondition, res);
                // An empty string from the handler means it produced nothing, so fall back to res
                // plus the bare JS name.
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomutationrecord":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMutationRecord");
                result = ProcessBANanoMutationRecord(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "stringbuilder":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a StringBuilder");
                result = ProcessStringBuilder(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "future":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Future");
                result = ProcessFuture(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananohistory":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoHistory");
                result = ProcessBANanoHistory(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoconsole":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoConsole");
                result = ProcessBANanoConsole(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            // ** B4X Custom Object types
            case "bananoobject":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoObject");
                result = ProcessBANanoObject(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananorouter":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoRouter");
                result = ProcessBANanoRouter(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoscreen":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoScreen");
                result = ProcessBANanoScreen(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoawaitresult":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoAwaitResult");
                result = ProcessBANanoAwaitResult(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananowindow":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoWindow");
                result = ProcessBANanoWindow(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananofetchoptions":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetchOptions");
                result = ProcessBANanoFetchOptions(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananojsonquery":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoJSONQuery");
                result = ProcessBANanoJSONQuery(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananofetchresponse":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetchResponse");
                result = ProcessBANanoFetchResponse(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananogeoposition":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoGeoPosition");
                result = ProcessBANanoGeoPosition(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoevent":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoEvent");
                // No bare-name fallback here either: an empty result returns "" and drops res.
                return ProcessBANanoEvent(method, variable, _isCondition, res);
            case "bananofetch":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoFetch");
                result = ProcessBANanoFetch(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoelement":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoElement");
                result = ProcessBANanoElement(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result: " + result);
                return result;
            case "bananoregex":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoRegEx");
                result = ProcessBANanoRegEx(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomediaquery":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMediaQuery");
                result = ProcessBANanoMediaQuery(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananowebsocket":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoWebSocket");
                result = ProcessBANanoWebSocket(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoxmlhttprequest":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoXMLHttpRequest");
                result = ProcessBANanoXMLHttpRequest(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananolocation":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoLocation");
                result = ProcessBANanoLocation(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananomutationobserver":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoMutationObserver");
                result = ProcessBANanoMutationObserver(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananoattribute":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoAttribute");
                // No bare-name fallback here either: an empty result returns "" and drops res.
                return ProcessBANanoAttribute(method, variable, _isCondition, res);
            case "jqueryelement":
                // The flag is set right after this check, so the warning is printed only on the
                // first jQuery element seen across all lines.
                if (BANano.NeedsJQuery == false) {
                    BA.LogError("WARNING: This app uses jQuery! Make sure you add the needed jQuery JavaScript and CSS files.");
                }
                BANano.NeedsJQuery = true;
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a JQueryElement");
                result = ProcessJQueryElement(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananogeolocation":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoGeoLocation");
                result = ProcessBANanoGeoLocation(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananopromise":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoPromise");
                result = ProcessBANanoPromise(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            case "bananonavigator":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a BANanoNavigator");
                result = ProcessBANanoNavigator(method, variable, _isCondition, res);
                if (result.equals("")) {
                    result = res + variable.getJSName(); //pure naked variable
                }
                return result;
            // ** DEFAULT variable types with no methods or properties
            case "int":
            case "float":
            case "long":
            case "byte":
            case "double":
            case "boolean":
            case "object":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Is a normal variable");
                //this should be the pure naked variable!
                return res + variable.getJSName();
            // JFX code has no translation: consuming the remaining tokens drops the rest of the
            // line.
            case "jfx":
                // JFX code is not translated: skip the rest of the line
                index = Words.size();
                // This marker is returned in place of res, so any text built before this variable
                // is discarded.
                return "/* SKIP */";
            default:
                // unknown type: find out where the variable is declared, unless that is already known
                if (variable.ProcessType.equals("")) {
                    // The lookup uses the type name, not the variable name, to find the declaring
                    // variable whose ProcessType is borrowed.
                    BANanoVariable modVar = FindAsVariable(method, variable.getB4JType());
                    if (modVar == null) {
                        // DebugMap is keyed by the line number as a string; a missing key yields
                        // "" and selects the plain error branch below.
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                        // Log against the mapped source position only when both the mapped line
                        // and the prefix are present; otherwise dump the full context so the line
                        // can still be found.
                        if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, variable.getB4JName() + " -> " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!", -65536);
                        }
                        else {
                            BA.LogError("[ERROR 52]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + variable.getB4JName() + " -> " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!");
                            BA.Log("--> " + OriginalLine);
                            BA.Log("--> Current index: " + index);
                            BA.Log("--> Var : " + variable.ToString());
                            BA.Log("--> Method : " + method.ToString());
                        }
                        // Moving index to the end of Words makes the caller stop reading tokens
                        // for this line; the %name% marker then stays in the emitted text in place
                        // of the untranslated variable.
                        index = Words.size();
                        res += "%" + variable.getB4JName() + "%";
                        return res;
                    }
                    //set the original ProcessType!
                    variable.ProcessType = modVar.ProcessType;
                }
                // Only the default case breaks out instead of returning; every known type has
                // already returned.
                break;
        }
        // dispatch on where the variable is declared
        switch (variable.ProcessType) {
            case "MODULE":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a " + variable.getB4JType() + " variable/method");
                // Here res is replaced by the handler's result rather than appended to, so the
                // handler must return the whole text including the incoming res.
                res = ProcessModule(method, variable, _isCondition, res);
                break;
            case "MAIN":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a Main variable/method");
                res = ProcessMain(method, variable, _isCondition, res);
                break;
            case "CLASS":
                if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Process as a " + variable.getB4JType() + " variable/method");
                res = ProcessClass(method, variable, _isCondition, res);
                break;
            default:
                // Same reporting rule as ERROR 52: the mapped source position is used when both
                // parts are present, otherwise the full context is dumped.
                DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
			    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
				    Common.LogImpl(BANano.DebugPrefix + DebugMapLine, variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!", -65536);
				} 
				else {
                    BA.LogError("[ERROR 22]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + variable.getB4JType() + "(" + variable.ProcessType + ") is not supported in BANano!");
                    BA.Log("--> " + OriginalLine);
                    BA.Log("--> Current index: " + index);
                    BA.Log("--> Var : " + variable.ToString());
                    BA.Log("--> Method : " + method.ToString());
                }
                //stop processing this line!
                index = Words.size();
                res += "%" + variable.getB4JName() + "%";
                return res;
        }
        return res;
    }
}
