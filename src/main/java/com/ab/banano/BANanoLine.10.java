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
    protected boolean ShowDebug;
    
    
	protected String DebugMapLine = "";
    
    
    /**
     * This translates one member access on an MQTT client variable into Paho JavaScript. Each
     * known member consumes its tokens and returns at once. An unknown member is logged and yields
     * "".
     */
    protected String ProcessMQTTClient(BANanoMethod method, BANanoVariable var, boolean isCondition, String tagName) {
		String br = "\n";
		// In release builds the generated statements are joined without line breaks.
		if (!BA.debugMode)
			br = ""; 
        StringBuilder NextLine = new StringBuilder();
        String VariableName = var.getJSName();
        String next = PeekToken(index);
        List<String> params = new ArrayList<>();
        loop:
        while (true) {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMQTTClient() -> Process (index=" + String.valueOf(index) + "): " + next);
            switch (next) {
                case ".":
                    NextToken();
                    next = PeekToken(index);
                    continue;
                case "": break;
                case "(": case "[": break;
                case ")": case "]": break;
                case ",": case ":": case "as": break;
                case "and": case "or": case "then": case "else": break;
                case "=": case "<>": case "!=": case "is": break;
                case "<": case ">": case "<=": case ">=": break;
                case "true": case "false": break;
                case "+": case "-": case "*": case "/": break;
                // Once translated, the client always counts as initialized.
                case "isinitialized":
                    NextToken();
                    NextLine.append("true");
                    return NextLine.toString();
                case "close":
                    NextToken();
                    NextLine.append(tagName).append(VariableName).append(".disconnect()");
                    return NextLine.toString();
                case "clientid":
                    NextToken();
                    NextLine.append(tagName).append(VariableName).append(".clientId");
                    return NextLine.toString();
                case "initialize": {
                	NextToken();
                    params = GetParams(6, isCondition);
                    // Initialize must be translated before connect2 or any callback for the same
                    // tagName plus VariableName, because the event name stored here, with its
                    // quotes stripped, is read back from mqttVars to build the handler names.
                    module.mqttVars.put(tagName + VariableName, params.get(0).replace("\"", ""));
                    // The SSL flag is kept apart because it is not passed to the client
                    // constructor; connect2 reads it back and falls back to "false" when
                    // initialize was never seen.
                    module.mqttVarsSSL.put(tagName + VariableName, params.get(4));
                    // Only arguments 1, 2, 3 and 5 go to the Paho client; argument 0 is the event
                    // name and argument 4 is the SSL flag.
                    NextLine.append(tagName).append(VariableName).append(" =new Paho.MQTT.Client(").append(params.get(1)).append(",").append(params.get(2)) .append(",").append(params.get(3)) .append(",").append(params.get(5)).append(");") .append(br); 
                    // Handlers are named from the lowercased event name, so an event name of
                    // "Broker" calls broker_disconnected on BANano.Self.
                    NextLine.append(tagName).append(VariableName).append(".onConnectionLost=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()) .append("_disconnected();};") .append(br);
                    NextLine.append(tagName).append(VariableName).append(".onMessageArrived=function(message) {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()).append("_messagearrived(message.destinationName, message.payloadBytes);};").append(br);
                    // This options object has no tagName prefix, and connect refers to it by the
                    // same unprefixed name, so the two must stay in step.
                    NextLine.append("var ").append(VariableName).append("_conn={onSuccess:function() {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()).append("_connected(true);}, onFailure: function() {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()).append("_connected(false);useSSL=") .append(params.get(4)).append("}}");
                    return NextLine.toString();
                }  
                case "connect":
                    NextToken();
                    NextLine.append(tagName).append(VariableName).append(".connect(").append(VariableName).append("_conn)");               
                    return NextLine.toString();
                case "connect2":
                    NextToken();
                    params = GetParams(1, isCondition);
                    // Connect2 replaces the options with the caller's object under the
                    // tagName-prefixed name and then adds the SSL flag and the connect handlers to
                    // it.
                    NextLine.append(tagName).append(VariableName).append("_conn=").append(params.get(0)).append(";").append(br);
                    NextLine.append(tagName).append(VariableName).append("_conn.useSSL=") .append(module.mqttVarsSSL.getOrDefault(tagName + VariableName, "false")).append(";").append(br);
                    NextLine.append(tagName).append(VariableName).append("_conn.onSuccess=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()).append("_connected(true);};").append(br);
                    NextLine.append(tagName).append(VariableName).append("_conn.onFailure=function() {").append(BANano.Self).append(".").append(module.mqttVars.get(tagName + VariableName).toLowerCase()).append("_connected(false);};").append(br);
                    NextLine.append(tagName).append(VariableName).append(".connect(").append(tagName).append(VariableName).append("_conn)");               
                    return NextLine.toString();
                case "subscribe":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // The module-wide counter keeps each subscribe's options variable distinct, so
                    // the third subscribe on client c declares _c_opts3.
                    module.mqttTeller++;
                    NextLine.append("var _").append(VariableName).append("_opts").append(module.mqttTeller).append("={qos: ").append(params.get(1)).append("};").append(br);
                    NextLine.append(tagName).append(VariableName).append(".subscribe(").append(params.get(0)).append(",_").append(VariableName).append("_opts").append(module.mqttTeller).append(")");               
                    return NextLine.toString();
                case "publish":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // A trailing ".getBytes()" is removed so the payload expression goes to send
                    // unchanged.
                    NextLine.append(tagName).append(VariableName).append(".send(").append(params.get(0)).append(", ").append(params.get(1).replace(".getBytes()", "")).append(")");
                    return NextLine.toString();
                case "publish2":
                    NextToken();
                    params = GetParams(4, isCondition);
                    NextLine.append(tagName).append(VariableName).append(".send(").append(params.get(0)).append(", ").append(params.get(1).replace(".getBytes()", "")).append(", ").append(params.get(2)).append(", ").append(params.get(3)).append(")");
                    return NextLine.toString();
                case "unsubscribe":
                    NextToken();
                    params = GetParams(1, isCondition);
                    NextLine.append(tagName).append(VariableName).append(".unsubscribe(").append(params.get(0)).append(")");               
                    return NextLine.toString();
                // The QoS constants become their literal levels 0, 1 and 2.
                case "qos_0_most_once":
                    NextToken();
                    NextLine.append("0");
                    return NextLine.toString();
                case "qos_1_least_once":
                    NextToken();
                    NextLine.append("1");
                    return NextLine.toString();
                case "qos_2_exactly_once":
                    NextToken();
                    NextLine.append("2");
                    return NextLine.toString();
                default:
                    // unknown member: reported below
                    break loop;
                }
            // an operator or keyword follows: the variable stands on its own
            return tagName + VariableName;
        }
            
        // The debug map is keyed by the line number as a string. The short, location-linked
        // message is used only when both the map entry and the prefix are non-empty; otherwise the
        // long diagnostic follows.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (!(DebugMapLine.equals("") || BANano.DebugPrefix.equals("")))
            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
        else {
            BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
            BA.Log("--> " + OriginalLine);
            BA.Log("--> Current next: " + next + " --> Current index: " + String.valueOf(index));
            BA.Log("--> Current Translation: " + NextLine.toString());
            BA.Log("--> Var : " + var.ToString());
            BA.Log("--> Method : " + method.ToString());
        }
        // Moving index to the end consumes the rest of the line, so the caller stops translating
        // it.
        index = Words.size(); return "";
    }

    /**
     * This translates member access on connect-options variables the same way, setting plain
     * fields of the JavaScript options object.
     */
    protected String ProcessMQTTConnectOptions(BANanoMethod method, BANanoVariable var, boolean isCondition, String tagName) {
		String br = "\n";
		if (!BA.debugMode)
			br = ""; 
        StringBuilder NextLine = new StringBuilder();
        String VariableName = var.getJSName();
        String next = PeekToken(index);
        List<String> params = new ArrayList<>();
        loop:
        while (true) {
            if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessMQTTConnectOptions() -> Process (index=" + String.valueOf(index) + "): " + next);
            switch (next) {
                case ".":
                    NextToken();
                    next = PeekToken(index);
                    continue;
                case "": break;
                case "(": case "[": break;
                case ")": case "]": break;
                case ",": case ":": case "as": break;
                case "and": case "or": case "then": case "else": break;
                case "=": case "<>": case "!=": case "is": break;
                case "<": case ">": case "<=": case ">=": break;
                case "true": case "false": break;
                case "+": case "-": case "*": case "/": break;
                case "isinitialized":
                    NextToken();
                    NextLine.append("true");
                    return NextLine.toString();
                case "username":
                    NextToken();
                    NextLine.append(tagName).append(VariableName).append(".userName");
                    return NextLine.toString();
                case "password":
                    NextToken();
                    NextLine.append(tagName).append(VariableName).append(".password");
                    return NextLine.toString();
                case "initialize": { // userName, password
                	NextToken();
                    params = GetParams(2, isCondition);
                    NextLine.append(tagName).append(VariableName).append(".userName=").append(params.get(0)).append(";").append(br);
                    NextLine.append(tagName).append(VariableName).append(".password=").append(params.get(1));
                    return NextLine.toString();
                }
                case "setlastwill": { // destinationName, message, qos, retained
                	NextToken();
                    params = GetParams(4, isCondition);
                    // The will message object must exist before its destination, qos and retained
                    // fields are set below.
                    NextLine.append(tagName).append(VariableName).append(".willMessage=new Paho.MQTT.Message(").append(params.get(1).replace(".getBytes()", "")).append(");").append(br);
                    NextLine.append(tagName).append(VariableName).append(".willMessage.destinationName=").append(params.get(0)).append(";").append(br);
                    NextLine.append(tagName).append(VariableName).append(".willMessage.qos=").append(params.get(2)).append(";").append(br);
                    NextLine.append(tagName).append(VariableName).append(".willMessage.retained=").append(params.get(3));
                    return NextLine.toString();
                }    
                case "cleansession":
                	NextToken();
                    params = GetParams(1, isCondition);
                    NextLine.append(tagName).append(VariableName).append(".cleanSession=").append(params.get(0));
                    return NextLine.toString();
                default:
                    // unknown member: reported below
                    break loop;
                }
            // an operator or keyword follows: the variable stands on its own
            return tagName + VariableName;
        }
            
        // The same fallback reporting as for the client is used here, and it ends the line in the
        // same way.
        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
        if (!(DebugMapLine.equals("") || BANano.DebugPrefix.equals("")))
            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", Common.Colors.Red);
        else {
            BA.LogError("[ERROR 09]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in BANano!");
            BA.Log("--> " + OriginalLine);
            BA.Log("--> Current next: " + next + " --> Current index: " + String.valueOf(index));
            BA.Log("--> Current Translation: " + NextLine.toString());
            BA.Log("--> Var : " + var.ToString());
            BA.Log("--> Method : " + method.ToString());
        }
        index = Words.size(); return "";
    }
}
