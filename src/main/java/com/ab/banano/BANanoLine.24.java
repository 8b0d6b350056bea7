package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {
    protected int LineNumber;
    protected int index = 0;
    protected BANanoModule module = null;
    protected boolean ShowDebug = false;
    /**
     * Builds the JavaScript text for a chain of history members, starting at the token at index.
     * Only ".", getfield and runmethod keep the loop going. Every other case returns, so the chain
     * ends at the first operator, separator, keyword or unknown token.
     */
    protected String ProcessBANanoHistory(BANanoMethod method, BANanoVariable variablex, boolean isCondition, String objectPart ) {
        StringBuilder historyLine = new StringBuilder();
        String token  = PeekToken(index);
        List<String> params = new ArrayList<String>();
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANanoHistory() -> Process (index=" + index +  "): " + token);
            }
            switch (token) {
                case "+":
                case "-":
                case "/":
                case "*":
                case "(":
                case ")":
                // The empty token also ends the chain and returns whatever has been built so far.
                case "":
                case ">":
                case "<":
                case "=":
                case "<>":
                case ">=":
                case "<=":
                case "!=":
                case "is":
                case "then":
                case "or":
                case "[":
                case "]":
                case "and":
                case "else":
                case ",":
                case ":":
                case "true":
                case "false":
                case "as":
                    return historyLine.toString();
                case "go":
                    NextToken();
                    historyLine.append("length");
                    return historyLine.toString();
                case "back":
                    NextToken();
                    historyLine.append("back()");
                    return historyLine.toString();
                case "forward":
                    NextToken();
                    historyLine.append("forward()");
                    return historyLine.toString();
                case "length":
                    NextToken();
                    historyLine.append("length");
                    return historyLine.toString();
                case "pushstate":
                    NextToken();
                    // GetParams must return at least two entries here, or get(1) throws.
                    params = GetParams(2, isCondition);
                    // The middle argument is always written as null. For example, params a and b
                    // give pushState(a,null,b).
                    historyLine.append( "pushState(" + params.get(0) +",null," + params.get(1) + ")");
                    return historyLine.toString();
                case "getState":
                    NextToken();
                    historyLine.append( "state");
                    return historyLine.toString();
                case "replacestate":
                    NextToken();
                    params = GetParams(2, isCondition);
                    historyLine.append( "replaceState(" + params.get(0) +",null," + params.get(1) + ")");
                    return historyLine.toString();
                case "result":
                    NextToken();
                    // The result token is consumed but adds nothing to the output.
                    return historyLine.toString();
                case "runmethod":
                    NextToken();
                    params = GetParams(2, isCondition);
                    // An empty string literal or null as the argument list gives a call with no
                    // arguments.
                    if (params.get(1).equals("\"\"") || params.get(1).equalsIgnoreCase("null") ) {
                        historyLine.append("[" + params.get(0) + "]()");
                    } else {
                        historyLine.append("[" + params.get(0) + "](" + RemoveOuterSquareBrackets(params.get(1)) + ")");
                    }
                    // The next token is read again so that further members can chain onto this
                    // call.
                    token  = PeekToken(index);
                    continue;
                case "getfield":
                    NextToken();
                    params = GetParams(1, isCondition);
                    historyLine.append("[" + params.get(0) + "]");
                    token  = PeekToken(index);
                    continue;
                case "setfield":
                    NextToken();
                    params = GetParams(2, isCondition);
                    historyLine.append("[" + params.get(0) + "]=" + params.get(1));
                    return historyLine.toString();
                case ".":
                    NextToken();
                    if (historyLine.toString().equals("") ) {
                        // only prefix the variable name when nothing has been emitted yet
                        if (variablex != null) {
                            historyLine.append( objectPart + variablex.getJSName());
                        }
                    }
                    String nextToken = PeekToken(index);
                    // No dot is written before these tokens. getfield, setfield and runmethod emit
                    // bracket access like [name], and result and as add nothing here.
                    if ( nextToken.equals("getfield") || nextToken.equals("setfield") || nextToken.equals("runmethod") || nextToken.equals("result") || nextToken.equals("as")) {
                        // do nothing
                    } else {
                        historyLine.append(".");
                    }
                    token  = PeekToken(index);
                    continue;
                default:
                    return historyLine.toString();
            }
        }
    }


}
