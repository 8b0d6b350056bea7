package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.List;

@BA.Hide
public class BANanoLine
{
    protected int LineNumber;
    protected List<String> Words = new ArrayList<>();
    /**
     * Read position in Words. Setting it to Words.size() ends processing of the line.
     */
    protected int index = 0;
    protected BANanoModule module = null;
    protected String methodName = "";
    /**
     * Set to true by then, else, finally and end.
     */
    protected boolean LastProcessedControlWord = false;
    protected boolean ShowDebug = false;
    protected int ForBuild = 0;
    /**
     * Holds the last looked-up debug-map entry, or "" when the line has no mapping.
     */
    protected String DebugMapLine = "";
    //
    // === Feed the parameters to the fetch method
    //
    protected String ProcessBANanoFetch(BANanoMethod code, BANanoVariable variable, boolean forConditionFlag, String delimiter)
    {
        StringBuilder fetchBuffer = new StringBuilder();
        String fetchWord = PeekToken(index); // get the first token
        List<String> terms = new ArrayList<>();
        //
        // === We need fetch
        //
        BANano.NeedsFetch = true;
        module.ModuleNEEDS.put("FETCH", true);
        //
        // === Process all the tokens that make up the command.
        //
        while (true)
        {
            if (ShowDebug) {BA.Log("["+module.ModuleName+":" + LineNumber + "]" + " ProcessBANanoFetch() -> Process (index="+index+"): " + fetchWord);}
            switch (fetchWord)
            {
                // setfield produces an assignment, so nothing can follow it and the expression
                // returns at once.
                case "setfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,forConditionFlag);
                    fetchBuffer.append("[" + terms.get(0) + "]=" + terms.get(1));
                    return fetchBuffer.toString();
                }
                // getfield, runmethod and the dot break out of the switch instead of returning, so
                // the loop peeks at the next token and keeps extending the expression.
                case "getfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    fetchBuffer.append("[" + terms.get(0) + "]");
                    break;
                }
                case "runmethod":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,forConditionFlag);
                    // A second parameter of "" or null makes a call with no arguments. For
                    // example, terms ["\"json\"", "null"] give ["json"](). Otherwise the outer
                    // square brackets are stripped from the argument list.
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        fetchBuffer.append("[" + terms.get(0) + "]()");
                    }
                    else
                    {
                        fetchBuffer.append("[" + terms.get(0) + "](" + RemoveOuterSquareBrackets(terms.get(1)) + ")");
                    }
                    break;
                }
                case "initialize":
                {
                    StringBuilder myFetchBuffer = new StringBuilder();
                    fetchWord = NextToken();
                    terms = GetParams(2,forConditionFlag);
                    myFetchBuffer.append("fetch(" + terms.get(0));
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        myFetchBuffer.append(")");
                    }
                    else
                    {
                        myFetchBuffer.append("," + terms.get(1) + ")");
                    }
                    //
                    // === we have fetch Options
                    //
                    if (PeekToken(index).equals("."))
                    {
                        fetchWord = NextToken();
                        //
                        // === Get the field, property or method name
                        //
                        String myNextWord = PeekToken(index);
                        //
                        // === if the next word is:
                        //
                        if (myNextWord.equals("getfield") ||
                                myNextWord.equals("setfield") ||
                                myNextWord.equals("runmethod") ||
                                myNextWord.equals("result") ||
                                myNextWord.equals("as"))
                        {}
                        else
                        {
                            myFetchBuffer.append(".");
                        }
                        myFetchBuffer.append(ProcessBANanoPromise(code, variable,forConditionFlag,delimiter));
                    }
                    // The result is an assignment, such as resp=fetch(url) or resp=fetch(url,opts)
                    // for a JS name of resp and an empty delimiter.
                    return delimiter+variable.getJSName() + "=" + myFetchBuffer.toString();
                }
                // Operators, separators and the keywords true, false, is and as end the fetch
                // expression. They are left unconsumed and the text built so far is returned.
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=":
                case "=":
                case "/":
                case "false":
                case "true":
                case "is":
                case "as":
                case "+":
                case "-":
                case "*":
                case "and":
                case "or":
                case ",":
                case "[":
                case "]":
                case ":":
                {
                    return fetchBuffer.toString();
                }
                case "return":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    return "return " + terms.get(0);
                }
                case "result":
                {
                    fetchWord = NextToken();
                    return fetchBuffer.toString();
                }
                case ".":
                {
                    fetchWord = NextToken();
                    // The variable name is written only when the dot is the first term. Later dots
                    // append to what is already built. A null variable skips this step.
                    if (fetchBuffer.toString().equals("") && variable != null)
                    { // first term of the expression
                        fetchBuffer.append(delimiter+variable.getJSName());
                    }
                    //
                    // === Get the field, property or method name
                    //
                    String myWord = PeekToken(index);
                    //
                    // === if the next word is:
                    //
                    if (myWord.equals("getfield") ||
                            myWord.equals("setfield") ||
                            myWord.equals("runmethod") ||
                            myWord.equals("result") ||
                            myWord.equals("as"))
                    {}
                    else
                    {
                        fetchBuffer.append(".");
                    }
                    break;
                }
                case "then":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    String fetchPromise;
                    LastProcessedControlWord = true;
                    // Each then, else and finally records the chain as open under the same key
                    // that FetchHasThen uses, the delimiter plus the variable's JS name. "end"
                    // removes both entries so the variable can start a fresh chain later.
                    code.InFetchThenElse.put(delimiter + variable.getJSName(),true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        // Only the first then for a variable opens the chain on the variable
                        // itself. Later thens close the previous callback body and chain onto it.
                        // For a JS name of resp with an empty delimiter, the first then emits
                        // resp.then(function(r) {, and a second emits }).then(function(r) {.
                        if (code.FetchHasThen.containsKey(delimiter + variable.getJSName()))
                        {
                            // A literal "" or null parameter means the callback takes no argument.
                            fetchPromise = "}).then(function() {";
                        }
                        else
                        {
                            fetchPromise = delimiter + variable.getJSName() + ".then(function() {";
                        }
                    }
                    else
                    {
                        if (code.FetchHasThen.containsKey(delimiter + variable.getJSName()))
                        {
                            fetchPromise = "}).then(function(" + terms.get(0) + ") {";
                        }
                        else
                        {
                            fetchPromise = delimiter + variable.getJSName() + ".then(function(" + terms.get(0) + ") {";
                        }
                    }
                    // Set only after the output is chosen, so the containsKey checks above still
                    // see whether an earlier then exists.
                    code.FetchHasThen.put(delimiter + variable.getJSName(),true);
                    return fetchPromise;
                }
                case "thenwait":
                {
                    // The old-browser warning is printed only when the option is on, ForBuild is
                    // not 2, and warnings are not being ignored. Code generation below runs either
                    // way.
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        // With no mapped debug line or no debug prefix, the warning falls back to
                        // a plain error that names the module, method and source line number.
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ThenWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ThenWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    String fetchPromise;
                    LastProcessedControlWord = true;
                    code.InFetchThenElse.put(delimiter + variable.getJSName(), true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        if (code.FetchHasThen.containsKey(delimiter + variable.getJSName()))
                        {
                            fetchPromise = "}).then(async function() {";
                        }
                        else
                        {
                            fetchPromise = delimiter + variable.getJSName() + ".then(async function() {";
                        }
                    }
                    else
                    {
                        if (code.FetchHasThen.containsKey(delimiter + variable.getJSName()))
                        {
                            fetchPromise = "}).then(async function(" + terms.get(0) + ") {";
                        }
                        else
                        {
                            fetchPromise = delimiter + variable.getJSName() + ".then(async function(" + terms.get(0) + ") {";
                        }
                    }
                    code.FetchHasThen.put(delimiter + variable.getJSName(), true);
                    return fetchPromise;
                }
                case "else":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    LastProcessedControlWord = true;
                    code.InFetchThenElse.put(delimiter + variable.getJSName(),true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        // Else always starts with }).catch, so it assumes a then has already
                        // opened a callback body for this chain.
                        return "}).catch(function() {";
                    }
                    else
                    {
                        return "}).catch(function(" + terms.get(0) + ") {";
                    }
                }
                case "elsewait":
                {
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method ElseWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method ElseWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    LastProcessedControlWord = true;
                    code.InFetchThenElse.put(delimiter + variable.getJSName(), true);
                    if (terms.get(0).equals("\"\"") || terms.get(0).equalsIgnoreCase("null"))
                    {
                        return "}).catch(async function() {";
                    }
                    else
                    {
                        return "}).catch(async function(" + terms.get(0) + ") {";
                    }
                }
                case "finally":
                {
                    fetchWord = NextToken();
                    // Moving index to the end of Words consumes whatever follows on the line, so
                    // finally takes no parameters.
                    index = Words.size();
                    LastProcessedControlWord = true;
                    code.InFetchThenElse.put(delimiter + variable.getJSName(),true);
                    return "}).finally(function() {";
                }
                case "finallywait":
                {
                    if (BANano.mShowWarningsUnsupportedForOldBrowsers && ForBuild != 2  && !BANano.IgnoreWarningsOldBrowsers)
                    {
                        //
                        // === map the line
                        //
                        DebugMapLine = module.DebugMap.getOrDefault(LineNumber+"","");
                        if (DebugMapLine.equals("") || BANano.DebugPrefix.equals(""))
                        {
                            BA.LogError( "[WARNING]: [" + FixModuleName(module.ModuleName) + "," + methodName + ": " + LineNumber + "] The method FinallyWait will not work in old browsers!");
                        }
                        else
                        {
                            Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method FinallyWait will not work in old browsers!", -29696);
                        }
                    }
                    fetchWord = NextToken();
                    index = Words.size();
                    LastProcessedControlWord = true;
                    code.InFetchThenElse.put(delimiter + variable.getJSName(),true);
                    return "}).finally(async function() {";
                }
                case "end":
                {
                    fetchWord = NextToken();
                    LastProcessedControlWord = true;
                    boolean hasThen = code.FetchHasThen.containsKey(delimiter + variable.getJSName());
                    code.FetchHasThen.remove(delimiter + variable.getJSName());
                    code.InFetchThenElse.remove(delimiter + variable.getJSName());
                    // Consumes the rest of the line, like finally.
                    index = Words.size();
                    if (hasThen)
                    {
                        return "});";
                    }
                    else
                    {
                        return "/* SKIP */";
                    }
                }
                // Any token not listed ends the expression without being consumed.
                default:
                {
                    return fetchBuffer.toString();
                }
            }
            //
            // === Get the next token
            //
            fetchWord = PeekToken(index);
        }
    }

    /**
     * Same token loop as ProcessBANanoFetch, for a fetch options object. Option keywords return at
     * once after writing their JS property name.
     */
    protected String ProcessBANanoFetchOptions(BANanoMethod code, BANanoVariable variable, boolean forConditionFlag, String delimiter)
    {
        StringBuilder fetchBuffer = new StringBuilder();
        String fetchWord = PeekToken(index); // get the first token
        List<String> terms = new ArrayList<>();
        //
        // === We need fetch
        //
        BANano.NeedsFetch = true;
        module.ModuleNEEDS.put("FETCH", true);
        //
        // === Process all the tokens that make up the command.
        //
        while (true)
        {
            if (ShowDebug) {BA.Log("["+module.ModuleName+":" + LineNumber + "]" + " ProcessBANanoFetchOptions() -> Process (index="+index+"): " + fetchWord);}
            switch (fetchWord)
            {
                case "runmethod":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,forConditionFlag);
                    if (terms.get(1).equals("\"\"") || terms.get(1).equalsIgnoreCase("null"))
                    {
                        fetchBuffer.append("[" + terms.get(0) + "]()");
                    }
                    else
                    {
                        fetchBuffer.append("[" + terms.get(0) + "](" + RemoveOuterSquareBrackets(terms.get(1)) + ")");
                    }
                    break;
                }
                case "method":
                {
                    fetchWord = NextToken();
                    // Only the property name is returned. The rest of the statement is left to
                    // whatever reads the following tokens.
                    fetchBuffer.append("method");
                    return fetchBuffer.toString();
                }
                case "mode":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("mode");
                    return fetchBuffer.toString();
                }
                case "cache":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("cache");
                    return fetchBuffer.toString();
                }
                case "credentials":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("credentials");
                    return fetchBuffer.toString();
                }
                case "referrer":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("referrer");
                    return fetchBuffer.toString();
                }
                case "redirect":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("redirect");
                    return fetchBuffer.toString();
                }
                case "initialize":
                {
                    fetchWord = NextToken();
                    StringBuilder myFetchBuffer = new StringBuilder();
                    // Initializing an options variable always assigns an empty object literal. Any
                    // parameters that follow are not read here.
                    myFetchBuffer.append(delimiter + variable.getJSName() + "={}");
                    return myFetchBuffer.toString();
                }
                case "result":
                {
                    fetchWord = NextToken();
                    return fetchBuffer.toString();
                }
                case "integrity":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("integrity");
                    return fetchBuffer.toString();
                }
                case "keepalive":
                {
                    fetchWord = NextToken();
                    // The lowercase tokens are written as camelCase property names: keepalive
                    // becomes keepAlive. Appended after a dot, this gives, for example,
                    // opts.keepAlive.
                    fetchBuffer.append("keepAlive");
                    return fetchBuffer.toString();
                }
                case "signal":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("signal");
                    return fetchBuffer.toString();
                }
                case "setfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(2,forConditionFlag);
                    fetchBuffer.append("[" + terms.get(0) + "]=" + terms.get(1));
                    return fetchBuffer.toString();
                }
                case "getfield":
                {
                    fetchWord = NextToken();
                    terms = GetParams(1,forConditionFlag);
                    fetchBuffer.append("[" + terms.get(0) + "]");
                    break;
                }
                case "headers":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("headers");
                    return fetchBuffer.toString();
                }
                case "body":
                {
                    fetchWord = NextToken();
                    fetchBuffer.append("body");
                    return fetchBuffer.toString();
                }
                case "referrerpolicy":
                {
                    fetchWord = NextToken();
                    // The same camelCase mapping applies here: referrerpolicy becomes
                    // referrerPolicy.
                    fetchBuffer.append("referrerPolicy");
                    return fetchBuffer.toString();
                }
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=":
                case "=":
                case "/":
                case "false":
                case "true":
                case "is":
                case "as":
                case "+":
                case "-":
                case "*":
                case "and":
                case "or":
                case ",":
                case "[":
                case "]":
                case ":":
                {
                    return fetchBuffer.toString();
                }
                case ".":
                {
                    fetchWord = NextToken();
                    if (fetchBuffer.toString().equals("") && variable != null)
                    { // first term of the expression
                        fetchBuffer.append(delimiter+variable.getJSName());
                    }
                    //
                    // === Get the field, property or method name
                    //
                    String myWord = PeekToken(index);
                    //
                    // === if the next word is:
                    //
                    if (myWord.equals("getfield") ||
                            myWord.equals("setfield") ||
                            myWord.equals("runmethod") ||
                            myWord.equals("result") ||
                            myWord.equals("as"))
                    {}
                    else
                    {
                        fetchBuffer.append(".");
                    }
                    break;
                }
                default:
                {
                    return fetchBuffer.toString();
                }
            }
            //
            // === Get the next token
            //
            fetchWord = PeekToken(index);
        }
    }

}
