package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One source line during translation to JavaScript: its tokens, a cursor into them, and the module
 * and method it belongs to.
 */
@BA.Hide
public class BANanoLine {
  protected String OriginalLine = "";
  protected int LineNumber = 0;
  /**
   * These are the tokens of the line, and keyword tokens are matched in lower case.
   */
  protected List<String> Words = new ArrayList<String>();

  /**
   * Cursor into Words. Setting it to Words.size() ends the translation of the line.
   */
  protected int index = 0;
  protected BANanoModule module = null;
  protected String methodName = "";

  /**
   * Set when the line was a block keyword such as If, Else, End, For, Next, Select, Case, Do,
   * Loop, Try or Catch.
   */
  protected boolean LastProcessedControlWord = false;
  /**
   * When this starts with return, Case and End Select leave out the break before them.
   */
  protected String LineBeforeResult = "";
  protected boolean ShowDebug = false;
  protected BANanoVariable ReturnVariable = null;
  protected BANanoMethod ReturnMethod = null;
  /**
   * Copied from the method's LineForBuild at the start of each call.
   */
  protected int ForBuild = 0;
  /**
   * The variable most recently resolved in the default branch.
   */
  protected BANanoVariable lastVar = null;
  protected String DebugMapLine = "";

  /**
   * Translates the tokens of Words from the current index into JavaScript and returns the text,
   * moving index forward as it goes. It stops at the first of these: index reaching untilIndex,
   * the empty end-of-line token, or the toToken that closes the nesting opened by fromToken. Many
   * keyword branches return early or set index to Words.size(), and that also ends the line for
   * the caller. Any exception is logged and the partial translation is returned.
   */
  protected String ProcessLineUntil(String fromToken, String toToken, boolean throughToken, int untilIndex) {
    String token = PeekToken(index);
    StringBuilder tmpJS = new StringBuilder();
    StringBuilder tmpSB = new StringBuilder();

    if (ShowDebug) {
      tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] ProcessLineUntil(fromToken: "
          + fromToken + ", toToken: " + toToken + ", until index: " + untilIndex + ")"
          + Common.CRLF + this.ToString());
      BA.Log(tmpSB.toString());
    }

    if (ShowDebug) {
      tmpSB = new StringBuilder();
      tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] First token to process: " + token
          + Common.CRLF);
      BA.Log(tmpSB.toString());
    }

    // Process_Globals and Class_Globals have no entry in module.Methods. They get a fresh blank
    // method on every call, so any counters kept on it do not carry over between lines. Any other
    // unknown method aborts with an empty result.
    BANanoMethod aMethod = module.Methods.getOrDefault(this.methodName, null);
    if (aMethod == null) {
      if (methodName.equals("process_globals")
          || methodName.equals("class_globals")) {
        aMethod = new BANanoMethod("");
      } else {
        BA.LogError("[FATAL]: ProcessLineUntil -> Unknown method " + methodName);
        BA.Log(this.ToString());
        return tmpJS.toString();
      }
    }
    if (aMethod != null) {
      // ForBuild mirrors the method's LineForBuild. The Sleep warning is suppressed while it is 2,
      // the value a plain Else sets at ES6IfLevel.
      this.ForBuild = aMethod.LineForBuild;
    }

    String lineEnd = "";
    // Statements are separated by CRLF only in debug builds, so release output stays on one line.
    if (BA.debugMode) {
      lineEnd = Common.CRLF;
    }
    int tokenCounter = 0;
    // sentinel that never matches a real token
    if (fromToken.equals("")) {
      fromToken = "$\u00b5\u00f9^\u00a8*\u00a3%$";
    }
    if (toToken.equals("")) {
      toToken = "$\u00b5\u00f9^\u00a8*\u00a3%$";
    }
    if (ShowDebug) {
      StringBuilder SB = new StringBuilder();
      SB.append("fromToken: " + fromToken);
      BA.Log(SB.toString());
      SB = new StringBuilder();
      SB.append("toToken: " + toToken);
      BA.Log(SB.toString());
    }

    try {
      while (true) {
        if (ShowDebug) {
          BA.Log("tokenCounter: "+tokenCounter);
        }

        // The bound is tested before each token, so the token at untilIndex is never consumed.
        // Passing Words.size() translates the rest of the line.
        if (index>= untilIndex) {
          if (ShowDebug) {
            tmpSB = new StringBuilder();
            tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] Reached until index, returning : " + tmpJS.toString());
            BA.Log(tmpSB.toString());
          }
          return tmpJS.toString();
        }

        // tokenCounter is the nesting depth between fromToken and toToken. The first fromToken is
        // consumed but not copied, while deeper ones are copied. With from "(" and to ")", the
        // tokens "( x )" raise the depth to 1, x is translated, and ")" drops the depth to 0. Only
        // the translation of x is returned, and index then sits after the ")".
        if (token.equals(fromToken)) {
          token = NextToken();
          if (tokenCounter > 0) {
            tmpJS.append(token);
            if (token=="(" ||token==")") {
              token = PeekToken(index);
              tokenCounter++;
              continue;
            }
          }
          token = PeekToken(index);
          tokenCounter++;
        }
        // A toToken seen before any fromToken takes the depth to -1, which is still at most 0, so
        // it ends the call at once. Callers that pass an empty fromToken rely on this to stop at a
        // single terminator such as "then", ":", "to" or "step".
        if (token.equals(toToken)) {
          tokenCounter--;
          token = NextToken();
          if (tokenCounter <= 0) {
            if (ShowDebug) {
              tmpSB = new StringBuilder();
              tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] Reached toToken, returning : " + tmpJS.toString() + ", index="+index+", next="+token);
              BA.Log(tmpSB.toString());
            }
            return tmpJS.toString();
          }
          tmpJS.append(token);
          token = PeekToken(index);
          if (token=="(" ||token==")") {
            continue;
          }
        }

        if (ShowDebug) {
          tmpSB = new StringBuilder();
          tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] Processing (index="+index+"): " + token);
          BA.Log(tmpSB.toString());
        }

        // Keyword cases are lower-case, so tokens reaching this switch are compared lower-cased.
        // Each case must consume its token or move index; otherwise the same token is peeked again
        // at the bottom of the loop.
        switch (token) {
          case "": {
            if (ShowDebug) {
              tmpSB = new StringBuilder();
              tmpSB.append("[" + module.ModuleName + ":" + LineNumber +  "] Reached the end, returning : "
                  + tmpJS.toString());
              BA.Log(tmpSB.toString());
            }
            return tmpJS.toString();
          }
          case "#if":
          case "#end":
          case "smartstringformatter":
          case "file":
          case "charstostring":
          case "setsystemproperty":
          case "density":
          case "diptocurrent":
          case "exitapplication":
          case "exitapplication2":
          case "getsystemproperty":
          case "getenvironmentvariable":
          case "isdevtool":
          case "stopmessageloop":
          case "startmessageloop": {
            // The keyword is reported and index jumps to the end of the line, so nothing after it
            // is translated, but the text built so far is still returned. The message goes through
            // the debug map when both the map entry and DebugPrefix exist; otherwise the plain log
            // gets the line and the translation so far.
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              StringBuilder SB = new StringBuilder();
              SB.append("[ERROR 06]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support " + token + ".");
              BA.LogError(SB.toString());
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support " + token + ".", -65536);
            }
            index = Words.size();
            break;
          }
          case "resumablesub": {
            break;
          }
          case "return": {
            token = NextToken();
            tmpJS.append(" return ");
            // Return Me yields Self instead of a variable named me.
            if (PeekTokenPure(index).equals("me")) {
              token = NextToken();
              tmpJS.append(BANano.Self);
            }
            // After return, any "=" in the returned expression is a comparison, so Return a = b
            // becomes return a==b.
            throughToken = true;
            break;
          }
          case "next": {
            token = NextToken();
            tmpJS.append("}");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "compareto": {
            token = NextToken();
            // localeCompare, like CompareTo, gives a negative, zero or positive result.
            JSAppend(tmpJS, "localeCompare(", "(", ")", throughToken, ")");
            break;
          }
          case "length": {
            token = NextToken();
            tmpJS.append("length");
            break;
          }
          case "charat": {
            token = NextToken();
            JSAppend(tmpJS, "charAt(", "(", ")", throughToken, ")");
            break;
          }
          case "tab": {
            token = NextToken();
            tmpJS.append("\"\\t\"");
            break;
          }
          case "crlf": {
            token = NextToken();
            tmpJS.append("\"\\n\"");
            break;
          }
          case "quote": {
            token = NextToken();
            tmpJS.append("\"\\\"\"");
            break;
          }
          case "null": {
            token = NextToken();
            tmpJS.append("null");
            break;
          }
          case "continue": {
            token = NextToken();
            tmpJS.append("continue");
            break;
          }
          case "exit": {
            token = NextToken();
            tmpJS.append("break");
            break;
          }
          case "trim": {
            token = NextToken();
            tmpJS.append("trim()");
            break;
          }
          case "type": {
            index = Words.size();
            break;
          }
          case "sender": {
            token = NextToken();
            // Generated calls pass Self as the last argument (see the Wait For, CallSub and
            // method-call branches), so Sender reads it back from the end of arguments.
            tmpJS.append("arguments[arguments.length-1]");
            break;
          }
          case "ce": {
            token = NextToken();
            tmpJS.append("2.7182818284590452353602874713527");
            break;
          }
          case "cpi": {
            token = NextToken();
            tmpJS.append("Math.PI");
            break;
          }
          case "max": {
            token = NextToken();
            JSAppend(tmpJS, "Math.max(", "(", ")", throughToken, ")");
            break;
          }
          case "min": {
            token = NextToken();
            JSAppend(tmpJS, "Math.min(", "(", ")", throughToken, ")");
            break;
          }
          case "(":
          case ")":
          case "*":
          case "+":
          case "-":
          case "/":
          case ":":
          case "<":
          case ">":
          case "[":
          case "]":
          case "!=":
          case "<=":
          case ">=":
          case "true":
          case "false": {
            token = NextToken();
            tmpJS.append(token);
            break;
          }
          case ",": {
            token = NextToken();
            tmpJS.append(token);
            break;
          }
          // The dot before As is dropped, so a cast like x.As(T) leaves no dot between x and what
          // the as branch appends.
          case ".": {
            token = NextToken();
            if (!PeekToken(index).equals("as")) {
              tmpJS.append(token);
            }
            break;
          }
          case "=": {
            token = NextToken();
            // The first "=" of a statement is an assignment and turns throughToken on, so every
            // later "=" becomes a comparison. For example, a = b = c becomes a=b==c.
            if (throughToken) {
              tmpJS.append("==");
              break;
            }
            tmpJS.append("=");
            throughToken = true;
            break;
          }
          case "<>": {
            token = NextToken();
            tmpJS.append("!=");
            break;
          }
          case "or": {
            token = NextToken();
            tmpJS.append(" || ");
            break;
          }
          case "and": {
            token = NextToken();
            tmpJS.append(" && ");
            break;
          }
          case "not": {
            token = NextToken();
            JSAppend(tmpJS, "!(", "(", ")", throughToken, ")");
            break;
          }
          case "logcolor": {
            token = NextToken();
            String tmpSpace = "\u25a0";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              // A module named like the project (b4jName) is reported as Main in the position
              // prefix.
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              tmpSpace = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            // The output shape is console.log('%c'+<prefix>, 'color: <colour>',<message>). The
            // message is read up to the first comma, then every remaining token, including the
            // closing parenthesis, is concatenated untranslated and passed to XUIColor.
            tmpJS.append("console.log('%c'+" + tmpSpace + ", 'color: ");
            String tmpLog = new StringBuilder().append(ProcessLine("(", ",", throughToken)).toString();
            token = NextToken();
            String JS2 = token;
            while (index < Words.size()) {
              token = NextToken();
              JS2 += token;
            }
            JS2 = XUIColor(JS2);
            tmpJS.append(JS2 + "',");
            tmpJS.append(tmpLog);
            tmpJS.append(")");
            index = this.Words.size();
            break;
          }
          case "logerror": {
            token = NextToken();
            String tmpSpace = "\u25a0";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              tmpSpace = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            tmpJS.append("console.log('%c'+" + tmpSpace
                + ", 'color': '#FF0000')");
            index = this.Words.size();
            break;
          }
          case "logdebug":
          case "log": {
            token = NextToken();
            String tmpSpace = "";
            if (BA.debugMode && BANano.ShowLogPosition) {
              String tmpName = this.module.ModuleName;
              if (tmpName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
                tmpName = "Main";
              }
              tmpSpace = "'\u25a0[" + tmpName + ": " + this.LineNumber + "]'";
            }
            // Without a position prefix the arguments go through JSAppend. With one, the prefix
            // becomes console.log's first argument and the arguments follow.
            if (tmpSpace.equals("")) {
              JSAppend(tmpJS, "console.log(", "(", ")", throughToken, ")");
            } else {
              tmpJS.append("console.log(" + tmpSpace + ",");
              tmpJS.append(ProcessLine("(", ")", throughToken) + ")");
            }
            break;
          }
          case "floor": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.floor(", "(", ")", throughToken, "))");
            break;
          }
          case "ceil": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.ceil(", "(", ")", throughToken, "))");
            break;
          }
          case "atan2d": {
            token = NextToken();
            // The inverse functions multiply their radian result by 180/π, and the others divide
            // the degree argument by 180/π first. CosD(60) gives cos(60/57.2958) = 0.5, and
            // ATanD(1) gives 45.
            JSAppend(tmpJS, "(Math.atan2(", "(", ")", throughToken, ")*(180/Math.PI))");
            break;
          }
          case "atand": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan(", "(", ")", throughToken, ")*(180/Math.PI))");
            break;
          }
          case "acosd": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.acos(", "(", ")", throughToken, ")*(180/Math.PI))");
            break;
          }
          case "asind": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.asin(", "(", ")", throughToken, ")*(180/Math.PI))");
            break;
          }
          case "cosd": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.cos((", "(", ")", throughToken, ")/(180/Math.PI)))");
            break;
          }
          case "sind": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sin((", "(", ")", throughToken, ")/(180/Math.PI)))");
            break;
          }
          case "tand": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.tan((", "(", ")", throughToken, ")/(180/Math.PI)))");
            break;
          }
          case "as": {
            // Consumes as and "(", takes the next token as the type name, and consumes ")".
            // Translation continues on a temporary variable of that type, so later members resolve
            // against it.
            token = NextToken();
            token = NextToken();
            String newVar = NextToken();
            token = NextToken();
            BANanoVariable AO = new BANanoVariable();
            AO.setB4JType(module, newVar.toLowerCase(), false, aMethod);
            tmpJS.append(ProcessVariable(aMethod, AO, throughToken, "", "METHODVAR"));
            break;
          }
          case "public":
          case "private":
          case "dim": {
            token = NextToken();
            tmpJS.append(ProcessDim(true, false));
            break;
          }
          case "numberformat": {
            token = NextToken();
            List<String> lColl = GetParams(3, throughToken);
            // Parameters 0 and 2 go to BANano_r and parameter 1 to BANano_nf: NumberFormat(x, 1,
            // 2) becomes BANano_nf(BANano_r(x, 2),1).
            tmpJS.append("BANano_nf(BANano_r(" + lColl.get(0) + ", " + lColl.get(2) + ")," + lColl.get(1) + ")");
            break;
          }
          case "numberformat2": {
            token = NextToken();
            List<String> lColl = GetParams(5, throughToken);
            // NumberFormat2(x, 1, 2, 3, g) becomes BANano_nf2(BANano_r2f(x, 2, 3),1,g).
            tmpJS.append("BANano_nf2(BANano_r2f(" + lColl.get(0) + ", " + lColl.get(2) + ", " + lColl.get(3) + ")," + lColl.get(1) + "," + lColl.get(4) + ")");
            break;
          }
          case "gettype": {
            token = NextToken();
            List<String> lColl = GetParams(1, throughToken);
            tmpJS.append("typeof " + lColl.get(0));
            break;
          }
          case "iif": {
            token = NextToken();
            List<String> lColl = GetParamsIif(3, throughToken);
            // IIf(c, a, b) becomes ((c) ? a : b), so only the chosen branch is evaluated.
            tmpJS.append("((" + lColl.get(0) + ") ? " + lColl.get(1) + " : " + lColl.get(2) + ")");
            break;
          }
          case "abs": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.abs(", "(", ")", throughToken, "))");
            break;
          }
          case "asc": {
            token = NextToken();
            // The argument is followed by .charCodeAt(0), so Asc("A") yields 65.
            JSAppend(tmpJS, "", "(", ")", throughToken, ".charCodeAt(0)");
            break;
          }
          case "chr": {
            token = NextToken();
            JSAppend(tmpJS, "String.fromCharCode(", "(", ")", throughToken, ")");
            break;
          }
          case "power": {
            token = NextToken();
            JSAppend(tmpJS, "Math.pow(", "(", ")", throughToken, ")");
            break;
          }
          case "exp": {
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              StringBuilder SB = new StringBuilder();
              SB.append("[ERROR 01]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support ^! Use Power instead.");
              BA.LogError(SB.toString());
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support ^! Use Power instead.", -65536);
            }
            index = Words.size();
            break;
          }
          case "regex": {
            token = NextToken();
            DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
            if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
              StringBuilder SB = new StringBuilder();
              SB.append("[ERROR 40]: [" + FixModuleName(module.ModuleName)
                  + "," + methodName + ": " + LineNumber
                  + "] BANano does not support " + token + ". Use BANanoRegEx.");
              BA.LogError(SB.toString());
              BA.Log("--> " + OriginalLine);
              BA.Log("--> " + "Current next: " + token + " --> Current index: "
                  + index);
              BA.Log("--> Current Translation: " + tmpJS.toString());
              BA.Log("--> Method : " + aMethod.ToString());
            } else {
              Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                  "BANano does not support " + token + ". Use BANanoRegEx.", -65536);
            }
            index = Words.size();
            break;
          }
          case "logarithm": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            // This is a change of base: Logarithm(8, 2) becomes Math.log(8)/Math.log(2) = 3.
            tmpJS.append("(Math.log(" + lColl.get(0) + ")/Math.log(" + lColl.get(1) + "))");
            break;
          }
          case "rnd": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            // The upper bound is exclusive: Rnd(1, 7) gives floor(random*(7 - 1) + 1), an integer
            // from 1 to 6.
            tmpJS.append("(Math.floor(Math.random() * (" + lColl.get(1) + " - " + lColl.get(0) + ") + " + lColl.get(0) + "))");
            break;
          }
          case "rndseed": {
            // ignored
            token = NextToken();
            break;
          }
          case "round": {
            token = NextToken();
            JSAppend(tmpJS, "Math.round(", "(", ")", throughToken, ")");
            break;
          }
          case "round2": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            // Shifting through the exponent text avoids binary rounding. Round2(1.005, 2) rounds
            // "1.005e+2" (100.5) to 101 and reads "101e-2" back as 1.01, whereas
            // Math.round(1.005*100) would give 100.
            tmpJS.append("(+(Math.round(" + lColl.get(0) + "+\"e+\"+" + lColl.get(1) + ")+\"e-\"+" + lColl.get(1) + "))" );
            break;
          }
          case "sqrt": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sqrt(", "(", ")", throughToken, "))");
            break;
          }
          case "cos": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.cos(", "(", ")", throughToken, "))");
            break;
          }
          case "tan": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.tan(", "(", ")", throughToken, "))");
            break;
          }
          case "sin": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.sin(", "(", ")", throughToken, "))");
            break;
          }
          case "acos": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.acos(", "(", ")", throughToken, "))");
            break;
          }
          case "asin": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.asin(", "(", ")", throughToken, "))");
            break;
          }
          case "atan": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan(", "(", ")", throughToken, "))");
            break;
          }
          case "atan2": {
            token = NextToken();
            JSAppend(tmpJS, "(Math.atan2(", "(", ")", throughToken, "))");
            break;
          }
          case "mod": {
            token = NextToken();
            tmpJS.append(" % ");
            break;
          }
          case "isnumber": {
            token = NextToken();
            List<String> lColl = GetParams(1, throughToken);
            // The argument text is emitted twice. "12abc" fails isFinite and "" fails parseFloat,
            // so both give false.
            tmpJS.append("(!isNaN(parseFloat(" + lColl.get(0) + ")) && isFinite(" + lColl.get(0) + "))");
            break;
          }
          case "touppercase": {
            token = NextToken();
            tmpJS.append("toUpperCase()");
            break;
          }
          case "tolowercase": {
            token = NextToken();
            tmpJS.append("toLowerCase()");
            break;
          }
          case "subexists": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            String Obj = lColl.get(0);
            // A quoted module name is unquoted and lower-cased, and a name ending in _<this
            // module> becomes Self. The sub name is lower-cased at run time, so the check ignores
            // case.
            if (Obj.startsWith("\"")) {
              Obj = RemoveOuterQuotes(Obj).toLowerCase();
            }
            if (Obj.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              Obj = BANano.Self;
            }
            tmpJS.append("(typeof " + Obj + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\")");
            break;
          }
          case "indexof": {
            token = NextToken();
            JSAppend(tmpJS, "indexOf(", "(", ")", throughToken, ")");
            break;
          }
          case "replace": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            // split/join replaces every occurrence literally, with no regular expression: "a.b.c"
            // with "." and "-" gives "a-b-c".
            tmpJS.append("split(" + lColl.get(0) + ").join(" + lColl.get(1) + ")");
            break;
          }
          case "indexof2": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            tmpJS.append("indexOf(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "substring": {
            token = NextToken();
            JSAppend(tmpJS, "substring(", "(", ")", throughToken, ")");
            break;
          }
          case "substring2": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            tmpJS.append("substring(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "contains": {
            token = NextToken();
            JSAppend(tmpJS, "contains(", "(", ")", throughToken, ")");
            break;
          }
          case "startswith": {
            token = NextToken();
            JSAppend(tmpJS, "startsWith(", "(", ")", throughToken, ")");
            break;
          }
          case "endswith": {
            token = NextToken();
            JSAppend(tmpJS, "endsWith(", "(", ")", throughToken, ")");
            break;
          }
          case "lastindexof": {
            token = NextToken();
            JSAppend(tmpJS, "lastIndexOf(", "(", ")", throughToken, ")");
            break;
          }
          case "lastindexof2": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            tmpJS.append("lastIndexOf(" + lColl.get(0) + "," + lColl.get(1) + ")");
            break;
          }
          case "equalsignorecase": {
            token = NextToken();
            JSAppend(tmpJS, "equalsIgnoreCase(", "(", ")", throughToken, ")");
            break;
          }
          case "bytestostring": {
            token = NextToken();
            List<String> lColl = GetParams(4, throughToken);
            tmpJS.append("banano_bytesToString(" + lColl.get(0) + ".slice(" + lColl.get(1) + "," + lColl.get(2) + "))");
            break;
          }
          case "getbytes": {
            token = NextToken();
            GetParams(1, throughToken);
            tmpJS.append("getBytes()");
            break;
          }
          case "array": {
            token = NextToken();
            token = PeekToken(index);
            if (token.equals("as")) {
              token = NextToken();
              token = NextToken();
            }
            JSAppend(tmpJS, "[", "(", ")", false, "]");
            break;
          }
          case "bit": {
            token = NextToken();
            // Consumes Bit and the dot; the operation name is peeked and then consumed in each
            // case.
            token = NextToken();
            token = PeekToken(index);
            switch (token) {
              case "shiftleft":
              case "shiftleftlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("(" + lColl.get(0) + "<<" + lColl.get(1) + ")");
                break;
              }
              case "shiftright":
              case "shiftrightlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("(" + lColl.get(0) + ">>" + lColl.get(1) + ")");
                break;
              }
              case "not":
              case "notlong": {
                token = NextToken();
                JSAppend(tmpJS, "~", "(", ")", throughToken, "");
                break;
              }
              case "and":
              case "andlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("(" + lColl.get(0) + "&" + lColl.get(1) + ")");
                break;
              }
              case "or":
              case "orlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("(" + lColl.get(0) + "|" + lColl.get(1) + ")");
                break;
              }
              case "unsignedshiftright":
              case "unsignedshiftrightlong": {
                List<String> lColl = GetParams(2, throughToken);
                token = NextToken();
                tmpJS.append("(" + lColl.get(0) + ">>>" + lColl.get(1) + ")");
                break;
              }
              case "parseint":
              case "parselong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("parseInt(" + lColl.get(0) + "," + lColl.get(1) + ")");
                break;
              }
              case "xor":
              case "xorlong": {
                token = NextToken();
                List<String> lColl = GetParams(2, throughToken);
                tmpJS.append("(" + lColl.get(0) + "^" + lColl.get(1) + ")");
                break;
              }
              case "tobinarystring": {
                token = NextToken();
                // Bit.ToBinaryString(5) yields "101"; the octal and hex forms use radix 8 and 16.
                JSAppend(tmpJS, "", "(", ")", throughToken, ".toString(2)");
                break;
              }
              case "tooctalstring": {
                token = NextToken();
                JSAppend(tmpJS, "", "(", ")", throughToken, ".toString(8)");
                break;
              }
              case "tohexstring": {
                token = NextToken();
                JSAppend(tmpJS, "", "(", ")", throughToken, ".toString(16)");
                break;
              }
              default: {
                token = NextToken();
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  StringBuilder SB = new StringBuilder();
                  SB.append("[ERROR 05]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.LogError(SB.toString());
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token + " --> Current index: "
                      + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", -65536);
                }
                index = Words.size();
                break;
              }
            }
            break;
          }
          case "if": {
            token = NextToken();
            throughToken = true;
            // The condition is read up to Then with throughToken on, so If a = 1 Then becomes if
            // (a==1) {.
            JSAppend(tmpJS, "if (", "", "then", throughToken, ") {");
            // Tokens after Then make it a one-line If, whose body is closed on the same line and
            // split at the first Else found anywhere in Words. Without such tokens the block stays
            // open, and IfLevel counts it until End If.
            if (!PeekToken(index).equals("")) {
              // single line
              throughToken = false;
              int elseIndex = Find(Words, "else");
              if (elseIndex == -1) {
                JSAppend(tmpJS, "", "", "", throughToken, ";}");
              } else {
                JSAppend(tmpJS, "", "", "else", throughToken, ";} else {");
                JSAppend(tmpJS, "", "", "", throughToken, ";}");
              }
            } else {
              // multi line
              aMethod.IfLevel++;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "then": {
            // Then ends the condition, so later "=" are assignments again.
            throughToken = false;
            token = NextToken();
            break;
          }
          case "else": {
            token = NextToken();
            throughToken = true;
            token = PeekToken(index);
            if (token.equals("if")) {
              token = NextToken();
              JSAppend(tmpJS, "} else if (", "", "then", throughToken, ") {");
              if (!PeekToken(index).equals("")) {
                // single line
                throughToken = false;
                int elseIndex = Find(Words, "else");
                if (elseIndex == -1) {
                  JSAppend(tmpJS, "", "", "", throughToken, ";}");
                } else {
                  JSAppend(tmpJS, "", "", "else", throughToken, ";} else {");
                  JSAppend(tmpJS, "", "", "", throughToken, ";}");
                }
              } else {
                // multi line
                aMethod.IfLevel++;
              }
            } else {
              throughToken = false;
              tmpJS.append("} else {");
              // A plain Else at the level recorded in ES6IfLevel sets the method's LineForBuild to
              // 2 and drops this line's output entirely. End If at that same level resets it.
              if (aMethod.ES6IfLevel == aMethod.IfLevel) {
                aMethod.LineForBuild = 2;
                tmpJS = new StringBuilder();
                index = Words.size();
                LastProcessedControlWord = true;
                return "";
              }
            }
            LastProcessedControlWord = true;
            break;
          }
          case "is": {
            token = NextToken();
            token = PeekToken(index);
            // The operand of Is is the last space-separated chunk already emitted, and it is cut
            // from the output. With "_x || _y" built so far, varName is "_y" and the result is "_x
            // || is.string(_y)". Output with no space in it is taken whole.
            String childS = tmpJS.toString();
            int i = childS.lastIndexOf(" ");
            String varName;
            if (i >= 0) {
              varName = childS.substring(i + 1);
              tmpJS.delete(i + 1, tmpJS.length());
            } else {
              varName = childS;
              tmpJS = new StringBuilder();
            }
            // Through the fall-through into "end", an Is test also consumes the following token
            // and ends the line.
            switch (token) {
              case "double": {
                token = NextToken();
                // Records that the generated code uses the is.* helpers.
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.decimal(" + varName + ")");
                break;
              }
              case "int": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.integer(" + varName + ")");
                break;
              }
              case "string": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.string(" + varName + ")");
                break;
              }
              case "boolean": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.boolean(" + varName + ")");
                break;
              }
              case "list":
              case "array": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.array(" + varName + ")");
                break;
              }
              case "object":
              case "map": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.object(" + varName + ")");
                break;
              }
              case "json": {
                token = NextToken();
                BANano.NeedsIs = true;
                this.module.ModuleNEEDS.put("IS", true);
                tmpJS.append("is.json(" + varName + ")");
                break;
              }

              default: {
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  StringBuilder SB = new StringBuilder();
                  SB.append("[ERROR 06]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token
                      + ". Use the BANano.Is... Methods");
                  BA.LogError(SB.toString());
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token
                      + " --> Current index: " + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ". Use the BANano.Is... Methods", -65536);
                }
                index = Words.size();
                break;
              }

            }
            // falls through into "end"
          }
          // End If closes a block and lowers IfLevel; at ES6IfLevel it also clears the build
          // switch that the plain Else set.
          case "end": {
            token = NextToken();
            if (PeekToken(index).equals("if")) {
              token = NextToken();
              tmpJS.append("}");
              if (aMethod.ES6IfLevel == aMethod.IfLevel) {
                this.ForBuild = 0;
                aMethod.LineForBuild = 0;
                aMethod.ES6IfLevel = -9999;
              }
              aMethod.IfLevel--;
            }
            if (PeekToken(index).equals("try")) {
              token = NextToken();
              tmpJS.append("}");
            }
            if (PeekToken(index).equals("select")) {
              token = NextToken();
              // When the previous line starts with return, the break would follow it and is left
              // out.
              if (LineBeforeResult.trim().startsWith("return")) {
                // don't care
              } else {
                // selects holds one flag per open Select, recording whether a Case has been
                // written; selectTeller indexes the innermost one. A break is written before each
                // later Case and at End Select, so the JS cases do not fall through.
                if (aMethod.selects.get(aMethod.selectTeller)) {
                  tmpJS.append("break;" + lineEnd);
                }
              }
              tmpJS.append("}");
              // End Select pops the innermost Select from selects.
              aMethod.selects.remove(aMethod.selectTeller);
              aMethod.selectTeller--;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "do": {
            token = NextToken();
            throughToken = true;
            token = PeekToken(index);
            if (token.equals("while")) {
              token = NextToken();
              // Do Until c becomes while (!(c)) {, and Loop closes either form with "}".
              JSAppend(tmpJS, "while (", "", "", throughToken, ") {");
            } else if (token.equals("until")) {
              token = NextToken();
              JSAppend(tmpJS, "while (!(", "", "", throughToken, ")) {");
            } else {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                StringBuilder SB = new StringBuilder();
                SB.append("[ERROR 08]: [" + FixModuleName(module.ModuleName)
                    + "," + methodName + ": " + LineNumber
                    + "] BANano does not support " + token + ".");
                BA.LogError(SB.toString());
                BA.Log("--> " + OriginalLine);
                BA.Log("--> " + "Current next: " + token + " --> Current index: "
                    + index);
                BA.Log("--> Current Translation: " + tmpJS.toString());
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "BANano does not support " + token + ".", -65536);
              }
              BA.Log("--> Method : " + aMethod.ToString());
              index = Words.size();
              break;
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "wait": {
            token = NextToken();
            token = NextToken();
            if (!token.equals("for")) {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                StringBuilder SB = new StringBuilder();
                SB.append("[ERROR 51]: [" + FixModuleName(module.ModuleName)
                    + "," + methodName + ": " + LineNumber
                    + "] Error in Wait For declaration.");
                BA.LogError(SB.toString());
                BA.Log("--> " + OriginalLine);
                BA.Log("--> " + "Current next: " + token + " --> Current index: "
                    + index);
                BA.Log("--> Current Translation: " + tmpJS.toString());
                BA.Log("--> Method : " + aMethod.ToString());
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "Error in Wait For declaration.", -65536);
              }
              index = Words.size();
              break;
            }
            // Any Wait For makes the enclosing method async.
            aMethod.NeedsAsync = true;
            token = NextToken();
            BANanoVariable OV = null;
            String WaitForArguments = "";
            BANanoMethod tmpMethod = null;
            BANanoVariable foundVar = null;
            String WFCType;
            // Parenthesised form: Wait For (sender) Complete (result As T). If the sender is a
            // local variable, its value is awaited. Otherwise it is looked up as a sub of this
            // module, which is then marked async and kept from clean-up. With Complete, the result
            // variable is added to the method with the given type.
            if (token.equals("(")) {
              token = NextToken();
              WFCType = token.toLowerCase();
              foundVar = aMethod.Variables.getOrDefault(WFCType, null);
              if (foundVar == null) {
                tmpMethod = module.Methods.getOrDefault(WFCType, null);
                if (tmpMethod != null) {
                  tmpMethod.NeedsAsync = true;
                  tmpMethod.IgnoreCleanUp = true;
                }
              }
              token = PeekToken(index);
              if (token.equals("(")) {
                WaitForArguments = ProcessLine("(", ")", throughToken);
              }
              // Skips the ")" and reads the word after it; only Complete binds a result variable.
              token = NextToken();
              token = NextToken();
              if (token.toLowerCase().equals("complete")) {
                token = NextToken();
                token = NextToken();
                OV = new BANanoVariable();
                OV.setB4JName(token);
                token = NextToken();
                token = NextToken();
                OV.setB4JType(module, token, false, aMethod);
                aMethod.Variables.put(OV.getB4JName(), OV.Clone());
              }
            } else {
              // Bare form: Wait For EventName. When there is no sub of that name, one is declared
              // from the rest of the line.
              WFCType = token.toLowerCase();
              if (token.equals("(")) {
                WaitForArguments = ProcessLine("(", ")", throughToken);
                token = NextToken();
              }
              tmpMethod = module.Methods.getOrDefault(WFCType, null);
              if (tmpMethod == null) {
                tmpMethod = ProcessMethodDeclarationWaitFor(WFCType);
                tmpMethod.NeedsAsync = true;
                tmpMethod.IgnoreCleanUp = true;
                // The wait is a state object WF_<name> on Self with State 0, awaited by a promise
                // that polls every 100 ms until State becomes 1. Resuming can therefore lag the
                // event by up to 100 ms. The stored parameters are then copied into local
                // variables of the same JS names.
                tmpJS.append(BANano.Self + "['WF_" + WFCType + "']={};" + BANano.Self + "['WF_" + WFCType + "'].State=0;");
                tmpJS.append("await new Promise(function(resolve) {var interval = setInterval(function() {if (_B['WF_" + WFCType + "'].State==1) {clearInterval(interval);resolve(_B['WF_" + WFCType + "'].Objects);}},100);});");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  tmpJS.append("var " + entry.getValue().getJSName() + "=" + BANano.Self + "['WF_" + WFCType + "']['" + entry.getValue().getJSName() +"'];");
                }
                StringBuilder SB2 = new StringBuilder();
                // The generated async function for the event stores its arguments on the module's
                // WF_<name> object and sets State to 1. It returns at once when no Wait For has
                // created that object. It is kept in ExtraJSMap under the event name.
                SB2.append("_banano_" + this.module.ModuleName.toLowerCase() + "." + WFCType + "=async function(");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  SB2.append(entry.getValue().getJSName() +  ",");
                }
                SB2.append(BANano.Self + ") {");
                SB2.append("if (_banano_" + this.module.ModuleName.toLowerCase() + "['WF_" + WFCType + "']==undefined) {return;}");
                for (Map.Entry<String, BANanoVariable> entry : tmpMethod.Variables.entrySet()) {
                  SB2.append("_banano_" + this.module.ModuleName.toLowerCase() + "['WF_" + WFCType + "']['" + entry.getValue().getJSName() + "']=" + entry.getValue().getJSName() +  ";");
                }
                SB2.append("_banano_" + this.module.ModuleName.toLowerCase() + "['WF_" + WFCType + "'].State=1;}\n");
                this.module.ExtraJSMap.put(WFCType, SB2.toString());
                // The state-object code is the whole translation of the line, and the common await
                // below is not reached.
                index = Words.size();
                break;
              } else {
                tmpMethod.NeedsAsync = true;
                tmpMethod.IgnoreCleanUp = true;
              }
            }
            index = Words.size();
            if (!WaitForArguments.equals("")) {
              WaitForArguments += ",";
            }
            // When the current method IsPromise, _BANp is passed ahead of Self. The same rule is
            // used for plain method calls and for CallSub.
            String promise = BANano.Self;
            if (aMethod.IsPromise) {
              promise = "_BANp" + "," + BANano.Self;
            }
            if (OV == null) {
              if (foundVar == null) {
                // Arguments come first and Self last: Wait For (Sub1(a)) gives await
                // <Self>['sub1'](<args>,<Self>).
                tmpJS.append("await " + BANano.Self + "['" + WFCType + "']("
                    + WaitForArguments + promise + ")");
              } else {
                tmpJS.append("await " + foundVar.getJSName());
              }
              break;
            }
            if (foundVar == null) {
              tmpJS.append(OV.getJSName() + "=await " + BANano.Self + "['" + WFCType + "']("
                  + WaitForArguments + promise + ")");
            } else {
              tmpJS.append(OV.getJSName() + "=await " + foundVar.getJSName());
            }
            break;
          }
          case "loop": {
            tmpJS.append("}");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "select": {
            token = NextToken();
            token = PeekToken(index);
            if (token.equals("case")) {
              token = NextToken();
            }
            // Both the selector and every case value are prefixed with "" +, so the switch
            // compares strings. Select on 1 therefore matches Case 1 and Case "1" alike.
            JSAppend(tmpJS, "switch (\"\" + ", "", "", true, ") {");
            // Opens a new entry in selects, marked false until its first Case.
            aMethod.selectTeller++;
            aMethod.selects.add(false);
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "case": {
            token = NextToken();
            if (LineBeforeResult.trim().startsWith("return")) {
              // don't care
            } else {
              if (aMethod.selects.get(aMethod.selectTeller)) {
                tmpJS.append("break;" + lineEnd);
              }
            }
            token = PeekToken(index);
            // A trailing colon is stripped so that "else:" still becomes default.
            if (token.endsWith(":")) {
              token = token.substring(0, token.length() - 1);
            }
            if (token.equals("else")) {
              token = NextToken();
              tmpJS.append("default:" + lineEnd);
            } else {
              String ProcessedLine = ProcessLine("", ":", true);
              // Several values become stacked labels sharing one body: Case 1, 2 gives case "" +
              // 1: followed by case "" + 2:.
              String[] vars = ProcessedLine.split(",");
              for (int x = 0; x < vars.length; x++) {
                String varName = vars[x];
                if (varName.endsWith(":")) {
                  varName = varName.substring(0, varName.length() - 1);
                }
                if (x < vars.length - 1) {
                  tmpJS.append("case \"\" + " + varName + ":" + lineEnd);
                } else {
                  tmpJS.append("case \"\" + " + varName + ":");
                }
              }
            }
            index = Words.size();
            LastProcessedControlWord = true;
            // Marks the innermost Select as having a Case, so the next Case or End Select writes
            // the break.
            aMethod.selects.set(aMethod.selectTeller, true);
            break;
          }
          case "for": {
            token = NextToken();
            token = PeekToken(index);
            String tmpSymbol2 = "++";
            String tmpSymbol1 = "<=";
            BANanoVariable OV = new BANanoVariable();
            OV.IsPrivate = true;
            if (token.equals("each")) {
              token = NextToken();
              String varToLoop = NextToken();
              token = NextToken();
              token = NextToken();
              OV.setB4JType(module, token, false, aMethod);
              token = NextToken();
              String listName = PeekToken(index);
              String restOfLine = ReadToEnd(index);
              // The loop form depends on how the line ends. .Values loops over keys with for..in
              // and reads each value, .Keys loops over Object.keys, and anything else loops by
              // index up to .length. The loop variable is the source name with a leading
              // underscore and is added to the method as a private variable.
              boolean IsValues = restOfLine.endsWith(".values");
              boolean IsKeys = restOfLine.endsWith(".keys");
              String Vars = ProcessLine("", "", true);
              BANanoVariable tmpVar = FindAsVariable(aMethod, listName);
              if (tmpVar == null) {
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  StringBuilder SB = new StringBuilder();
                  SB.append("[ERROR 07]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.LogError(SB.toString());
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token
                      + " --> Current index: " + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", -65536);
                }
                index = Words.size();
                break;
              }
              tmpVar.IsValues = IsValues;
              tmpVar.IsKeys = IsKeys;
              if (tmpVar.IsValues) {
                tmpJS.append("for (_" + varToLoop + "KEY in " + Vars + ") {"
                    + lineEnd);
                tmpJS.append(
                    "var _" + varToLoop + "=" + Vars + "[_" + varToLoop + "KEY];");
                OV.setB4JName(varToLoop);
                OV.IsValues = true;
                aMethod.Variables.put(varToLoop, OV);
              } else if (tmpVar.IsKeys) {
                tmpJS.append(
                    "var _" + varToLoop + "Keys = Object.keys(" + Vars + ");"
                        + lineEnd);
                tmpJS.append("for (var _" + varToLoop + "index=0;_" + varToLoop
                    + "index<_" + varToLoop + "Keys.length;_" + varToLoop
                    + "index++) {" + lineEnd);
                tmpJS.append("_" + varToLoop + "=_" + varToLoop + "Keys[_"
                    + varToLoop + "index];" + lineEnd);
                OV.setB4JName(varToLoop);
                aMethod.Variables.put(varToLoop, OV);
              } else {
                tmpJS.append(
                    "for (var _" + varToLoop + "index=0;_" + varToLoop
                        + "index<" + Vars + ".length;_" + varToLoop
                        + "index++) {" + lineEnd);
                tmpJS.append("_" + varToLoop + "=" + Vars + "[_" + varToLoop
                    + "index];");
                OV.setB4JName(varToLoop);
                aMethod.Variables.put(varToLoop, OV);
              }
            } else {
              // simple loop
              String varToLoop = NextToken();
              token = NextToken();
              String StartValue = ProcessLine("", "to", true);
              String EndValue;
              // check STEP
              if (Find(Words, "step") == -1) {
                EndValue = ProcessLine("", "", true);
              } else {
                EndValue = ProcessLine("", "step", true);
                String step = ProcessLine("", "", true);
                if (step.startsWith("-")) {
                  tmpSymbol1 = ">=";
                  tmpSymbol2 = "-=" + step.substring(1);
                } else {
                  tmpSymbol2 = "+=" + step;
                }
              }
              tmpJS.append(
                  "for (_" + varToLoop + "=" + StartValue + ";_"
                      + varToLoop + tmpSymbol1 + EndValue + ";_" + varToLoop
                      + tmpSymbol2 + ") {");
              OV.setB4JType(module, "int", false, aMethod);
              OV.setB4JName(varToLoop);
              aMethod.Variables.put(varToLoop, OV);
            }
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "datetime": {
            // Any DateTime use records that the DateTime helper is needed, even for members that
            // are then rejected.
            BANano.NeedsDateTime = true;
            this.module.ModuleNEEDS.put("DateTime", true);
            token = NextToken();
            // Consumes DateTime, the dot and the member name, and the switch works on the consumed
            // member.
            token = NextToken();
            token = NextToken();
            switch (token) {
              case "ticksperhour": {
                token = NextToken();
                tmpJS.append("DateTime.TicksPerHour()");
                break;
              }
              case "getdayofweek": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfWeek(", "(", ")", throughToken, ")");
                break;
              }
              case "getdayofyear": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfYear(", "(", ")", throughToken, ")");
                break;
              }
              case "gettimezoneoffsetat": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetTimeZoneOffsetAt(", "(", ")",
                    throughToken, ")");
                break;
              }
              case "getdayofmonth": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetDayOfMonth(", "(", ")", throughToken, ")");
                break;
              }
              case "dateparse": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.DateParse(", "(", ")", throughToken, ")");
                break;
              }
              case "ticksperday": {
                token = NextToken();
                tmpJS.append("DateTime.TicksPerDay()");
                break;
              }
              case "settimezone": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.SetTimeZone(", "(", ")", throughToken,
                    ")");
                break;
              }
              case "gethour": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetHour(", "(", ")", throughToken, ")");
                break;
              }
              case "getyear": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetYear(", "(", ")", throughToken, ")");
                break;
              }
              case "add": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Add(", "(", ")", throughToken, ")");
                break;
              }
              case "now": {
                tmpJS.append("DateTime.Now()");
                break;
              }
              case "date": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Date(", "(", ")", throughToken, ")");
                break;
              }
              case "time": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.Time(", "(", ")", throughToken, ")");
                break;
              }
              case "timeparse": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.TimeParse(", "(", ")", throughToken, ")");
                break;
              }
              case "timezoneoffset": {
                token = NextToken();
                tmpJS.append("DateTime.TimeZoneOffset()");
                break;
              }
              case "dateformat": {
                token = PeekToken(index);
                // Followed by "=" outside a condition, DateFormat is set; anywhere else, the
                // current format is read.
                if (!throughToken && (token.equals("=") || token.equals("=="))) {
                  token = NextToken();
                  JSAppend(tmpJS, "DateTime.SetDateFormat(", "(", ")", throughToken, ")");
                } else {
                  tmpJS.append("DateTime.GetDateFormat()");
                }
                break;
              }
              case "ticksperminute": {
                token = NextToken();
                tmpJS.append("DateTime.TicksPerMinute()");
                break;
              }
              case "timeformat": {
                token = PeekToken(index);
                if (!throughToken && (token.equals("=") || token.equals("=="))) {
                  token = NextToken();
                  JSAppend(tmpJS, "DateTime.SetTimeFormat(", "(", ")", throughToken, ")");
                } else {
                  tmpJS.append("DateTime.GetTimeFormat()");
                }
                break;
              }
              case "tickspersecond": {
                token = NextToken();
                tmpJS.append("DateTime.TicksPerSecond()");
                break;
              }
              case "getminute": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetMinute(", "(", ")", throughToken, ")");
                break;
              }
              case "getsecond": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetSecond(", "(", ")", throughToken, ")");
                break;
              }
              case "getmonth": {
                token = NextToken();
                JSAppend(tmpJS, "DateTime.GetMonth(", "(", ")", throughToken, ")");
                break;
              }
              default: {
                token = NextToken();
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  StringBuilder SB = new StringBuilder();
                  SB.append("[ERROR 04]: [" + FixModuleName(module.ModuleName)
                      + "," + methodName + ": " + LineNumber
                      + "] BANano does not support " + token + ".");
                  BA.LogError(SB.toString());
                  BA.Log("--> " + OriginalLine);
                  BA.Log("--> " + "Current next: " + token + " --> Current index: "
                      + index);
                  BA.Log("--> Current Translation: " + tmpJS.toString());
                  BA.Log("--> Method : " + aMethod.ToString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", -65536);
                }
                index = Words.size();
                break;
              }
            }
            break;
          }
          case "createmap": {
            token = NextToken();
            List<String> lColl = GetParamsCreateMap(throughToken);
            String MapText = "{";
            // The pairs are joined with ", " into an object literal; with no pairs the result is
            // {}.
            for (int x = 0; x < lColl.size(); x++) {
              if (x > 0)
                MapText += ", ";
              MapText += lColl.get(x);
            }
            tmpJS.append(MapText + "}");
            break;
          }
          case "lastexception": {
            token = NextToken();
            tmpJS.append("err");
            token = PeekToken(index);
            if (token.equals(".")) {
              token = NextToken();
              tmpJS.append("err.message");
              token = NextToken();
            }
            break;
          }
          case "catch": {
            token = NextToken();
            // The caught error is named err, and LastException reads it.
            tmpJS.append("} catch(err) {");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }
          case "try": {
            token = NextToken();
            tmpJS.append("try {");
            index = Words.size();
            LastProcessedControlWord = true;
            break;
          }

          case "sleep": {
            if (BANano.mShowWarningsUnsupportedForOldBrowsers
                && ForBuild != 2 && !BANano.IgnoreWarningsOldBrowsers) {
              DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                  "");
              if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                StringBuilder SB = new StringBuilder();
                SB.append("[WARNING]: [" + FixModuleName(module.ModuleName) + ","
                    + methodName + ": " + LineNumber
                    + "] The method Sleep will not work in old browsers!");
                BA.LogError(SB.toString());
              } else {
                Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                    "The method Sleep will not work in old browsers!",
                    -29696);
              }
            }
            token = NextToken();
            List<String> lColl = GetParams(1, throughToken);
            if (!aMethod.InPromiseThenElse.isEmpty() && !aMethod.InFetchThenElse.isEmpty()) {
              aMethod.NeedsAsync = true;
            }
            // Sleep returns at once, so anything after Sleep(...) on the same line is not
            // translated.
            return "await sleep(" + lColl.get(0) + ")";
          }

          case "callsub":
          case "callsubdelayed": {
            token = NextToken();
            List<String> lColl = GetParams(2, throughToken);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            // The target is looked up with the lower-cased sub name. When the caller IsPromise,
            // _BANp is passed, and a found callee is marked as a promise and records the caller
            // and module in UsedBy. An unresolved callee name is passed to MarkAllMethods.
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> t1;
                t1 = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (t1 == null) {
                  t1 = new LinkedHashMap<>();
                }
                t1.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), t1);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            // A target name ending in _<this module> means the module itself and becomes Self.
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self + "";
            }
            // The call is wrapped in an immediately invoked function that calls the sub only if
            // the object has a function under the lower-cased name. A missing sub or a null result
            // gives undefined. Returning here means tokens after the call on this line are not
            // translated.
            String t1 = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()](" + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            return t1;
          }
          case "callsub2":
          case "callsubdelayed2": {
            token = NextToken();
            List<String> lColl = GetParams(3, throughToken);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> t1;
                t1 = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (t1 == null) {
                  t1 = new LinkedHashMap<>();
                }
                t1.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), t1);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self + "";
            }
            // The argument loses its outer square brackets and goes ahead of _BANp and Self:
            // CallSub2(obj, "Done", x) calls the sub with (x, <Self>).
            String t1 = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]("
                + RemoveOuterSquareBrackets(lColl.get(2)) + "," + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            return t1;
          }
          case "callsub3":
          case "callsubdelayed3": {
            token = NextToken();
            List<String> lColl = GetParams(4, throughToken);
            String JSName = lColl.get(0);

            if (JSName.startsWith("\"")) {
              JSName = RemoveOuterQuotes(JSName).toLowerCase();
            }
            String SubParams = "";
            BANanoMethod tmpMethod = FindMethod(aMethod, true, JSName, lColl.get(1).toLowerCase());
            if (aMethod.IsPromise) {
              SubParams = "_BANp,";
              if (tmpMethod != null) {
                Map<String, Boolean> t1;
                t1 = tmpMethod.UsedBy.getOrDefault(aMethod.mB4JName.toLowerCase(), null);
                if (t1 == null) {
                  t1 = new LinkedHashMap<>();
                }
                t1.put(module.ModuleName, true);
                tmpMethod.UsedBy.put(aMethod.mB4JName.toLowerCase(), t1);
                tmpMethod.IsPromise = true;
              } else {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            } else {
              if (tmpMethod == null) {
                MarkAllMethods(aMethod, lColl.get(1).toLowerCase(), aMethod.IsPromise);
              }
            }
            if (JSName.endsWith("_" + this.module.ModuleName.toLowerCase())) {
              JSName = BANano.Self + "";
            }
            String t1 = "(function() {" + "if (typeof " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]===\"function\") {"
                + "var CSr = " + JSName + "[("
                + lColl.get(1) + ").toLowerCase()]("
                + RemoveOuterSquareBrackets(lColl.get(2)) + ","
                + RemoveOuterSquareBrackets(lColl.get(3)) + "," + SubParams + BANano.Self + ")" + ";if(CSr!=null) {return CSr}}})()";
            return t1;
          }
          default: {
            if (ShowDebug) {
              tmpSB = new StringBuilder();
              tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing a non-b4j keyword : " + token);
              BA.Log(tmpSB.toString());
            }
            token = NextToken();
            // A token wrapped in escaped quotes loses the backslash before each quote, so \"abc\"
            // becomes "abc".
            if (token.trim().startsWith("\\\"") && token.trim().endsWith("\\\"")) {
              tmpJS.append(token.substring(1, token.length() - 2) + "\"");
            } else if (token.startsWith("\u00f9{")) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline javascript : " + token);
                BA.Log(tmpSB.toString());
              }
              // An inline placeholder token is replaced by its stored text from ExtraJSMap. The
              // entry is then removed, so each placeholder is emitted once, and text starting with
              // a single quote is dropped. Service-worker, PHP and CSS text goes to the global
              // buffers instead of this line.
              if (this.module.ExtraJSMap.containsKey(token)) {
                String smart = GetJSSmartString(this.module.ExtraJSMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  tmpJS.append(smart);
                }
                this.module.ExtraJSMap.remove(token);
              }
            } else if (token.startsWith("\u00f9sw{")) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline Service Worker JavaScript : " + token);
                BA.Log(tmpSB.toString());
              }
              if (this.module.ExtraSWMap.containsKey(token)) {
                String smart = this.module.GetSWSmartString(this.module.ExtraSWMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.SWJS.append(smart);
                }
                this.module.ExtraSWMap.remove(token);
              }
            } else if (token.startsWith("\u00f9p{")) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline php : " + token);
                BA.Log(tmpSB.toString());
              }
              if (this.module.ExtraPHPMap.containsKey(token)) {
                String smart = this.module.GetPHPSmartString(this.module.ExtraPHPMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.PHP.append(smart);
                }
                this.module.ExtraPHPMap.remove(token);
              }
            } else if (token.startsWith("\u00f9c{")) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a inline css : " + token);
                BA.Log(tmpSB.toString());
              }
              if (this.module.ExtraCSSMap.containsKey(token)) {
                String smart = this.module.GetCSSSmartString(this.module.ExtraCSSMap.get(token));
                if (!smart.trim().startsWith("'")) {
                  BANano.CSS.append(smart);
                }
                this.module.ExtraCSSMap.remove(token);
              }
            } else if (isNumeric(token)) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a number : " + token);
                BA.Log(tmpSB.toString());
              }
              tmpJS.append(token);
            } else if (token.startsWith("{")) {
              if (ShowDebug) {
                tmpSB = new StringBuilder();
                tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Processing as a replaced string : " + token);
                BA.Log(tmpSB.toString());
              }
              tmpJS.append(GetString(token));
            } else {
              // Any other token must resolve as a variable, method or module, and its ProcessType
              // chooses how it is written.
              lastVar = FindAsVariable(aMethod, token);
              if (lastVar != null) {
                if (ShowDebug) {
                  tmpSB = new StringBuilder();
                  tmpSB.append("[" + module.ModuleName + ":" + LineNumber + "] Found as variable : " + lastVar.ToString());
                  BA.Log(tmpSB.toString());
                }
                switch (lastVar.ProcessType) {
                  case "METHODVAR": {
                    tmpJS.append(ProcessVariable(aMethod, lastVar, throughToken, "", "METHODVAR"));
                    break;
                  }
                  case "GLOBALMYCLASSVAR": {
                    // Globals declared on the class are reached through Self.
                    tmpJS.append(ProcessVariable(aMethod, lastVar, throughToken, BANano.Self + ".", "GLOBALMYCLASSVAR2"));
                    break;
                  }
                  case "METHOD": {
                    String tmpName = token;
                    String promise = BANano.Self;
                    if (aMethod.IsPromise) {
                      promise = "_BANp" + "," + BANano.Self;
                    }
                    if (PeekToken(index).equals("(")) {
                      token = NextToken();
                      String SubParams = ProcessLine("(", ")", throughToken);
                      if (!SubParams.equals("")) {
                        SubParams += ",";
                      }
                      // Arguments come first, then _BANp when the caller IsPromise, then Self:
                      // Foo(1) becomes <Self>.<name>(1,<Self>).
                      tmpJS.append(BANano.Self + "." + tmpName + "(" + SubParams + promise + ")");
                    } else {
                      tmpJS.append(BANano.Self + "." + tmpName + "(" + promise + ")");
                    }
                    ReturnMethod = this.module.Methods.getOrDefault(tmpName, null);
                    if (ReturnMethod != null && aMethod.IsPromise) {
                      ReturnMethod.IsPromise = true;
                    }
                    // A member chained after a call resolves against the method's declared return
                    // type. The method's first line is processed first so that this type is set.
                    while (PeekToken(index).equals(".")) {
                      if (ReturnMethod != null) {
                        if (ReturnMethod.Lines.size() > 0) {
                          ReturnMethod.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (!ReturnMethod.ReturnValue.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        lastVar = this.FindAsVariable(aMethod, ReturnMethod.ReturnValue.getB4JType());
                        if (lastVar != null) {
                          this.ReturnMethod.ReturnValue.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnMethod.ReturnValue.ProcessType = lastVar.ProcessType;
                        }
                        tmpJS.append(ProcessVariable(aMethod, ReturnMethod.ReturnValue, throughToken, "", "METHOD"));
                      }
                    }
                    break;
                  }
                  case "CLASS":
                  case "MAIN":
                  case "MODULE": {
                    String varType = lastVar.ProcessType;
                    // the name already holds the module itself
                    if (lastVar.getB4JName().endsWith("_" + module.ModuleName.toLowerCase())) {
                      tmpJS.append(BANano.Self);
                      break;
                    }
                    // A class-typed global of this class is reached through Self.
                    if (varType.equals("CLASS") && lastVar.OrigProcessType.equals("GLOBALMYCLASSVAR")) {
                      tmpJS.append(ProcessVariable(aMethod, lastVar, throughToken, BANano.Self + ".", "CLASS: GLOBALMYCLASSVAR"));
                    } else {
                      tmpJS.append(ProcessVariable(aMethod, lastVar, throughToken, "", varType));
                    }
                    // Chained members continue from ReturnVariable, or failing that from
                    // ReturnMethod's return value. When the output already ends with a dot and the
                    // type is not String, the next token is consumed before the member is written.
                    while (PeekToken(index).equals(".")) {
                      if (ReturnVariable != null) {
                        lastVar = this.FindAsVariable(aMethod, ReturnVariable.getB4JType());
                        if (lastVar != null) {
                          this.ReturnVariable.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnVariable.ProcessType = lastVar.ProcessType;
                        }
                        if (!ReturnVariable.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        tmpJS.append(ProcessVariable(aMethod, ReturnVariable, throughToken, "", varType + ": ReturnVariable"));
                      } else if (ReturnMethod != null) {
                        lastVar = this.FindAsVariable(aMethod, ReturnMethod.ReturnValue.getB4JType());
                        if (lastVar != null) {
                          this.ReturnMethod.ReturnValue.OrigProcessType = lastVar.OrigProcessType;
                          this.ReturnMethod.ReturnValue.ProcessType = lastVar.ProcessType;
                        }
                        if (ReturnMethod.Lines.size() > 0) {
                          ReturnMethod.Lines.get(0).ProcessMethodDeclaration();
                        }
                        if (!ReturnMethod.ReturnValue.getB4JType().equalsIgnoreCase("string")
                            && tmpJS.toString().endsWith(".")) {
                          token = NextToken();
                        }
                        tmpJS.append(
                            ProcessVariable(aMethod, ReturnMethod.ReturnValue, throughToken, "", varType + ": ReturnMethod.ReturnValue"));
                      }
                    }
                    break;
                  }
                  default: {
                    // An unresolved name is written wrapped in % signs and the rest of the line is
                    // skipped.
                    tmpJS.append("%" + token + "%");
                    DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                        "");
                    if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                      StringBuilder SB = new StringBuilder();
                      SB.append("[ERROR 20]: ["
                          + FixModuleName(module.ModuleName)
                          + ","
                          + methodName
                          + ": "
                          + LineNumber
                          + "] "
                          + token
                          + " is not supported in BANano!");
                      BA.LogError(SB.toString());
                      BA.Log("--> " + OriginalLine);
                      BA.Log("--> " + "Current next: " + token + " --> Current index: " + index);
                      BA.Log("--> Current Translation: " + tmpJS.toString());
                      BA.Log("--> Var : " + lastVar.ToString());
                      BA.Log("--> Method : " + aMethod.ToString());
                    } else {
                      Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                          "BANano does not support " + token + ".", -65536);
                    }
                    index = Words.size();
                    break;
                  }
                }
              } else {
                tmpJS.append("%" + token + "%");
                StringBuilder ERRSB = new StringBuilder();
                DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber),
                    "");
                if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
                  ERRSB.append("[ERROR 21]: ["
                      + FixModuleName(module.ModuleName) + "," + methodName + ": "
                      + LineNumber + "] " + token + " is not supported in BANano!"
                      + "\n");
                  ERRSB.append("--> " + OriginalLine + "\n");
                  ERRSB.append("--> " + "Current next: " + token
                      + " --> Current index: " + index + "\n");
                  ERRSB.append(
                      "--> Current Translation: " + tmpJS.toString() + "\n");
                  ERRSB.append("--> Method : " + aMethod.ToString());
                  BA.LogError(ERRSB.toString());
                } else {
                  Common.LogImpl(BANano.DebugPrefix + DebugMapLine,
                      "BANano does not support " + token + ".", -65536);
                }
                index = Words.size();
              }
            }
            break;
          }
        }
        token = PeekToken(index);
      }
    } catch (Exception e) {
      // An exception ends the line: it is logged with the position, index moves to the end of the
      // line, and the partial translation is returned.
      DebugMapLine = module.DebugMap.getOrDefault("" + (LineNumber), "");
      if (DebugMapLine.equals("") || BANano.DebugPrefix.equals("")) {
        BA.LogError("[ERROR 99]: [" + FixModuleName(module.ModuleName) + ","
            + methodName + ": " + LineNumber + "]");
        BA.Log("--> " + OriginalLine);
        BA.Log("--> " + "Current next: " + token + " --> Current index: " + index);
        BA.Log("--> Current Translation: " + tmpJS.toString());
        BA.Log("--> Method : " + aMethod.ToString());
      } else {
        Common.LogImpl(BANano.DebugPrefix + DebugMapLine, "BANano Fatal Error", -65536);
      }
      index = Words.size();
      e.printStackTrace();
      return tmpJS.toString();
    }
  }
}
