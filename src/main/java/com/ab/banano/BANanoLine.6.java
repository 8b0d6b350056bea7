package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@anywheresoftware.b4a.BA.Hide
public class BANanoLine {
	
    
    protected String DebugMapLine = "";

    protected int ForBuild = 0;
    protected boolean ShowDebug = false;
    protected BANanoModule module = null;
    protected String methodName = "";
    protected int index = 0;
    protected int LineNumber;

    /*
     * Turns the WebSocket tokens of a line into JavaScript. Any token that is not a
     * WebSocket member ends the expression and returns what has been built so far.
     */
    protected String ProcessBANanoWebSocket(BANanoMethod method, BANanoVariable var, boolean isCondition, String parentName) {
        StringBuilder jsLine = new StringBuilder();
        String jsPart = "";
        List<String> jsParts = new ArrayList<String>();
        String _prop = PeekToken(index);
        BANano.NeedsWebSocket = true;
        module.ModuleNEEDS.put("WS", true);

        do {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoWebSocket() -> Process (index=" + index + "): " + _prop);
            switch (_prop) {
            case "initialize": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsPart = "=MakeSocket(" + myParams.get(0) + ", true);";
                jsLine.append(jsPart);

                jsPart = "if (typeof " + BANano.Self + ".websocket_disconnected===\"function\") {" + parentName + var.getJSName() + ".onclose = function(e) {" + BANano.Self + ".websocket_disconnected(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onerror===\"function\") {" + parentName + var.getJSName() + ".onerror = function(e) {" + BANano.Self + ".websocket_onerror(e);}};";
                jsLine.append(jsPart);
                jsPart = (parentName) + var.getJSName() + ".onmessage = function(e) {" +
                        "if(IsJson(e.data)){" +
                        "var ed=JSON.parse(e.data);ed.hasOwnProperty(\"etype\")?" +
                        "\"runmethod\"===ed.etype" +
                        "||\"runmethodWithResult\"===ed.etype" +
                        "||\"setAutomaticEvents\"===ed.etype" +
                        "||(\"runFunction\"===ed.etype" +
                        "?b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value)" +
                        ":\"runFunctionWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value))" +
                        ":\"eval\"===ed.etype" +
                        "?b4j_eval(ed.value,ed.prop)" +
                        ":\"evalWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_eval(ed.value,ed.prop))" +
                        ":\"alert\"===ed.etype" +
                        "?window.alert(ed.prop):" +
                        BANano.Self + ".websocket_onmessage(e)):" +
                        BANano.Self+".websocket_onmessage(e)}else " +
                        BANano.Self + ".websocket_onmessage(e)};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onopen===\"function\") {" + (parentName) + var.getJSName() + ".onopen = function(e) {" + BANano.Self + ".websocket_onopen(e);}}";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + ".websocket_onconnecting===\"function\") {" + (parentName) + var.getJSName() + ".onconnecting = function(e) {" + BANano.Self + ".websocket_onconnecting(e);}}";
                jsLine.append(jsPart);
                module.HasReady = true;
                return jsLine.toString();
            }
            case "open": {
                NextToken();
                return "1";
            }
            case "connecting": {
                NextToken();
                return "0";
            }
            case "closing": {
                NextToken();
                return "2";
            }
            case "closed": {
                NextToken();
                return "3";
            }
            case "readystate": {
                NextToken();
                jsLine.append("readyState");
                return jsLine.toString();
            }
            case "send": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsLine.append("send(" + myParams.get(0) + ")");
                return jsLine.toString();
            }
            case "close": {
                NextToken();
                jsLine.append("close()");
                return jsLine.toString();
            }
            case "closereason": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                jsLine.append("close(" + myParams.get(0) + ", " + myParams.get(1) + ")");
                return jsLine.toString();
            }
            case "url": {
                NextToken();
                jsLine.append("url");
                return jsLine.toString();
            }
            case "protocol": {
                NextToken();
                jsLine.append("protocol");
                return jsLine.toString();
            }
            case "isreconnected": {
                NextToken();
                jsLine.append("IsReconnect");
                return jsLine.toString();
            }
            case "issupported": {
                NextToken();
                return "!(typeof WebSocket === 'undefined')";
            }
            case "reconnectattempts": {
                NextToken();
                jsLine.append("reconnectAttempts");
                return jsLine.toString();
            }
            case "b4jsend": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "if (" + myParams.get(0) + ".toLowerCase().endsWith('_ban')) {b4j_raiseEvent(" + parentName + var.getJSName() + ", " + myParams.get(0) + ", " + myParams.get(1) + ")} else {}";
            }
            case "runmethod": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                if (myParams.get(1).equals("\"\"") || myParams.get(1).equalsIgnoreCase("null")) {
                    jsLine.append("[" + myParams.get(0) + "]()");
                } else {
                    jsLine.append("[" + myParams.get(0) + "](" + RemoveOuterSquareBrackets(myParams.get(1)) + ")");
                }
                break;
            }
            case "runfunction": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "WSRunFunction(" + myParams.get(0) + ", " + myParams.get(1) + ")";
            }
            case "runfunctionwithresult": {
                if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    if (!DebugMapLine.equals("") && !BANano.DebugPrefix.equals("")) {
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method RunFunctionWithResult will not work in old browsers!", -29696);
                    } else BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method RunFunctionWithResult will not work in old browsers!");
                }
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                return "WSRunFunctionWithResult(" + myParams.get(0) + ", " + myParams.get(1) + ")";
            }
            case "getfield": {
                NextToken();
                List<String> myParams = GetParams(1, isCondition);
                jsLine.append("[" + myParams.get(0) + "]");
                break;
            }
            case "setfield": {
                NextToken();
                List<String> myParams = GetParams(2, isCondition);
                jsLine.append("[" + myParams.get(0) + "]" + "=" + myParams.get(1));
                return jsLine.toString();
            }
            case "initializeextended": {
                NextToken();
                List<String> myParams = GetParams(4, isCondition);
                if (myParams.get(2).equals("\"\"") || myParams.get(2).equalsIgnoreCase("null")) {
                    jsPart = "=MakeSocket(" + myParams.get(1) + ", " + myParams.get(3) + ");";
                } else {
                    jsPart = "=MakeSocket(" + myParams.get(1) + ", " + myParams.get(3) + ", " + myParams.get(2) + ");";
                }
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onclose===\"function\") {" + (parentName) + var.getJSName() + ".onclose = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onclose(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onerror===\"function\") {" + (parentName) + var.getJSName() + ".onerror = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onerror(e);}};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage===\"function\") {" + (parentName) + var.getJSName() + ".onmessage = function(e) {" + 
                        "if(IsJson(e.data)){var ed=JSON.parse(e.data);ed.hasOwnProperty(\"etype\")?" +
                        "\"runmethod\"===ed.etype" +
                        "||\"runmethodWithResult\"===ed.etype" +
                        "||\"setAutomaticEvents\"===ed.etype" +
                        "||(\"runFunction\"===ed.etype" +
                        "?b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value)" +
                        ":\"runFunctionWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_runFunction(" + BANano.Self + ",ed.prop,ed.value))" +
                        ":\"eval\"===ed.etype" +
                        "?b4j_eval(ed.value,ed.prop)" +
                        ":\"evalWithResult\"===ed.etype" +
                        "?b4j_sendData(this,b4j_eval(ed.value,ed.prop))" +
                        ":\"alert\"===ed.etype" +
                        "?window.alert(ed.prop):" +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)):" +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)}else " +
                        BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onmessage(e)}" +
                        "};";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onopen===\"function\") {" + (parentName) + var.getJSName() + ".onopen = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onopen(e);}}";
                jsLine.append(jsPart);
                jsPart = "if (typeof " + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onconnecting===\"function\") {" + (parentName) + var.getJSName() + ".onconnecting = function(e) {" + BANano.Self + "." + RemoveOuterQuotes(myParams.get(0)).toLowerCase() + "_onconnecting(e);}}";
                jsLine.append(jsPart);
                if (BANano.IsForBANanoServer) module.HasReady = true;
                return jsLine.toString();
            }
            case "result": {
                NextToken();
                return jsLine.toString();
            }
            case ".": {
                NextToken();
                if (jsLine.toString().equals("") && var != null) {
                    jsLine.append(parentName + var.getJSName());
                }
                String nextProp = PeekToken(index);
                // these members add their own accessor, so no dot is written before them
                if (!nextProp.equals("getfield") && !nextProp.equals("setfield")
                        && !nextProp.equals("runmethod") && !nextProp.equals("result") && !nextProp.equals("initialize")
                        && !nextProp.equals("initializeextended") && !nextProp.equals("as")) {
                    jsLine.append(".");
                }
                break;
            }
            default:
                return jsLine.toString();
            }
            _prop = PeekToken(index);
        } while (true);
    }

}
