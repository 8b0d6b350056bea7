package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the per-line state used while translating one source line into JavaScript: the module, the
 * line number, the current token index and debug and build flags.
 */
@BA.Hide
public class BANanoLine
{
    protected int LineNumber;
    protected int index = 0;
    protected BANanoModule module = null;
    protected String methodName="";


    /**
     * Set to true when the emitted text opens or closes a function block ending in "{" or "};",
     * rather than forming a plain expression.
     */
    protected boolean LastProcessedControlWord = false;
    protected boolean ShowDebug = false;
    /**
     * When this is 2, the old-browser warning for AddEventlistenerOpenAsync is never logged.
     */
    protected int ForBuild = 0;
    protected String DebugMapLine = "";

    // Translates the tokens following a BANanoXMLHttpRequest variable into JavaScript
    protected String ProcessBANanoXMLHttpRequest(BANanoMethod method, BANanoVariable Variable, boolean bQuoteString, String prevToken) {
        StringBuilder sb = new StringBuilder();
        // The token is only peeked here. Each matched case calls NextToken to consume its keyword
        // before reading parameters, while terminator tokens are left unconsumed for the caller.
        String token = PeekToken(index);
        List<String> params = new ArrayList<>();
        // Only ".", "getfield" and "runmethod" let the loop continue, so chains such as a field
        // read followed by a method call build one expression. Every other case returns.
        while (true) {
            if (ShowDebug)
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoXMLHttpRequest() -> Process (index="+index+"): " + token);
            switch (token) {
                case ".":
                    token = NextToken();
                    // The variable prefix is written once, at the first dot, so later dots in the
                    // same chain do not repeat it.
                    if ((sb.toString().equals(""))&& Variable != null)
                        sb.append(prevToken + Variable.getJSName());
                    // check for other tokens
                    String nextToken = PeekToken(index);
                    // No dot is written before getfield, setfield or runmethod because they emit
                    // bracket access, so GetField("a") gives req["a"] rather than req.["a"].
                    // Result and as end the expression, so a dot there would be left dangling.
                    if (!nextToken.equals("getfield") && !nextToken.equals("setfield")
                            && !nextToken.equals("runmethod") && !nextToken.equals("result") && !nextToken.equals("as"))
                        sb.append(".");
                    break;
                case "result":
                    token = NextToken();
                    return sb.toString();
                // Operators, separators and keywords end the member access. They are returned
                // unconsumed so the surrounding expression can still process them.
                case "":
                case ")":
                case "(":
                case "+":
                case "-":
                case "*":
                case "/":
                case ">":
                case "<":
                case ">=":
                case "<=":
                case "<>":
                case "=":
                case "!=":
                case ":":
                case ",":
                case "and":
                case "or":
                case "as":
                case "then":
                case "true":
                case "false":
                case "[":
                case "]":
                case "is":
                case "else":
                    return sb.toString();
                case "initialize":
                    token = NextToken();
                    // This discards anything already collected in sb and returns a complete
                    // assignment built from prevToken and the variable's JS name.
                    return prevToken + Variable.getJSName() + "=new XMLHttpRequest()";
                case "setwithcredentials":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("withCredentials=" + params.get(0) + "");
                    return sb.toString();
                case "setfield":
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    sb.append("[" + params.get(0) + "]=" + params.get(1) + "");
                    return sb.toString();
                case "addeventlistener":
                    token = NextToken();
                    params = GetParams(3, bQuoteString);
                    //addEventListener(event,eventListenryFunction,true/false
                    sb.append("addEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
                    return sb.toString();
                case "removeeventlistener":
                    token = NextToken();
                    params = GetParams(3, bQuoteString);
                    sb.append("removeEventListener(" + params.get(0) + ", " + params.get(1) + ", " + params.get(2) + ")");
                    return sb.toString();
                case "getwithcredentials":
                    token = NextToken();
                    sb.append("withCredentials");
                    return sb.toString();
                case "setresponsetype":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("responseType=" + params.get(0) +"");
                    return sb.toString();
                case "getresponsetype":
                    token = NextToken();
                    sb.append("responseType");
                    return sb.toString();
                case "overridemimetype":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("overrideMimeType(" + params.get(0) +")");
                    return sb.toString();
                case "settimeout":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("timeout=" + params.get(0) +"");
                    return sb.toString();
                case "gettimeout":
                    token = NextToken();
                    sb.append("timeout");
                    return sb.toString();
                case "getallresponseheaders":
                    token = NextToken();
                    sb.append("getAllResponseHeaders()");
                    return sb.toString();
                case "getresponseheader":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("getResponseHeader(" + params.get(0) + ")");
                    return sb.toString();
                case "setrequestheader":
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    sb.append("setRequestHeader(" + params.get(0) + "," + params.get(1) + ")");
                    return sb.toString();
                case "unsent":
                    token = NextToken();
                    sb.append("UNSENT");
                    return sb.toString();
                case "opened":
                    token = NextToken();
                    sb.append("OPENED");
                    return sb.toString();
                case "headers_received":
                    token = NextToken();
                    sb.append("HEADERS_RECEIVED");
                    return sb.toString();
                case "loading":
                    token = NextToken();
                    sb.append("LOADING");
                    return sb.toString();
                case "done":
                    token = NextToken();
                    sb.append("DONE");
                    return sb.toString();
                case "readystate":
                    token = NextToken();
                    sb.append("readyState");
                    return sb.toString();
                case "status":
                    token = NextToken();
                    sb.append("status");
                    return sb.toString();
                case "statustext":
                    token = NextToken();
                    sb.append("statusText");
                    return sb.toString();
                case "response":
                    token = NextToken();
                    sb.append("response");
                    return sb.toString();
                case "responsetext":
                    token = NextToken();
                    sb.append("responseText");
                    return sb.toString();
                case "responsexml":
                    token = NextToken();
                    sb.append("responseXML");
                    return sb.toString();
                case "upload":
                    token = NextToken();
                    sb.append("upload"); // object
                    return sb.toString();
                case "open":
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    sb.append("open(" + params.get(0) + "," + params.get(1) + ")");
                    return sb.toString();
                case "open2":
                    token = NextToken();
                    params = GetParams(5, bQuoteString);
                    sb.append("open(" + params.get(0) + "," + params.get(1) + "," + params.get(2) + "," + params.get(3) + "," + params.get(4) + ")");
                    return sb.toString();
                case "send2":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    //send("string")
                    sb.append("send(" + params.get(0) + ")");
                    return sb.toString();
                case "send":
                    token = NextToken();
                    sb.append("send()");
                    return sb.toString();
                case "abort":
                    token = NextToken();
                    sb.append("abort()");
                    return sb.toString();
                case "getfield":
                    token = NextToken();
                    params = GetParams(1, bQuoteString);
                    sb.append("[" + params.get(0) + "]");
                    break;
                case "runmethod":
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    // An empty-string literal or null as the second parameter means no arguments,
                    // giving ["name"](). Otherwise the second parameter, after
                    // RemoveOuterSquareBrackets, becomes the call's argument list.
                    if ((params.get(1).equals("\"\"")) || (params.get(1).equalsIgnoreCase("null")))
                        sb.append("[" + params.get(0) + "]()");
                    else
                        sb.append("[" + params.get(0) + "]" + "(" + RemoveOuterSquareBrackets(params.get(1)) + ")");
                    break;
                case "addeventlisteneropen":
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    sb.append(RemoveOuterQuotes(params.get(0)) + "=function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
                    // The output ends with an open "{" that must later be matched by
                    // closeeventlistener.
                    LastProcessedControlWord = true;
                    return sb.toString();

                case "addeventlisteneropenasync":
                    // The warning is logged only when warnings are enabled, the build kind is not
                    // 2 and old-browser warnings are not ignored. The translation below runs in
                    // every case.
                    if ((BANano.mShowWarningsUnsupportedForOldBrowsers) && ((ForBuild != 2)) && (!BANano.IgnoreWarningsOldBrowsers)) {
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", ""); // debugging if debug map information is available
                        // Without a debug map entry for this line, or without a debug prefix, the
                        // warning falls back to a plain error log that cites the module, method
                        // and line number.
                        if ((DebugMapLine.equals("")) || (BANano.DebugPrefix.equals(""))) {
                            BA.LogError("[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method AddEventlistenerOpenAsync will not work in old browsers!");
                        } else {
                            // -29696 is the color 0xFFFF8C00 (dark orange)
                            Common.LogImpl( BANano.DebugPrefix + DebugMapLine, "The method AddEventlistenerOpenAsync will not work in old browsers!", -29696);
                        }
                    }
                    token = NextToken();
                    params = GetParams(2, bQuoteString);
                    sb.append(RemoveOuterQuotes(params.get(0)) + "=async function(" + RemoveOuterSquareBrackets(params.get(1)) + ") {");
                    LastProcessedControlWord = true;
                    return sb.toString();
                case "closeeventlistener":
                    token = NextToken();
                    LastProcessedControlWord = true;
                    // Only the closing "};" is returned here, and any text collected in sb is
                    // dropped.
                    return "};";
                default:
                    return sb.toString();
            }
            // This is reached only after a case that breaks, and it looks at the next token
            // without consuming it.
            token = PeekToken(index);
        }
    }

}
