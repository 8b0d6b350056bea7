package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine {	
    //Internal Line String
    protected String OriginalLine = "";

    //Line Number of the current line
    protected int LineNumber;

    //Arraylist of the words from the current line
    protected List<String> Words = new ArrayList<>();

    //The current index of the line
    protected int index = 0;

    //The current Module we are working on
    protected BANanoModule module = null;

    //the method we are currently in
    protected String methodName = "";

    //Debug items
    protected boolean ShowDebug = false; //true for debugging
    protected String DebugMapLine = "";
    

    /**
     * Walks the tokens after a Future reference and returns the translated JS path; var may be
     * null, but method must be non-null for the error log.
     */
    protected String ProcessFuture(BANanoMethod method, BANanoVariable var, boolean isCondition, String extra) {
        String type;

        //We keep looping until we hit a stop keyword
        StringBuilder output = new StringBuilder();

        //Peek of the next item
        String next = PeekToken(index);

        //Looper
        while (true) {
            if (ShowDebug) {
                BA.Log("[" + module.ModuleName + ":" + LineNumber + "] ProcessFuture() -> Process (index=" + index + "): " + next);
            }

            // Only "." and "value" consume tokens. Stop tokens are only peeked, so the caller
            // still sees them at index.
            switch (next) {
                case "value":
                    NextToken(); //-> value
                    //Future code completed get out
                    return output.toString();

                case ".": { //if its a dot ..lets add it to the tempstring and loop
                    NextToken(); //->dot

                    // A leading dot means a property of var itself, so extra plus var's JS name
                    // start the output. Later dots never add the prefix again.
                    if (output.toString().equals("") && var != null) { //its a property of self
                        output.append(extra + var.getJSName());
                    }
                    type = PeekToken(index);
                    // A dot before "as" or "value" is dropped, so "x.value" gives "x" and not
                    // "x.".
                    if (!type.equals("as") && !type.equals("value")) { //is the next keyword value or as
                        output.append(".");
                    }

                    next = PeekToken(index); //-> next word from dot
                }   break;
                
                // An empty token is treated like any other stop token, ending the path.
                case "":
                case "(":
                case ")":
                case "[":
                case "]":
                case ",":
                case ":":
                case "*":
                case "/":
                case "+":
                case "-":
                case "=":
                case "!=":
                case "<>":
                case "<=":
                case ">=":
                case "<":
                case ">": { //its a keyword so we stop processing
                	//we came to the end of this line stop reading
                	return output.toString();
                }
                
                case "true":
                case "false":
                case "and":
                case "or":
                case "then":
                case "else":
                case "as":
                case "is":
                {
                	return output.toString();
                }
              
                default: {
                	//since the tag is not valid we need to error
                	//lets see if there is a debug map entry for this line
                	String msg;
                	// The debug map is keyed by the line number as a string.
                	DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                	// Falls back to the detailed log when this line has no debug map entry or no
                	// debug prefix is set.
                	if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                		msg = "[ERROR 59]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] " + next + " is not supported in Future!";
                		BA.LogError(msg);
                		BA.Log("--> " + OriginalLine);
                		BA.Log("--> " + "Current next: " + next + " --> Current index: " + index);
                		BA.Log("--> Current Translation: " + output.toString());
                		BA.Log("--> " + "Var : " + (var == null ? "null" : var.ToString()));
                		BA.Log("--> " + "Method : " + method.ToString());
                	} else {
                		msg = BANano.DebugPrefix + DebugMapLine;
                		Common.LogImpl(msg, next + " is not supported in Future!", -65536); //red
                	}
                    
                	//go to end
                    index = Words.size();
                    
                    return "";
                }
            }
        }
    }
}
