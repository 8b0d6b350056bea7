package com.ab.banano;

import anywheresoftware.b4a.BA;

@BA.Hide 
public class BANanoLine {
    
    protected BANanoModule module = null;
		
	protected String FixModuleName(String name) {
	  String moduleName = module.ModuleName;
	  if (module.ModuleName.toLowerCase().equals(BANano.b4jName.toLowerCase())) {
		moduleName = "Main";
		}
	  return  moduleName;		
	}
		
	// Converts an XUI color expression (numeric value, named color, ARGB or RGB) to a CSS color
	protected String XUIColor(String color) {
	    // Parentheses are stripped first, so "xui.Color_ARGB(128,10,20,30)" reaches the prefix
	    // checks below as "Color_ARGB128,10,20,30".
	    color = color.replace("(", "").replace(")", "");
		if (this.isNumeric(color) == true) {
	        int d = Integer.parseInt(color);
			// The alpha byte is masked off, so -16777216 (opaque black) gives "#000000".
			return String.format("#%06X", (0xFFFFFF & d));
	 	}

		int i = 0;
		i = color.indexOf(".");
		// Only text after the first dot is matched, so "xui.Color_Red" and "Color_Red" map alike.
		if (i >= 0) {
			color = color.substring(i + 1);
		}
		switch(color.toLowerCase()) {
			case "color_transparent": return "#00000000";
			case "color_black": return "#000000";
			case "color_darkgray": return "#666666";
			case "color_gray": return "#999999";
			case "color_lightgray": return "#cccccc";
			case "color_white": return "#ffffff";
			case "color_red": return "#ff0000";
			case "color_magenta": return "#ff00ff";
			case "color_green": return "#00ff00";
			case "color_yellow": return "#ffff00";
			case "color_blue": return "#0000ff";
			case "color_cyan": return "#00ffff";

			default:
				if (color.toLowerCase().startsWith("color_argb")) {
					color = color.toLowerCase().replace("color_argb", "").replace(")", "");
					String[] colors = color.split(",");
					// Alpha scales from 0–255 to CSS 0–1; 128 gives about 0.502.
					Double alpha = Double.parseDouble(colors[0]) / 255;
					return "rgba(" + colors[1] + "," + colors[2] + "," + colors[3] + "," + alpha.toString() + ")";
				} else {
					if (color.toLowerCase().startsWith("color_rgb")) {
						color = color.toLowerCase().replace("color_rgb", "").replace(")", "");
						return "rgb(" + color + ")";
					} else {
						// Unrecognized names fall back to black.
						return "#000000";
					}
				}
		}
    }
   
}
