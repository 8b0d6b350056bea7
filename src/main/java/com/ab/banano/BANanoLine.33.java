package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@BA.Hide
public class BANanoLine {
	protected int LineNumber;
	protected List<String> Words = new ArrayList<String>();
	protected int index = 0;
	protected BANanoModule module = null;
	protected String methodName = "";
	protected boolean ShowDebug = false;
	
	protected List<String> GetParams(int CountParams, boolean toJSON) {
		if (ShowDebug) {
			if (index - 1 >= 0)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] GetParams(" + CountParams + ") from: " + Words.get(index -1) + "\n");
			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Current index: " + index + "\n");
		}

		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		for (int i =0; i < CountParams; i++) {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + "\n");

			result = ProcessLineUntil("", "", toJSON, endIndex);
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			// A comma separates parameters; after the last one the cursor is left on ")".
			if (PeekToken(index).equals(",")) {
				NextToken();
			}

		}
		// Consumes the closing ")" after the last parameter has been read.
		NextToken();
		return list;
	}

	protected List<String> GetParamsIif(int CountParams, boolean toJSON) {
		if (ShowDebug) {
			if (index - 1 >= 0)
				BA.Log("[" + module.ModuleName + ":" + LineNumber + "] GetParams(" + CountParams + ") from: " + Words.get(index -1) + "\n");
			BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Current index: " + index + "\n");
		}

		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		for (int i =0; i < CountParams; i++) {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + "\n");

			if (i == 0) {
				// the condition is always on
				result = ProcessLineUntil("", "", true, endIndex);
			} else {
				result = ProcessLineUntil("", "", toJSON, endIndex);
			}
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			if (PeekToken(index).equals(",")) {
				NextToken();
			}

		}
		NextToken();
		return list;
	}

	protected List<String> GetParamsCreateMap(boolean toJSON) {
		List<String> list = new ArrayList<String>();
		// Read '('
		NextToken();
		int endIndex = 0;
		String result ="";
		do {
			endIndex = FindEndNextParam();
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Found end param index: " + endIndex + " " + PeekToken(endIndex) + "\n");

			result = ProcessLineUntil("", "", toJSON, endIndex);
			if (ShowDebug) BA.Log("[" + module.ModuleName + ":" + LineNumber + "] Result param: " + result + "\n");

			list.add(result);
			if (PeekToken(index).equals(",")) {
				NextToken();
			} else if (PeekToken(index).equals(")") || PeekToken(index).equals("")) {
				// We are done
				NextToken();
				break;
			}
		} while (true);
		return list;
	}

	/**
	 * Scans forward from the cursor without moving it. It returns the position of the first ",",
	 * of a ")" with no matching "(" since the start, or of the end of the words. For "a ( b ) )"
	 * it returns start + 4, the second ")".
	 */
	protected int FindEndNextParam() {
		int tmpIndex = index;
		int offset = 0;
		int openParenthesys = 0;
		String token = PeekToken(tmpIndex);

		do {
			switch (token) {
			case ",":
				return tmpIndex + offset;
			case "(":
				openParenthesys++;
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			case ")":
				openParenthesys--;
				if (openParenthesys < 0)
					return tmpIndex + offset;
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			// PeekToken yields "" past the last word, so the scan always stops.
			case "":
				return tmpIndex + offset;
			default:
				offset++;
				token = PeekToken(tmpIndex + offset);
				break;
			}
		
		} while (true);

	}

	/**
	 * Returns toFind1 if any word from FromIndex on equals it, otherwise "".
	 */
	protected String PeekFirstToken(int FromIndex, String toFind1) {
		String result = "";
		int pos = Integer.MAX_VALUE;
		for (int index=FromIndex; index < Words.size(); index++) {
			if (Words.get(index).equals(toFind1)) {
				if (index < pos) {
					pos = index;
					result = toFind1;
				}
			}
		}
		return result;
	}

	/**
	 * Searches from this line's cursor, even for a different list.
	 */
	protected int Find(List<String> list_words, String find) {
		for (int index=this.index; index < list_words.size(); index++) {
			if (list_words.get(index).equals(find))
				return index;
		}
		return -1;
	}
	
	protected String GetString(String px) {
		// An unknown key falls back to the key text itself.
		String ret = module.Strings.getOrDefault(px, px);
		List<String> smartVars = ExtractSmartVariables(ret);
		for (String smartVar: smartVars) {
			String sv = module.SmartStringVariables.getOrDefault(smartVar, null);
			BANanoLine tmp = module.BuildLineForSmartStringVariable(sv);
			// The sub-line is processed under the caller's method name.
			tmp.methodName = this.methodName;
			ret = ret.replace(smartVar, tmp.ProcessLine("", "", true));
		}

		ret = ret.replace("SPECIALJQUERYDOLLAR", "$");
		// Lines split on ~BR~ are trimmed and joined with no separator: "[BANCLEAN] a ~BR~ b"
		// gives "\"ab\"".
		if (ret.trim().startsWith("[BANCLEAN]")) {
			ret = ret.replace("[BANCLEAN]", "").trim();
			String[] lines = ret.split("~BR~");
			StringBuilder builder = new StringBuilder();
			for (String s : lines) {
				builder.append(s.trim());
			}
			ret = "\"" + builder.toString() + "\"";

		} else if (ret.trim().startsWith("[BANRAW]")) {
			ret = ret.replace("[BANRAW]", "").trim();
			String[] lines = ret.split("~BR~");
			StringBuilder builder = new StringBuilder();
			for (String s : lines) {
				builder.append(s.trim());
			}
			ret = builder.toString();
			ret = ret.replaceAll("\"", "\\\"");
			ret = "\"" + ret + "\"";

		} else {
			// ~BR~ becomes the two-character escape \n inside the quoted literal, while
			// GetJSSmartString inserts a real newline.
			ret = ret.replace("~BR~", "\\n");
			ret = "\"" + ret + "\"";
		}
		return ret;
	}

	protected String GetJSSmartString(String ret) {
		List<String> smartVars = ExtractSmartVariables(ret);
		for (String smartVar: smartVars) {
			String sv = module.SmartStringVariables.getOrDefault(smartVar, null);
			BANanoLine tmp = module.BuildLineForSmartStringVariable(sv);
			tmp.methodName = this.methodName;
			ret = ret.replace(smartVar, tmp.ProcessLine("", "", true));
		}
		ret = ret.replace("~BR~", "\n");
		return ret;
	}

	protected List<String> ExtractSmartVariables(String input) {
		List<String> result = new ArrayList<String>();
		String startPattern = "{~";
		String endPattern = "}";

		// The match is non-greedy, so "{~a}x{~b}" yields "{~a}" and "{~b}" separately; repeats are
		// kept.
		String regex = Pattern.quote(startPattern) + "(.*?)" + Pattern.quote(endPattern);
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);

		Matcher m = p.matcher(input);
		while (m.find()) {
			result.add(startPattern + m.group(1) + endPattern);
		}		

		return result;
	}

	/**
	 * Accepts anything Double.parseDouble does, such as "1e3" or "NaN"; null gives false.
	 */
	protected boolean isNumeric(String strNum) {
		try {
			double d = Double.parseDouble(strNum);
		} catch (NumberFormatException | NullPointerException nfe) {
			return false;
		}
		return true;
	}

	protected void JSAppend(StringBuilder tmpJS, String value, String fromToken, String toToken, boolean toJSON, String endValue) {
		tmpJS.append(value);
		tmpJS.append (ProcessLine(fromToken, toToken, toJSON));
		tmpJS.append(endValue);
	}

	/**
	 * Stops on toToken without consuming it; an empty toToken copies every remaining word.
	 */
	protected void CopyWordsUntilNotIncluded(BANanoLine resultLine, String toToken) {
		if (toToken.equals("")) {
			while (index < Words.size()) {
				resultLine.Words.add(Words.get(index));
				index++;
			}
		} else {
			while (index < Words.size()) {
				if (Words.get(index).equals(toToken)) 
					return;
				resultLine.Words.add(Words.get(index));
				index++;
			}
		}
	}
	
	protected int NextTokenIndexAfter(String token) {
		for (int index = this.index; index < Words.size(); index++) {
			if (Words.get(index).equals(token))
				return index + 1;
		}
		// Not found gives one past the end, where PeekToken returns "".
		return Words.size() + 1;
	}

	/**
	 * Past the end it returns "" without advancing; "me" reads as the lowercase module name.
	 */
	protected String NextToken() {
		if (index < Words.size()) {
			String result = Words.get(index);
			if (result.equals("me"))
				result = module.ModuleName.toLowerCase();
			index++;
			return result;

		} else {
			return "";
		}
	}

	// Does not map "me" to the lowercase module name
	protected String PeekTokenPure(int tmpIndex) {
		if (tmpIndex < Words.size()) {
			String result = Words.get(tmpIndex);
			return result;

		} else {
			return "";
		}
	}

	protected String PeekToken(int tmpIndex) {
		if (tmpIndex < Words.size()) {
			String result = Words.get(tmpIndex);
			if (result.equals("me"))
				result = module.ModuleName.toLowerCase();
			return result;

		} else {
			return "";
		}
	}

	/**
	 * Words are joined with no separator.
	 */
	protected String ReadToEnd(int tmpIndex) {
		String result = "";
			for (int t1= tmpIndex; t1<Words.size(); t1++) {
				result += Words.get(t1);
			}
			return result;
	}

	/**
	 * Only the first character is checked; the last character is dropped either way.
	 */
	protected String RemoveOuterQuotes(String myString) {
		if (myString.startsWith("\"")) {
			return myString.substring(1, myString.length() - 1);
		} else {
			return myString;
		}
	}

	protected String RemoveOuterSquareBrackets(String myString) {
		if (myString.startsWith("[")) {
			return myString.substring(1, myString.length() - 1);
		} else {
			return myString;
		}
	}

	/**
	 * An input shorter than two characters throws.
	 */
	protected String RemoveOuters(String myString) {
		return myString.substring(1, myString.length() - 1);
	}

	public static int[] HexToColor(String hex) {

		// Needs at least eight hex digits; the first pair moves to the end, so "FF102030" gives
		// {16, 32, 48, 255}.
		hex  = hex.substring(2,8) + hex.substring(0,2);

		int[] result = new int[4];
		result[0] = Integer.valueOf(hex.substring(0, 2 ), 16);
		result[1] = Integer.valueOf(hex.substring(2, 4), 16);
		result[2] = Integer.valueOf(hex.substring(4, 6), 16);
		result[3] = Integer.valueOf(hex.substring(6, 8), 16);

		return result;
	}

}
