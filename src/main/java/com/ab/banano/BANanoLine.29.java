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
    protected int index = 0;
    protected BANanoModule module = null;
    protected String methodName = "";
    protected boolean ShowDebug = false;
    protected String DebugMapLine = "";

    /**
     * Translates one List member access on var into JavaScript. totEn is prefixed to the
     * variable's JS name in every output. Each case returns after one member, and Words and index
     * are advanced as tokens are consumed.
     */
    protected String ProcessList(BANanoMethod method, BANanoVariable var, boolean IsConditionStatement,
            String totEn) {
        // Newlines are emitted only in debug mode. Otherwise the generated statements are joined
        // without line breaks.
        String nl = (BA.debugMode) ? "\n" : "";
        StringBuilder tmpResult = new StringBuilder();
        // The token is peeked, not consumed. Each case calls NextToken before GetParams so that
        // the argument reading starts after the member name.
        String next = this.PeekToken(this.index);
        List<String> t;
        // Replacing null with a new variable keeps the getJSName and ToString calls below from
        // failing.
        if (var == null) {
            var = new BANanoVariable();
        }
        while (true) {
            if (this.ShowDebug) {
                BA.Log("[" + this.module.ModuleName + ":" + this.LineNumber + "] ProcessList() -> Process (index=" + this.index + "): " + next);
            }
            switch (next) {
                case "size":
                    this.NextToken();
                    tmpResult.append(totEn + var.getJSName() + ".length");
                    return tmpResult.toString();
                case "get":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    tmpResult.append(totEn + var.getJSName() + "[" + t.get(0) + "]");
                    return tmpResult.toString();
                case "add":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    tmpResult.append(totEn + var.getJSName() + ".push(" + t.get(0) + ")");
                    return tmpResult.toString();
                case "addall":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    // When LineForBuild is 1 the spread operator is avoided and push.apply is used
                    // instead, so the list name is written twice: once as the receiver and once as
                    // the this-argument. For list L and argument M this gives "L.push.apply(L,M)".
                    // Otherwise it gives "L.push(...M)".
                    if (method.LineForBuild == 1) {
                        tmpResult.append(totEn + var.getJSName() + ".push.apply(" + totEn + var.getJSName() + "," + t.get(0) + ")");
                    } else {
                        // The warning is issued only when old-browser warnings are on and not
                        // ignored. The spread form is emitted either way.
                        if (BANano.mShowWarningsUnsupportedForOldBrowsers && BANano.IgnoreWarningsOldBrowsers == false) {
                            DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                            if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                                // -29696 is dark orange
                                Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddAll will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAll!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.", -29696);
                            } else {
                                BA.LogError("[WARNING]: [" + this.FixModuleName(this.module.ModuleName) + "," + this.methodName + ": " +
                                        this.LineNumber + "] The method AddAll will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAll!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.");
                            }
                        }
                        tmpResult.append(totEn + var.getJSName() + ".push(..." + t.get(0) + ")");
                    }
                    return tmpResult.toString();
                case "addallat":
                    this.NextToken();
                    t = this.GetParams(2, IsConditionStatement);
                    if (method.LineForBuild == 1) {
                        // This is the same switch as AddAll. For arguments 2 and M it gives
                        // "L.splice.apply(L,[2,0].concat(M))", which inserts the items of M at
                        // index 2 and removes none. The other path gives "L.splice(2,0,...M)".
                        tmpResult.append(totEn + var.getJSName() + ".splice.apply(" + totEn + var.getJSName() + ",[" + t.get(0) + ",0].concat(" + t.get(1) + "))");
                    } else {
                        if (BANano.mShowWarningsUnsupportedForOldBrowsers && BANano.IgnoreWarningsOldBrowsers == false) {
                            DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                            if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                                // -29696 is dark orange
                                Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "The method AddAllAt will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAllAt!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.", -29696);
                            } else {
                                BA.LogError("[WARNING]: [" + this.FixModuleName(this.module.ModuleName) + "," + this.methodName + ": " +
                                        this.LineNumber + "] The method AddAllAt will not work in old browsers on complex statements like 'MyClass.MyType.MyList.AddAllAt!" + "\nUse BANano.OLDBROWSER and put MyList in a temporary variabel first.");
                            }
                        }
                        tmpResult.append(totEn + var.getJSName() + ".splice(" + t.get(0) + ",0,..." + t.get(1) + ")");
                    }
                    return tmpResult.toString();
                case "removeat":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    // splice with a count of 1 removes exactly the element at that index.
                    tmpResult.append(totEn + var.getJSName() + ".splice(" + t.get(0) + ",1)");
                    return tmpResult.toString();
                case "insertat":
                    this.NextToken();
                    t = this.GetParams(2, IsConditionStatement);
                    // A delete count of 0 makes splice insert the value without removing anything.
                    // Arguments 1 and x give "L.splice(1,0,x)".
                    tmpResult.append(totEn + var.getJSName() + ".splice(" + t.get(0) + ",0," + t.get(1) + ")");
                    return tmpResult.toString();
                case "clear":
                    this.NextToken();
                    // Setting length to 0 empties the array in place, so other references to the
                    // same array see it empty too. Moving index to the end of Words consumes the
                    // rest of the line, so nothing after Clear is translated.
                    tmpResult.append(totEn + var.getJSName() + ".length=0");
                    this.index = this.Words.size();
                    return tmpResult.toString();
                case "initialize":
                    this.NextToken();
                    // Initialize compiles exactly like Clear, including skipping the rest of the
                    // line.
                    tmpResult.append(totEn + var.getJSName() + ".length=0");
                    this.index = this.Words.size();
                    return tmpResult.toString();
                case "initialize2":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    // Two statements are emitted, joined by ";" and nl. First the isinitialized
                    // property is set, then the variable is assigned the argument.
                    tmpResult.append(totEn + var.getJSName() + ".isinitialized=true;" + nl);
                    tmpResult.append(totEn + var.getJSName() + "=" + t.get(0));
                    return tmpResult.toString();
                case "isinitialized":
                    this.NextToken();
                    // IsInitialized consumes only its own token. It compiles to the literal true
                    // without referring to the variable.
                    return "true";
                case "indexof":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    tmpResult.append(totEn + var.getJSName() + ".indexOf(" + t.get(0) + ")");
                    return tmpResult.toString();
                case "set":
                    this.NextToken();
                    t = this.GetParams(2, IsConditionStatement);
                    // Set(i, v) becomes the assignment "L[i]=v". Get(i) above becomes "L[i]".
                    tmpResult.append(totEn + var.getJSName() + "[" + t.get(0) + "]=" + t.get(1));
                    return tmpResult.toString();
                case "sort":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    // When the order argument is the literal true or false, only one branch is
                    // emitted. Any other expression becomes a runtime if. The numeric-or-text
                    // choice is made at runtime from element [0] alone. If the first element
                    // parses as a finite number, the whole list is sorted numerically. On an empty
                    // list [0] is undefined, so parseFloat gives NaN and the localeCompare branch
                    // runs; sorting an empty array never calls the comparator.
                    if (t.get(0).equals("true")) {
                        //ascending
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a.localeCompare(b);});" + nl);
                        // The closing brace always ends with "\n", not nl, so each sort block ends
                        // with a newline even outside debug mode.
                        tmpResult.append("}\n");
                    } else if (t.get(0).equals("false")) {
                        //descending
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a.localeCompare(b)) {return -1;} else {if (a.localeCompare(b)) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order only known at runtime
                        tmpResult.append("if (" + t.get(0) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a.localeCompare(b);});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a.localeCompare(b)) {return -1;} else {if (a.localeCompare(b)) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sortcaseinsensitive":
                    this.NextToken();
                    t = this.GetParams(1, IsConditionStatement);
                    if (t.get(0).equals("true")) {
                        // Text is upper-cased on both sides before localeCompare, so values that
                        // differ only in case compare as equal. The numeric branch is the same as
                        // Sort.
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a.toUpperCase().localeCompare(b.toUpperCase());});" + nl);
                        tmpResult.append("}\n");
                    } else if (t.get(0).equals("false")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a.toUpperCase().localeCompare(b.toUpperCase())) {return -1;} else {if (a.toUpperCase().localeCompare(b.toUpperCase())) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        tmpResult.append("if (" + t.get(0) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a - b});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a.toUpperCase().localeCompare(b.toUpperCase());});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0])) && isFinite(" + totEn + var.getJSName() + "[0])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b - a});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a.toUpperCase().localeCompare(b.toUpperCase())) {return -1;} else {if (a.toUpperCase().localeCompare(b.toUpperCase())) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sorttype":
                    this.NextToken();
                    t = this.GetParams(2, IsConditionStatement);
                    // For SortType, t.get(0) is the field key and t.get(1) is the order. The key
                    // expression is inserted verbatim inside the brackets, both in the element [0]
                    // test and in each comparator.
                    if (t.get(1).equals("true")) {
                        //ascending
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a[" + t.get(0) + "] - b[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "]);});" + nl);
                        tmpResult.append("}\n");
                    } else if (t.get(1).equals("false")) {
                        //descending
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b[" + t.get(0) + "] - a[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "])) {return -1;} else {if (a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "])) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order is not a boolean literal
                        tmpResult.append("if (" + t.get(1) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a[" + t.get(0) + "] - b[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "]);});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b[" + t.get(0) + "] - a[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "])) {return -1;} else {if (a[" + t.get(0) + "].localeCompare(b[" + t.get(0) + "])) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                case "sorttypecaseinsensitive":
                    this.NextToken();
                    t = this.GetParams(2, IsConditionStatement);
                    if (t.get(1).equals("true")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a[" + t.get(0) + "] - b[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase());});" + nl);
                        tmpResult.append("}\n");
                    } else if (t.get(1).equals("false")) {
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b[" + t.get(0) + "] - a[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase())) {return -1;} else {if (a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase())) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}\n");
                    } else {
                        //order is not a boolean literal
                        tmpResult.append("if (" + t.get(1) + "==true) {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return a[" + t.get(0) + "] - b[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function (a, b) {return a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase());});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append("if (!isNaN(parseFloat(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) && isFinite(" + totEn + var.getJSName() + "[0][" + t.get(0) + "])) {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){return b[" + t.get(0) + "] - a[" + t.get(0) + "]});" + nl);
                        tmpResult.append("} else {" + nl);
                        tmpResult.append(totEn + var.getJSName() + ".sort(function(a, b){if (a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase())) {return -1;} else {if (a[" + t.get(0) + "].toUpperCase().localeCompare(b[" + t.get(0) + "].toUpperCase())) {return 1;} else {return 0;}}});" + nl);
                        tmpResult.append("}" + nl);
                        tmpResult.append("}\n");
                    }
                    return tmpResult.toString();
                // These tokens end the member chain. They are left unconsumed and only the
                // prefixed name is returned, so the caller goes on parsing from that token.
                case "=":
                case ",":
                case ":":
                case "+":
                case "-":
                case "*":
                case "/":
                case "(":
                case ")":
                case "<>":
                case "!=":
                case "[":
                case "]":
                case ">":
                case "<":
                case "<=":
                case ">=":
                case "":
                case "true":
                case "false":
                case "then":
                case "else":
                case "and":
                case "or":
                    return totEn + var.getJSName();
                // The dot is the only token that loops. It is consumed, the next token is peeked,
                // and the switch runs again, so "L.Size" reaches the "size" case.
                case ".":
                    this.NextToken();
                    next = this.PeekToken(this.index);
                    continue;
                default:
                    // An unsupported member is logged and the rest of the line is consumed. An
                    // empty string is returned so the caller gets no translation for it.
                    DebugMapLine = module.DebugMap.getOrDefault(LineNumber + "", "");
                    // With both a debug-map entry and a prefix, the error goes through LogImpl
                    // with the mapped location. Otherwise a plain error is logged together with
                    // the line, the index, the partial output, the variable and the method.
                    if (!DebugMapLine.equals("") && BANano.DebugPrefix.equals("") == false) {
                        // -65536 is red
                        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano does not support " + next + ".", -65536);
                    } else {
                        BA.LogError("[ERROR 13]: [" + this.FixModuleName(this.module.ModuleName)  + "," + this.methodName + ": " + this.LineNumber + "] " + next + " is not supported in BANano!");
                        BA.Log("--> " + this.OriginalLine);
                        BA.Log("--> Current next: " + next + " --> Current index: " + this.index);
                        BA.Log("--> Current Translation: " + tmpResult.toString());
                        BA.Log("--> Var : " + var.ToString());
                        BA.Log("--> Method : " + method.ToString());
                    }
                    this.index = this.Words.size();
                    return "";
            }
        }
    }

}
