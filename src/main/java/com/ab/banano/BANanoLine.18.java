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
     * process console tokens
     * @param BANanoMethod Method
     * @param BANanoVariable Var
     * @param boolean condition
     * @param String prevVar - intance variable like myvar.
     */
    protected String ProcessBANanoConsole(BANanoMethod Method, BANanoVariable Var, boolean condition, String prevVar) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	List<String> myTokens = new ArrayList<String>();
    	while (true) {	
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoConsole() -> Process (index=" + index + "): " + Tok);
    		}
    		// Cases match exactly, so member names match only in lowercase.
    		switch (Tok) {
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			// "result" is consumed but adds no text.
    			case "result":
    				Tok = NextToken();
    				return JSLine.toString();
    			// These keywords fall through to the operator group and end the chain without
    			// being consumed.
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    			//simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				// The receiver is written only before the first member, e.g. prevVar "myvar."
    				// and JS name "c" give "myvar.c.". If Var is null, the chain starts bare.
    				if (JSLine.toString().equals("") && Var != null) {
    					JSLine.append(prevVar + Var.getJSName());
    				}
    				String nextToken = PeekToken(index);
    				// No dot goes before the bracket forms, because getfield, setfield and
    				// runmethod write their own "[...]". Nor does one go before "result" or "as",
    				// which end the chain.
    				switch (nextToken) {
    					case "getfield":
    					case "setfield":
    					case "runmethod":
    					case "result":
    					case "as":
    						break;
    					default:
    						JSLine.append(".");
    				}
    				break;
    			case "runmethod": {
    				Tok = NextToken();
    				// Index 1 is read below, so GetParams must return at least two entries here.
    				myTokens = this.GetParams(2, condition);
    				// An argument of "" or null (any case) gives an empty call, e.g. name "x"
    				// gives [x]().
    				if ((myTokens.get(1).equals("\"\"")) || (myTokens.get(1).equalsIgnoreCase("null"))) {
    					JSLine.append("[" + myTokens.get(0) + "]()");
    				} else {
    					JSLine.append("[" + myTokens.get(0) + "](" + RemoveOuterSquareBrackets(myTokens.get(1)) + ")");
    				}
    				// runmethod and getfield break rather than return, so further members can
    				// follow. setfield returns, because an assignment ends the expression.
    				break;
    			}
    			case "getfield":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("[" + myTokens.get(0) + "]");
    				break;
    			case "setfield":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("[" + myTokens.get(0) + "]=" + myTokens.get(1));
    				return JSLine.toString();
    			//CONSOLE METHOD
    			case "clear":
    				Tok = NextToken();
    				JSLine.append("clear()");
    				return JSLine.toString();
    			case "trace":
    				Tok = NextToken();
    				JSLine.append("trace()");
    				return JSLine.toString();
    			case "count":
    				Tok = NextToken();
    				JSLine.append("count()");
    				return JSLine.toString();
    			case "assert":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("assert(" + myTokens.get(0) + ", " + myTokens.get(1) + ")");
    				return JSLine.toString();
    			case "error":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("error(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "log":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("log(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "info":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("info(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "warn":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("warn(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "group":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("group(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "groupcollapsed":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("groupCollapsed(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "groupend":
    				Tok = NextToken();
    				JSLine.append("groupEnd()");
    				return JSLine.toString();
    			case "table":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("table(" + myTokens.get(0) + ", " + myTokens.get(1) + ")");
    				return JSLine.toString();
    			case "time":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("time(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			case "timeend":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("timeEnd(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		// Tok is reloaded after every branch that breaks, so any value NextToken left in Tok
    		// there is overwritten.
    		Tok = PeekToken(index);
    	}
    }
    
    /**
     * process geolocation tokens
     * @param BANanoMethod Method
     * @param BANanoVariable Var
     * @param boolean condition
     * @param String prevVar - intance variable like myvar.
     */
    protected String ProcessBANanoGeoLocation(BANanoMethod Method, BANanoVariable Var, boolean condition, String prevVar) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	List<String> myTokens = new ArrayList<String>();
    	while (true) {
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoGeoLocation() -> Process (index=" + index + "): " + Tok);
    		}
    		switch (Tok) {	
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			case "result":
    				Tok = NextToken();
    				return JSLine.toString();
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    			//simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				if (JSLine.toString().equals("") && Var != null) {
    					JSLine.append(prevVar + Var.getJSName());
    				}
    				String nextToken = PeekToken(index);
    				switch (nextToken) {
    					case "getfield":
    					case "setfield":
    					case "runmethod":
    					case "result":
    					case "as":
    						break;
    					default:
    						JSLine.append(".");
    				}
    				break;
    			case "runmethod": {
    				Tok = NextToken();
    				// Index 1 is read below, so GetParams must return at least two entries here.
    				myTokens = this.GetParams(2, condition);
    				if ((myTokens.get(1).equals("\"\"")) || (myTokens.get(1).equalsIgnoreCase("null"))) {
    					JSLine.append("[" + myTokens.get(0) + "]()");
    				} else {
    					JSLine.append("[" + myTokens.get(0) + "](" + RemoveOuterSquareBrackets(myTokens.get(1)) + ")");
    				}
    				break;
    			}
    			case "getfield":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("[" + myTokens.get(0) + "]");
    				break;
    			case "setfield":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("[" + myTokens.get(0) + "]=" + myTokens.get(1));
    				return JSLine.toString();
    			case "getcurrentposition":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("getCurrentPosition(" + myTokens.get(0) + ", " + myTokens.get(1) + ")");
    				return JSLine.toString();
    			case "watchposition":
    				Tok = NextToken();
    				myTokens = this.GetParams(2, condition);
    				JSLine.append("watchPosition(" + myTokens.get(0) + ", " + myTokens.get(1) + ")");
    				return JSLine.toString();
    			case "clearwatch":
    				Tok = NextToken();
    				myTokens = this.GetParams(1, condition);
    				JSLine.append("clearWatch(" + myTokens.get(0) + ")");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		Tok = PeekToken(index);
    	}
    }
    
    /**
     * process geoposition position tokens
     * @param BANanoMethod Method
     * @param BANanoVariable Var
     * @param boolean condition
     * @param String prevVar - intance variable like myvar.
     */
    protected String ProcessBANanoGeoPosition(BANanoMethod Method, BANanoVariable Var, boolean condition, String prevVar) {
    	StringBuilder JSLine = new StringBuilder();
    	String Tok = PeekToken(index);
    	while (true) {	
    		if (ShowDebug) {
    			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessBANAnoGeoPosition() -> Process (index=" + index + "): " + Tok);
    		}
    		switch (Tok) {	
    			case "":
    			case "]":
    			case "[":
    			case ")":
    			case "(":
    			case ",":
    				return JSLine.toString();
    			case "true":
    			case "false":
    			case "then":
    			case "else":
    			case "or":
    			case "is":
    			case "as":
    			case "and":
    				// simple cases
    			case "/":
    			case "*":
    			case "-":
    			case "+":
    			case "=":
    			case ">":
    			case "<":
    			case "<=":
    			case ">=":
    			case "!=":
    			case "<>":
    			case ":":
    				return JSLine.toString();
    			case ".":
    				Tok = NextToken();
    				if (JSLine.toString().equals("") && Var != null) {
    					JSLine.append(prevVar + Var.getJSName());
    				}
    				JSLine.append(".");
    				break;
    			case "latitude":
    				Tok = NextToken();
    				// Position fields are read through "coords.", e.g. prevVar "" and JS name "p"
    				// give "p.coords.latitude". Each field ends the chain.
    				JSLine.append("coords.latitude");
    				return JSLine.toString();
    			case "longitude":
    				Tok = NextToken();
    				JSLine.append("coords.longitude");
    				return JSLine.toString();
    			case "altitude":
    				Tok = NextToken();
    				JSLine.append("coords.altitude");
    				return JSLine.toString();
    			case "accuracy":
    				Tok = NextToken();
    				JSLine.append("coords.accuracy");
    				return JSLine.toString();
    			case "altitudeaccuracy":
    				Tok = NextToken();
    				JSLine.append("coords.altitudeAccuracy");
    				return JSLine.toString();
    			case "heading":
    				Tok = NextToken();
    				JSLine.append("coords.heading");
    				return JSLine.toString();
    			case "speed":
    				Tok = NextToken();
    				JSLine.append("coords.speed");
    				return JSLine.toString();
    			case "timestamp":
    				Tok = NextToken();
    				JSLine.append("coords.timestamp");
    				return JSLine.toString();
    			default:
    				return JSLine.toString();
    		}
    		Tok = PeekToken(index);
    	}
    }

}
