/*
 * Parses one B4X source module into numbered, tokenized lines, groups them into per-sub method
 * objects, global variables and side tables, then writes the module's JavaScript function. Prepare
 * (or PrepareForLib) runs first: in debug mode it fills DebugMap from generated Java sources, then
 * BuildLinesFromString lifts #If JavaScript, SWJavaScript, CSS and PHP blocks, B4J branches, smart
 * strings and string literals into maps keyed by placeholders before splitting the rest into
 * BANanoLine words. ExtractMethodsAndGlobalVariables groups those lines by Sub, Convert runs each
 * method's conversion, and Build assembles the output, caching it per build mode in FinalJS. The
 * counters and placeholder maps are instance state shared by these steps, and the Get*SmartString
 * methods read them back during Build.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Regex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance covers a single module: its file path, its type and every map that the parsing and
 * build steps fill.
 */
@BA.Hide
public class BANanoModule {
	protected String ModuleName = "";
	protected String FilePath = "";
	/**
	 * Set to "MAIN" by the constructor for a .b4j path; otherwise set once to "CLASS" or "MODULE"
	 * by the first class_globals or process_globals sub found. Build chooses the function name and
	 * the self variable from it.
	 */
	protected String TypeModule = "";
	
	
	/**
	 * Maps a placeholder key such as {0} to the text of a string literal or smart string; filled
	 * by ExtractSmartStrings and ExtractStrings.
	 */
	protected Map<String,String> Strings = new LinkedHashMap<String,String>();
	/**
	 * Maps a {~n} key to the lowercased expression found inside ${...}; filled by the PrepareVars
	 * methods and substituted back by the Get*SmartString methods.
	 */
	protected Map<String,String> SmartStringVariables = new LinkedHashMap<String,String>();
	/**
	 * Read by Build, which writes each entry unless its B4J type is "banano" or its name is a key
	 * of ExtraGlobalVars.
	 */
	protected Map<String,BANanoVariable> GlobalVariables = new LinkedHashMap<String,BANanoVariable>();
	/**
	 * Keyed by lowercased sub name in source order; subs marked Ignore (the globals subs, AppStart
	 * and Application_Error) are not stored.
	 */
	protected Map<String,BANanoMethod> Methods = new LinkedHashMap<String,BANanoMethod>();
	/**
	 * One BANanoLine per logical source line after continuation lines are joined;
	 * BuildLinesFromString appends to it and ExtractMethodsAndGlobalVariables reads it.
	 */
	protected List<BANanoLine> Lines = new ArrayList<BANanoLine>();
	
	/**
	 * Each Extra map pairs the placeholder left in the source with the body of a lifted #If block;
	 * Build writes the JS entries after the module function and sends the CSS entries to
	 * BANano.CSS.
	 */
	protected Map<String,String> ExtraJSMap = new LinkedHashMap<String,String>();
	protected Map<String,String> ExtraSWMap = new LinkedHashMap<String,String>();
	protected Map<String,String> ExtraPHPMap = new LinkedHashMap<String,String>();
	protected Map<String,String> ExtraCSSMap = new LinkedHashMap<String,String>();
	/**
	 * Build checks the "WS" key here before adding its window.bananoWS helper functions.
	 */
	protected Map<String,Boolean> ModuleNEEDS = new LinkedHashMap<String,Boolean>();
	/**
	 * The DependsOn maps are copied entry by entry into the clone made by CloneForOPT.
	 */
	protected Map<String,BANanoAsset> DependsOnCSS = new LinkedHashMap<String,BANanoAsset>();
	protected Map<String,BANanoAsset> DependsOnJS = new LinkedHashMap<String,BANanoAsset>();
	protected Map<String,BANanoAsset> DependsOnES6 = new LinkedHashMap<String,BANanoAsset>();
	protected Map<String,BANanoAsset> DependsOnOTHER = new LinkedHashMap<String,BANanoAsset>();
	/**
	 * Printed as name: value lines by ShowDependsOn.
	 */
	protected Map<String,Boolean> DependsOnLibraries = new LinkedHashMap<String,Boolean>();
	/**
	 * Build leaves out any global variable whose B4J name is a key here.
	 */
	protected Map<String,Boolean> ExtraGlobalVars = new LinkedHashMap<String,Boolean>();
	/**
	 * Values are ready JavaScript text that Build appends inside the module function, after all
	 * methods.
	 */
	protected Map<String,String> LayoutLoaders = new LinkedHashMap<String,String>();
	
	/**
	 * Next number for {n} keys in Strings. ExtractSmartStrings resets it to 0 and ExtractStrings
	 * continues from where it stopped, so smart and plain strings of one pass get different keys.
	 */
	protected int counter = 0;
	/**
	 * Next number for {~n} keys; nothing here resets it, so every ${...} of the module gets its
	 * own key.
	 */
	protected int varCounter = 0;
	/**
	 * Each #If block kind has its own counter; the key prefixes (ù{, ùsw{, ùp{, ùc{) keep JS block
	 * 0 and CSS block 0 apart.
	 */
	protected int JSCounter = 0;
	protected int SWCounter = 0;
	protected int PHPCounter = 0;
	protected int CSSCounter = 0;
	
	/**
	 * Used by ltrim and rtrim; \s also matches tabs and line breaks.
	 */
	private static final Pattern leadingSpaces = Pattern.compile("^\\s+");
    private static final Pattern trailingSpaces = Pattern.compile("\\s+$");
    
    //markers around the line numbers of the source
    private static final String LINE_NUM_START = "\u00b5\u00b5LN{";
    /**
     * Both markers are passed through Pattern.quote wherever they go into a regex, because they
     * contain braces.
     */
    private static final String LINE_NUM_END = "}LN\u00b5\u00b5";
    
    protected Map<String,String> mqttVars = new LinkedHashMap<String,String>();
    protected Map<String,String> mqttVarsSSL = new LinkedHashMap<String,String>();
    protected Map<String,String> dbVars = new LinkedHashMap<String,String>();
    protected Map<String,String> dbVarsDB = new LinkedHashMap<String,String>();
    /**
     * Filled by Prepare in debug mode: the key is a BA.debugLineNum value from the module's
     * _subs_0.java, the value the paired RDebugUtils.currentLine value from the module's .java
     * file.
     */
    protected Map<String,String> DebugMap = new LinkedHashMap<String,String>();
    
    protected int mqttTeller = 0;
    protected int dbTeller = 0;
    
    /**
     * Returned by LibName as long as FromB4XLibName keeps its default value.
     */
    private String libraryPrefix = "";
    
    /**
     * Source text parsed instead of a file when FilePath is empty.
     */
    protected String TypeDeclaration ="";
    
    //List of Modules using us
    protected Map<String,Map<String,String>> UsedByModule = new LinkedHashMap<String,Map<String,String>>();
    /**
     * Names of modules this one uses; AddUsedModulesByUsedModules also adds, transitively, the
     * modules those use to the main module's map.
     */
    protected Map<String,Boolean> UsesModules = new LinkedHashMap<String,Boolean>();
    
    protected boolean FromB4XLib = false;
    /**
     * The default "BANanoApp" tells LibName to fall back to libraryPrefix.
     */
    protected String FromB4XLibName = "BANanoApp";
    
    //---- optimization vars ----
    protected String HTML_NAME = "";
    protected String JAVASCRIPT_NAME = "";
    protected String FinalHTML = "";
    /**
     * Build output per buildFor value; an empty entry counts as not yet built.
     */
    protected Map<Integer,String> FinalJS = new LinkedHashMap<Integer,String>();
    /**
     * Set when a sub named BANano.EventName plus _ready is found.
     */
    protected boolean HasReady = false;
    protected boolean DoNotMerge = false;
    
    public BANanoModule(String filepath,String modulename,String mLibName) {    	
		
    	FilePath = filepath;
    	ModuleName = modulename;
    	libraryPrefix = mLibName;
    	
    	// Only a .b4j path sets the type here; other modules get theirs later from their globals
    	// sub.
    	if (filepath.endsWith(".b4j")) {
    		TypeModule ="MAIN";
    	}
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    public BANanoModule(String mLibName) {
    	// Leaves path, name and type empty; CloneForOPT sets them right after.
    	libraryPrefix = mLibName;
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    public BANanoModule CloneForOPT() {
    		
		// Builds a fresh module for the optimized build with the same identity, dependency maps
		// and methods. Map entries point to the same value objects, while each method gets its own
		// copy through BANanoMethod.CloneForOPT. Maps not copied here, such as Strings,
		// SmartStringVariables, GlobalVariables, Lines, the Extra maps, LayoutLoaders and FinalJS,
		// start empty in the clone.
		BANanoModule m = new BANanoModule(libraryPrefix);
		
		m.ModuleName = ModuleName;
		m.FilePath = FilePath;
		m.TypeModule = TypeModule;
		
		//List of Modules using us
	    for(Entry<String, Map<String,String>> entry : UsedByModule.entrySet()) {					
	    	m.UsedByModule.put(entry.getKey(), entry.getValue());				 
	    }
	    
	    for(Entry<String, Boolean> entry : UsesModules.entrySet()) {					
	    	m.UsesModules.put(entry.getKey(), entry.getValue());				 
	    }
	    
	    for(Entry<String, Boolean> entry : ModuleNEEDS.entrySet()) {					
	    	m.ModuleNEEDS.put(entry.getKey(), entry.getValue());				 
	    }
		
		for(Entry<String, BANanoAsset> entry : DependsOnCSS.entrySet()) {					
			m.DependsOnCSS.put(entry.getKey(), entry.getValue());				 
		}
		
		for(Entry<String, BANanoAsset> entry : DependsOnJS.entrySet()) {					
			m.DependsOnJS.put(entry.getKey(), entry.getValue());				 
		}
		
		for(Entry<String, BANanoAsset> entry : DependsOnES6.entrySet()) {					
			m.DependsOnES6.put(entry.getKey(), entry.getValue());				 
		}
		
		for(Entry<String, BANanoAsset> entry : DependsOnOTHER.entrySet()) {					
			m.DependsOnOTHER.put(entry.getKey(), entry.getValue());				 
		}
		
		for(Entry<String, Boolean> entry : DependsOnLibraries.entrySet()) {					
			m.DependsOnLibraries.put(entry.getKey(), entry.getValue());				 
		}
				
		//The methods
		for(Entry<String,BANanoMethod> rec : Methods.entrySet()) {
		  	 BANanoMethod meth = rec.getValue();
		  	 m.Methods.put(rec.getKey(), meth.CloneForOPT());			 
		}
		
		m.FromB4XLibName = FromB4XLibName;
		m.HasReady = HasReady;
		m.DoNotMerge = DoNotMerge;
			 	
	 	return m;
	}
    
    //------------------------------------------------------------------------------------------------------------
    
    public void AddUsesModules(BANanoModule mainmodule) {
    	// The recursive calls add to mainmodule.UsesModules, which may be this very map, so a copy
    	// is iterated to avoid a ConcurrentModificationException while it grows.
    	LinkedHashMap<String,Boolean> modlist = new LinkedHashMap<String,Boolean>();
    	
    	for(Entry<String, Boolean> entry : UsesModules.entrySet()) {					
    		modlist.put(entry.getKey(), entry.getValue());				 
		}
    	
    	for(Entry<String, Boolean> entry : modlist.entrySet()) {	
    		// Names not present in BANano.BANanoModules are passed over.
    		BANanoModule m = BANano.BANanoModules.get(entry.getKey());
    		if (m != null) {
    			m.AddUsedModulesByUsedModules(mainmodule);
    		}
		}
    }
    
    //------------------------------------------------------------------------------------------------------------

    protected void AddUsedModulesByUsedModules(BANanoModule mainmodule) {
    	
    	// Depth-first walk. A name is added to the main module only when it is not already there,
    	// and only a newly added one is visited further, which stops cycles: if B uses C and C
    	// uses B, visiting C finds B already recorded and goes no deeper.
    	for(Entry<String, Boolean> entry : UsesModules.entrySet()) {					
    		
    		if (mainmodule.UsesModules.containsKey(entry.getKey()) == false) {
    			mainmodule.UsesModules.put(entry.getKey(), true);
    			BANanoModule m = BANano.BANanoModules.get(entry.getKey());
        		if (m != null) {
        			m.AddUsedModulesByUsedModules(mainmodule);
        		}
    		}				 
		}   	
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    protected void ShowDependsOn() {
      // Logs a dump of DependsOnLibraries under a header line with the module name and type.
      StringBuilder sb = new StringBuilder();
      sb.append("==== " + ModuleName + " (" + TypeModule  + ") ====\n");
      
      for(Entry<String, Boolean> entry : DependsOnLibraries.entrySet()) {  	  		    	
    	sb.append(entry.getKey() + ": " + entry.getValue() + "\n");   	  	  
      }
      
      sb.append("===================\n");
  	  BA.Log(sb.toString());
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    public String ToString(boolean nostring) {
        // Debug text dump; nostring true leaves out the Strings and smart string sections.
        StringBuilder sb = new StringBuilder();
        sb.append("==== " + ModuleName + " (" + TypeModule  + ") ====\n");
        
        if (nostring == false) {
           sb.append("---- Strings ----\n");
           for(Entry<String, String> entry : Strings.entrySet()) {  	  		    	
        	 sb.append(entry.getKey() + ": " + entry.getValue() + "\n");   	  	  
           }
           sb.append("---- SmartString Variables ----\n");
           for(Entry<String, String> entry : SmartStringVariables.entrySet()) {  	  		    	
        	 sb.append(entry.getKey() + ": " + entry.getValue() + "\n");   	  	  
           } 
        }
        
        sb.append("---- Global Variables ----\n");
        for(Entry<String, BANanoVariable> entry : GlobalVariables.entrySet()) {  	  		    	
           sb.append(entry.getKey() + ": " + entry.getValue().ToString() + "\n");   	  	  
        }
        
        sb.append("---- Methods ----\n");
        for(Entry<String, BANanoMethod> entry : Methods.entrySet()) {
       	  sb.append(entry.getKey() + ":\n");
       	  sb.append(entry.getValue().ToString() + ":\n");
       	  
        }
        sb.append("===================\n");
    	return sb.toString();
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    public String ToStringUsedBy() {
    	StringBuilder sb = new StringBuilder();
        sb.append("Module " + ModuleName + ":\n");
        
        for(Entry<String, Map<String,String>> entry2 : UsedByModule.entrySet()) {
           Map<String,String> usemaps = entry2.getValue();
           for (String Key : usemaps.keySet()) {  	  		    	
               // Each using sub is printed as module.sub(), e.g. main.btn_click(), and the last
               // one also gets the trailing comma and space.
               sb.append(entry2.getKey() + "." + usemaps.get(Key) + "(), ");   	  	  
           }
        }
        
        return sb.toString();
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    protected String RemoveOuterQuotes(String str) {
    	// Only the first character is tested; when it is a quote, the first and the last
    	// characters are dropped, so a quoted abc gives abc.
    	if (str.startsWith("\"")) {
    		return str.substring(1,str.length() -1);
    	}
    	else {
    		return str;
    	}
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    
   public String Build(int buildFor) {
	 
	   
	 // Returns the cached text when this build mode was built before.
	 if (FinalJS.getOrDefault(buildFor,"").equals("") == false) {
		return FinalJS.getOrDefault(buildFor,"");
	 }
	   
     StringBuilder sb = new StringBuilder();      
     // Outside debug mode NL is empty, so the whole module comes out on one line and without the
     // banner comment.
     String NL= "";
     
     if (BA.debugMode) {
    	NL= "\n"; 	 
      	sb.append("/* =========================== " + ModuleName  + " =========================== */\n");
     }
      
	 // Main's name has no library part, e.g. banano_main, because the MAIN type skips LibName().
	 if (TypeModule.equals("MAIN")) {
		 sb.append("function " + "banano_" + ModuleName.toLowerCase() + "() {" + NL); 
	 }
	 else {
		 sb.append("function " + "banano_" + LibName() + "_" + ModuleName.toLowerCase() + "() {" + NL);		 
	 }
	 
	 // A class binds BANano.Self to this, so its members hang off each instance; other module
	 // types only declare the variable.
	 if (TypeModule.equals("CLASS")) {
		sb.append("var " + BANano.Self +"=this;" + NL);
	 }
	 else {
		sb.append("var " + BANano.Self +";" + NL);		 
	 }
		 
	 
	 // Mode 1 reuses each variable's PrevBuild text; any other mode builds it anew, passing
	 // whether the module is a class.
	 if (buildFor == 1) {
	     //set all Global Variables
		 for(Entry<String, BANanoVariable> rec : GlobalVariables.entrySet()) {	
		 	 String OriginalLine = rec.getValue().GlobalOriginalLine;		
		 	 
		 	 // Globals of B4J type "banano" produce no JavaScript.
		 	 if (rec.getValue().getB4JType().equals("banano") == false) {
		 	 
				 String _o = OriginalLine;
		 	     String methodBody = rec.getValue().PrevBuild;	
		 	     
		 	     if (ExtraGlobalVars.containsKey(rec.getValue().getB4JName()) == false) { //SKIP dupes
		 	        if (BA.debugMode && _o.equals(OriginalLine) == false) {
		 	           sb.append("// " + OriginalLine + NL);
		 	        }
		 	        sb.append(methodBody + NL);
		 	     }
		 	 }
	     }	 
	  
	 }
	 else {
		 //set all Global Variables
		 for(Entry<String, BANanoVariable> rec : GlobalVariables.entrySet()) {
	 	 	 String OriginalLine = rec.getValue().GlobalOriginalLine;		
	 	 	 
	 	 	 if (rec.getValue().getB4JType().equals("banano") == false) {
	 	 
			 	String _o = OriginalLine;
		 		String methodBody = rec.getValue().Build((TypeModule.equals("CLASS")));			 		
			 		
			 	if (ExtraGlobalVars.containsKey(rec.getValue().getB4JName()) == false) { //SKIP dupes
			 		if (BA.debugMode && _o.equals(OriginalLine) == false) {
			 	    	    sb.append("// " + OriginalLine + NL);
			 	    }
			 	    sb.append(methodBody + NL);
			 	}
			 }
		 }		 
	 }
		        
	 for(Entry<String,BANanoMethod> rec : Methods.entrySet()) {
		
		 BANanoMethod b = rec.getValue();
		 
		 // The test ignores case and looks only at the end of the name, so LoadWait and loadwait
		 // both match.
		 if (b.mB4JName.toLowerCase().endsWith("wait") == true && buildFor == 1 && FromB4XLib == false) {
			 //wait methods are skipped in this build mode
		 }
		 else {
			 // Each method is given the build mode and whether the module comes from a B4XLib.
			 sb.append(b.Build(buildFor,FromB4XLib) + NL);
		 }
	 } 
	 
	 //Layout Loaders
	 for(Entry<String,String> rec : LayoutLoaders.entrySet()) {
		// Appended as they are, inside the module function and after all methods.
		sb.append(rec.getValue() + NL);
	 }
	 
	 // Three helpers are added on BANano.Self: banano_isreconnected reads
	 // window.bananoWS.IsReconnect, newGuid makes a random GUID and banano_getguid keeps one in
	 // window.name.
	 if (ModuleNEEDS.getOrDefault("WS",false) == true) {
		//WS code
		sb.append(BANano.Self + ".banano_isreconnected=function() {" + NL);
		sb.append("if (window.bananoWS) {" + NL);
		sb.append("return window.bananoWS.IsReconnect;" + NL);
		sb.append("}" + NL);
		sb.append("return false;" + NL);
		sb.append("};" + NL);
		
		sb.append(BANano.Self + ".newGuid=function() {" + NL);
		// Each x becomes a random hex digit and each y one of 8, 9, a or b (r & 0x3 | 0x8 maps
		// 0..15 onto 8..11), with the fixed 4, giving the version-4 GUID layout.
		sb.append("return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {" + NL);
		sb.append("var r = Math.random() * 16 | 0," + NL);
		sb.append("v = c == 'x' ? r : (r & 0x3 | 0x8);" + NL);
		sb.append("return v.toString(16);" + NL);
		sb.append("});" + NL);
		sb.append("};" + NL);
		
		sb.append(BANano.Self + ".banano_getguid=function() {" + NL);
		sb.append("if (window.name === 'undefined') {" + NL);
		sb.append("return '';" + NL);
		sb.append("} else {" + NL);
		sb.append("var myUUID = window.name;" + NL);
		
		// An empty window.name receives a new GUID, so later calls in the same window return the
		// same value.
		sb.append("if (myUUID === '') {" + NL);
		sb.append("myUUID = " + BANano.Self + ".newGuid();" + NL);
		sb.append("window.name = myUUID;" + NL);
		sb.append("}" + NL);
		
		sb.append("}" + NL);
		sb.append("return myUUID;" + NL);
		sb.append("};" + NL);
	 }
	 
	 
	 
	 // Closes the module function; the #If JavaScript blocks below are written after it, at top
	 // level.
	 sb.append("}" + NL); 
	 
	 //add all  #if javascript
	 // They run outside the module's function, where there is no _B: the globals of Main and of
	 // a code module are read from its instance. A class has no single instance and keeps _B.
	 String self = BANano.Self;
	 // While the blocks are processed, BANano.Self holds "_" plus FunctionName(), e.g.
	 // _banano_mylib_utils for a code module Utils in library mylib.
	 if (TypeModule.equals("CLASS") == false) {
		 BANano.Self = "_" + FunctionName();
	 }
	 for(Entry<String,String> rec : ExtraJSMap.entrySet()) {
		 String s = rec.getValue();
		 s = GetJSSmartString(s);
		 
		 // A block whose text begins with ' after substitution is not written.
		 if (s.trim().startsWith("'") == false) {
	 	    sb.append(s + NL );	
		 }
	 }
	 // BANano.Self is static and shared with every other module's build, so it is restored right
	 // after the loop.
	 BANano.Self = self;
	 
	 //add all  #if css
	 for(Entry<String,String> rec : ExtraCSSMap.entrySet()) {
		 String s = rec.getValue();
		 s = GetCSSSmartString(s);
		 
		 if (s.trim().startsWith("'") == false) {
	 	    // CSS goes to the shared BANano.CSS buffer, not into the returned text; because a
	 	    // cached call returns at the top, it is appended only on the first build of each build
	 	    // mode.
	 	    BANano.CSS.append(s);	
		 }
	 }
	 
	 //cache the result for this build type
	 FinalJS.put(buildFor, sb.toString());
	    
	 return sb.toString();
   } 
   
   //---------------------------------------------------------------------------------------------------------------
   
   public String LibName() {
	  
	   // A module from a B4XLib named MyLib gives mylib; the default FromB4XLibName gives the
	   // prefix passed to the constructor.
	   if (FromB4XLibName.equals("BANanoApp")) {
		  return libraryPrefix;
	   } 
	   else {
		   return FromB4XLibName.toLowerCase(); // return the real lib name	   
	   }
   }
   
   // The name of the module's function, as Build writes it; "_" and this name is the instance of
   // Main or of a code module.
   public String FunctionName() {
	   // Module Utils with library name mylib gives banano_mylib_utils; Main gives banano_main.
	   return "banano_" + (TypeModule.equals("MAIN") ? "" : LibName() + "_") + ModuleName.toLowerCase();
   }
   //---------------------------------------------------------------------------------------------------------------
   
   public void Prepare() {
	   
	   // Two generated Java files are read to build DebugMap. The first pass collects, per sub,
	   // the ordered BA.debugLineNum values from the _subs_0.java file under shell/src; the second
	   // walks the module's .java file under src and pairs the n-th RDebugUtils.currentLine of
	   // each sub with the n-th collected number. A missing file is skipped and read errors are
	   // only printed, so parsing goes on without that mapping.
	   if (BA.debugMode) {
		   //first create a map for jump logs: the debug line numbers of each method in the _subs_0.java file, in order
		   Map<String,List<String>> debugLines = new LinkedHashMap<String,List<String>>();
		   
		   String logsFilePath = "";
		   BufferedReader br = null;
		   try {
			   if (this.TypeModule.equals("MAIN")) {
				   logsFilePath = anywheresoftware.b4a.objects.streams.File.getDirApp() + "/shell/src/" + BA.packageName.replace(".", "/") + "/main_subs_0.java";
			   } else {
				   logsFilePath = anywheresoftware.b4a.objects.streams.File.getDirApp() + "/shell/src/" + BA.packageName.replace(".", "/") + "/" + this.ModuleName.toLowerCase() + "_subs_0.java";
			   }
			   
			   File file = new File(logsFilePath);
			   // the java file may not exist
			   if (file.exists()) {
				    br = new BufferedReader(new FileReader(file)); 
				      
				    String line = ""; 
				    String methodName = "";
				    List<String> lineNumbers = new ArrayList<String>();
				    // A sub's list is stored when the next canDelegate line or the _class_globals
				    // header starts, and once more after the loop for the last sub.
				    while ((line = br.readLine()) != null) { 
				    	line = line.trim();
				    	
				    	//process methods and class_globals
				    	if (line.startsWith("if (RapidSub.canDelegate(")) {
				    		// add list to map
				    		if (methodName.equals("") == false) {
				    			debugLines.put(methodName, new ArrayList<>(lineNumbers));
				    		}
				    		// For if (RapidSub.canDelegate("btn_click")) { the rest is
				    		// "btn_click")) {, the text before the first ) is "btn_click", and
				    		// dropping quotes gives btn_click; a ) right at the start gives
				    		// class_globals.
				    		line = line.substring("if (RapidSub.canDelegate(".length());
				    		int i = line.indexOf(")");
				    		if (i > 0) {
				    			methodName = line.substring(0,i).trim();
				    		} else {
				    			methodName = "class_globals";
				    		}
				    		methodName = methodName.replace("\"", "");
				    		
				    		lineNumbers = new ArrayList<String>();
				    	}	
				    	// This header stores the previous sub and clears methodName, so no numbers
				    	// are gathered until the next canDelegate line.
				    	if (line.startsWith("public static RemoteObject  _class_globals")) {
				    		// add list to map
				    		if (methodName.equals("") == false) {
				    			debugLines.put(methodName, new ArrayList<>(lineNumbers));
				    		}
				    		methodName = "";
				    		lineNumbers = new ArrayList<String>();	
				    	}	
				    	// BA.debugLineNum = 25; keeps the part before the first ; and then the
				    	// text after the prefix, 25.
				    	if (methodName.equals("") == false && line.startsWith("BA.debugLineNum = ")) {
				    		lineNumbers.add(line.split(";")[0].substring("BA.debugLineNum = ".length()));
				    	}
				    } 
				    // add the last list to map
				    if (methodName.equals("") == false) {
				    	debugLines.put(methodName, new ArrayList<>(lineNumbers));
				    }
			   }
		   } catch(IOException e) {
			   e.printStackTrace(); 
		   } finally {
			   try {
				   if (br != null) {
					   br.close(); 
				   }
			   } catch (IOException e) {
				   e.printStackTrace();
			   } 
		   }
		   
		   // Second pass, over the module's .java file under src.
		   br = null;
		   try {
			
			if (this.TypeModule.equals("MAIN")) {
				logsFilePath = anywheresoftware.b4a.objects.streams.File.getDirApp() + "/src/" + BA.packageName.replace(".", "/") + "/main.java";
			}
			else {
				logsFilePath = anywheresoftware.b4a.objects.streams.File.getDirApp() + "/src/" + BA.packageName.replace(".", "/") + "/" + this.ModuleName.toLowerCase() + ".java";
			}
			
			File file = new File(logsFilePath);
			// the java file may not exist
			if (file.exists()) {
				    
					br = new BufferedReader(new FileReader(file)); 
					      
					    String line = ""; 
					    String methodName = "";
					    int lineIndex = 0;
					    String lineNum = "";
					    
					    while ((line = br.readLine()) != null) { 
					    	line = line.trim();
					    	
					    	//check for the custom log prefix
					    	if (line.startsWith("anywheresoftware.b4a.keywords.Common.LogImpl")) {
								if (line.endsWith("\"BANanoLOGS\",0);")) {
					    			//the diff is the prefix
									String s2 = ExtractBetween2(line,"(\"","\",\"");
					    			BANano.DebugPrefix = s2.substring(0,s2.length() - lineNum.length());
					    			BA.Log("Jump Logs activated: " + BANano.DebugPrefix);
					    			
								}
					    	}
					    	
					    	//map all the sub and class_globals to the methodName
					    	if (line.startsWith("if (Debug.shouldDelegate(ba, ")) {
					    		// The second comma-separated part of the line is the quoted sub
					    		// name, so "btn_click" gives btn_click; lineIndex restarts for
					    		// every sub.
					    		methodName = line.split(",")[1].trim().replace("\"", "");
					    		lineIndex = 0;
					    	}
					    	if (line.startsWith("public String  _class_globals")) {
					    		methodName = "class_globals";
					    		lineIndex = 0;
					    	}
					    	//only process lines that are in a sub or class_globals
					    	if (methodName.equals("") == false) {	
					    		//get the line number, and map the linenum from top file to the line num of the debug file
					    		if (line.startsWith("RDebugUtils.currentLine=")) {
					    			// lineIndex counts the currentLine statements of this sub, so
					    			// the n-th pairs with the n-th BA.debugLineNum of the same sub
					    			// from the first pass; both files must list a sub's lines in
					    			// the same order and number.
					    			lineNum = line.split(";")[0].substring("RDebugUtils.currentLine=".length());
					    			if (debugLines.containsKey(methodName)) {
					    				//methodName map to debugLines, and get actual line num from index in the list
					    				String actualLineNum = debugLines.get(methodName).get(lineIndex);
					    				DebugMap.put(actualLineNum, lineNum);
					    			}
					    			lineIndex++;
					    		}
					    	}
					    } 
				}
			} catch(IOException e) {
				e.printStackTrace();  
			} finally {
				try {
					if (br != null) {
						br.close(); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}  
	   }
	   
	   // Runs in every mode after the debug block; methods can only be extracted once Lines is
	   // filled.
	   BuildLines();	   
	   ExtractMethodsAndGlobalVariables();
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   public boolean PrepareForLib() {
	   // False means the module sets #ExcludeFromLibrary: True; Lines then stays empty and no
	   // methods or globals are extracted.
	   if (BuildLinesForLib()) {
	      ExtractMethodsAndGlobalVariables();
	      return true;
	   }
	   else {
		   return false;
	   }
   }
   
   //---------------------------------------------------------------------------------------------------------------
	    
   protected String GetJSSmartString(String s) {
	   
	   // Each {~n} key found is looked up in SmartStringVariables, rebuilt as a one-line
	   // BANanoLine and processed, and the result replaces the key; ~BR~ then turns back into line
	   // breaks. A {~3} mapped to a + 1 is replaced by whatever ProcessLine produces for a + 1.
	   if (s.trim().startsWith("'")) {
		   return s;
	   }
	   
	   //first look for b4j smart string variables in string s
	   String sv;
	   List<String> svars = ExtractSmartVariables(s);
	   for(int i=0;i< svars.size();i++) {
		   sv = svars.get(i);
		  	   
		   String w = SmartStringVariables.getOrDefault(sv, null);
		   
		   //need an extra step to process useOptionalTypes/var/etc..
		   BANanoLine line = BuildLineForSmartStringVariable(w);	
			
		   //need an extra step to process this code for math, etc..
		   String newval = line.ProcessLine("", "",true);
		   
		   // String.replace swaps every occurrence, so a key listed twice is fully replaced on its
		   // first turn.
		   s = s.replace(sv,newval);
	   }
	   s = s.replace("~BR~","\n");
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------
   protected String GetSWSmartString(String s) {
	   
	   // Same steps as GetJSSmartString, applied to service worker blocks.
	   if (s.trim().startsWith("'")) {
		   return s;
	   }
	   
	   //first look for b4j smart string variables in string s
	   String sv;
	   List<String> svars = ExtractSmartVariables(s);
	   for(int i=0;i< svars.size();i++) {
		   sv = svars.get(i);
		  	   
		   String w = SmartStringVariables.getOrDefault(sv, null);
		   
		   //need an extra step to process useOptionalTypes/var/etc..
		   BANanoLine line = BuildLineForSmartStringVariable(w);	
			
		   //need an extra step to process this code for math, etc..
		   String newval = line.ProcessLine("", "",true);
		   
		   s = s.replace(sv,newval);
	   }
	   s = s.replace("~BR~","\n");
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------   
   protected String GetPHPSmartString(String s) {
	   
	   // Same steps as GetJSSmartString, applied to PHP blocks.
	   if (s.trim().startsWith("'")) {
		   return s;
	   }
	   
	   //first look for b4j smart string variables in string s
	   String sv;
	   List<String> svars = ExtractSmartVariables(s);
	   for(int i=0;i< svars.size();i++) {
		   sv = svars.get(i);
		  	   
		   String w = SmartStringVariables.getOrDefault(sv, null);
		   
		   //need an extra step to process useOptionalTypes/var/etc..
		   BANanoLine line = BuildLineForSmartStringVariable(w);	
			
		   //need an extra step to process this code for math, etc..
		   String newval = line.ProcessLine("", "",true);
		   
		   s = s.replace(sv,newval);
	   }
	   s = s.replace("~BR~","\n");
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------
   protected String GetCSSSmartString(String s) {
	   
	   // As GetJSSmartString, except that ~BR~ is removed rather than turned into a line break, so
	   // the CSS stays on one line.
	   if (s.trim().startsWith("'")) {
		   return s;
	   }
	   
	   //first look for b4j smart string variables in string s
	   String sv;
	   List<String> svars = ExtractSmartVariables(s);
	   for(int i=0;i< svars.size();i++) {
		   sv = svars.get(i);
		
		   String w = SmartStringVariables.getOrDefault(sv, null);
		   
		   //need an extra step to process useOptionalTypes/var/etc..
		   BANanoLine line = BuildLineForSmartStringVariable(w);	
			
		   //need an extra step to process this code for math, etc..
		   String newval = line.ProcessLine("", "",true);
		   
		   s = s.replace(sv,newval);
	   }
	   s = s.replace("~BR~","");
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected List<String> ExtractSmartVariables(String s) {
	   // The match is non-greedy, so a {~1} b {~12} gives {~1} and {~12}; the closing brace in
	   // each key also keeps {~1} from matching inside {~12} when keys are replaced.
	   List<String> list = new ArrayList<String>();
	   String start = Pattern.quote("{~");
	   String end   = Pattern.quote("}");

	   Matcher m = Pattern.compile(start + "(.*?)" + end).matcher(s);
	   while (m.find()) {
		   list.add("{~" +m.group(1) + "}");
	   }   
	   return list;
   }
   
   //---------------------------------------------------------------------------------------------------------------
  
   protected void ExtractMethodsAndGlobalVariables() {
	  // Walks Lines once, opening a BANanoMethod at each Sub line and closing it at End Sub.
	  // Comment lines outside a sub are gathered, and any other line outside a sub clears them, so
	  // only comments directly above a Sub reach that method at its End Sub.
	  String methodName = "";
	  BANanoMethod currentMethod = null;
	  List<String> Comments = new ArrayList<String>();
	  
	  for(int i=0;i < Lines.size(); i++) {
		 
		 boolean ignoreDeadCode = false;
		 	 
		 BANanoLine line = Lines.get(i);
		 
		 // Spelled with spaces or any case, e.g. 'Ignore Dead Code, it still matches; it takes
		 // effect only on a Sub line.
		 if (line.OriginalLine.replace(" ", "").toLowerCase().contains("ignoredeadcode")) {
			ignoreDeadCode = true; 
		 }
		 
		
		 String CleanedLine = line.CleanedLine;
		 
		 //pick up all the comments
		 if (methodName.equals("") == true && line.OriginalLine.trim().startsWith("'")) {
			 Comments.add(line.OriginalLine);
		 }
		 else {		  
			 //only clear when outside method
			 if ((CleanedLine.startsWith("sub ") || CleanedLine.startsWith("private sub ") || CleanedLine.startsWith("public sub "))  == false) {
			   // A Sub line does not clear the gathered comments, so they can be attached at End
			   // Sub.
			   if (methodName.equals("")) {
			      Comments.clear();
			   }
			 }
		 }
		 
		 if (CleanedLine.startsWith("sub ") || CleanedLine.startsWith("private sub ") || CleanedLine.startsWith("public sub ")) {
			 		 
			 // CleanedLine is lowercase, so names come out lowercase: private sub foo(a as int)
			 // gives foo; sub foo as string, having no parenthesis, is cut at the next space and
			 // also gives foo; sub foo gives the whole rest, foo.
			 int p1 = CleanedLine.indexOf("sub ");
			 int p2 = CleanedLine.indexOf("(");
			 if (p2 >= 0) {
			    methodName = CleanedLine.substring(p1+ "sub ".length(),p2).trim(); 
			 }
			 else {
			    p2 = CleanedLine.indexOf(" ",p1+1 + "sub ".length());
			    if (p2 >= 0) {
			       methodName = CleanedLine.substring(p1+ "sub ".length(),p2).trim();			
			    }
			    else {
			       methodName = CleanedLine.substring(p1+ "sub ".length()).trim();			
			    }
			 }			 
			 currentMethod = new BANanoMethod(methodName,ModuleName,TypeModule);
			 
			 if (CleanedLine.startsWith("private")) {
				 currentMethod.IsPrivate = true;
			 }
			 else {
				 currentMethod.IsPrivate = false;
			 }
			 
			 line.methodName = methodName;
			 line.IsMethodDeclaration = true;
			 currentMethod.IgnoreCleanUp = ignoreDeadCode;
			 currentMethod.Lines.add(line);
			 
			 switch (methodName.toLowerCase()) {
				 case "class_globals": {
					 // The globals sub sets the type only when the constructor left it empty, so
					 // Main stays MAIN.
					 if (TypeModule.equals("")) {
						 TypeModule = "CLASS";
					 }
					 
					 currentMethod.IsGlobalMethod = true;
					 currentMethod.Ignore = true;
					 break; 			
				 }
				 
				 case "process_globals": {
					 if (TypeModule.equals("")) {
						 TypeModule = "MODULE";
					 }
					 
					 currentMethod.IsGlobalMethod = true;
					 currentMethod.Ignore = true;
					 break; 				
				 }
				 
				 case "appstart":
				 case "application_error": {
					 //these methods are not included in the generated code
					 currentMethod.Ignore = true;
					 break; 				
				 } 
				
				 default: {
					
				 }
			 }
			 
			 String cn = methodName.toLowerCase();
			 
			 // With EventName BANano, a sub named BANano_Ready sets HasReady.
			 if (cn.equals(BANano.EventName.toLowerCase() + "_ready")) {
				HasReady = true; 
			 }
			 
		 }
		 else if (CleanedLine.startsWith("end sub")) {	
			 // A second sub with the same name replaces the first in Methods but keeps the first
			 // one's position in the map.
			 line.methodName = methodName;
			 currentMethod.Comments.addAll(Comments);
			 Comments.clear();
			 if (currentMethod.Ignore == false) {
		        Methods.put(methodName.toLowerCase(), currentMethod);
			 }
			 // The globals subs never enter Methods, but their lines still feed
			 // ExtractGlobalVariables here.
			 if (currentMethod.IsGlobalMethod) {
				ExtractGlobalVariables(currentMethod);
			 }
			 methodName = "";
		 }
		 else {
			 // Lines outside any sub are not kept by any method.
			 if (methodName.equals("") == false) {
				line.methodName = methodName;
			    currentMethod.Lines.add(line);
			 }
		 }
		 
	  }//for
       
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   public void Convert() {
	   // Must run after Prepare, since Methods is empty before ExtractMethodsAndGlobalVariables.
	   for(Entry<String, BANanoMethod> rec : Methods.entrySet()) {	
		  BANanoMethod b = rec.getValue();
		  b.Convert();
	   }
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected void ExtractGlobalVariables(BANanoMethod currentMethod) {
	   //skip the declaration line
	   for(int i=1;i < currentMethod.Lines.size(); i++) {
		   BANanoLine line = currentMethod.Lines.get(i); 
		   line.ProcessLineGlobalVariables();
	   }	           
   }
   
   //---------------------------------------------------------------------------------------------------------------
   protected void BuildLines() {
	   
	   // Without a path, the TypeDeclaration text is parsed instead of a file.
	   if (FilePath.equals("")) {
		   BuildLinesFromString(TypeDeclaration);
		   return;
	   }
	   
	   
	   File file = new File(FilePath);
	   BufferedReader br = null; 		 
	      
	   try { 	  
	      //Reading line by line from the text file 
	      br = new BufferedReader(new FileReader(file));  
	      StringBuilder sb = new StringBuilder();
	      String line = ""; 
		  while ((line = br.readLine()) != null) { 		 
			  // readLine drops line terminators, so \n is added back for BuildLinesFromString to
			  // split on.
			  line = line  +  " \n";
			  sb.append(line);
			         
		  } 
		  
		  BuildLinesFromString(sb.toString());
	   } catch(IOException ioe) {
	      // On a read error the stack trace is printed and Lines stays as it was.
	      ioe.printStackTrace();  
	   }
	   finally {
		 try {
			 if (br != null) br.close(); 
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	   }  
	   
   }
   
   //---------------------------------------------------------------------------------------------------------------
   protected boolean BuildLinesForLib() {
	   
	   // The whole file is read before deciding; it is dropped when any non-comment line sets
	   // #ExcludeFromLibrary to true.
	   if (FilePath.equals("")) {
		   BuildLinesFromString(TypeDeclaration);
		   return true;
	   }
	    
	   File file = new File(FilePath);
	   BufferedReader br = null; 		 
	   boolean include = true;  
	   try { 
		   
	      //Reading line by line from the text file 
	      br = new BufferedReader(new FileReader(file));  
	      StringBuilder sb = new StringBuilder();
	      String line = "";
	      
		  while ((line = br.readLine()) != null) { 
			         
			  if (line.trim().startsWith("'") == false) {
				 if (line.toLowerCase().contains("#excludefromlibrary")) {
					 //e.g. #ExcludeFromLibrary: True
					 String setting = line.toLowerCase().replace("\t", " ");
					 while(true) {
						 if (setting.indexOf("  ") >= 0) {
						    setting = setting.replace("  ", " "); 
						 }
						else {
						  break;
						}
				   
					 }
					 
					 if (setting.contains("#excludefromlibrary: true")) {
						//Only exclude when excludefromlibrary is TRUE !!! 
					    include = false; 
					 }
				 }
			  }
			  line = line  +  " \n";
			  sb.append(line);
			         
		  }	 
		  
		  if (include) {
		     BuildLinesFromString(sb.toString());
		  }
	   } catch(IOException ioe) {
	      ioe.printStackTrace();  
	   }
	   finally {
		 try {
			 if (br != null) br.close(); 
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
	   }  
	   // Tells PrepareForLib whether the file was parsed.
	   return include;
   }
   //---------------------------------------------------------------------------------------------------------------
   
   protected String FindFirstLineNumAndRemoveTheRest(String s) {
	   
       
       // The number inside the first marker is kept, and everything from the first start marker to
       // the last end marker on the line is cut, since .* is greedy. The result is number;text, or
       // 0;text when the line carries no marker, as lines before @EndOfDesignText@ do.
       String firstLineNum = "0";
       int start = s.indexOf(LINE_NUM_START);
       if (start != -1) {
           int end = s.indexOf(LINE_NUM_END,start + 1);
           if (end != -1) {
              firstLineNum =  s.substring(start + LINE_NUM_START.length(), end);
           }
       } 

       return firstLineNum  + ";" + removeBetweenMarkers(s,LINE_NUM_START,LINE_NUM_END,"");
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected String RemoveAllLineNums(String inputString) {
	   return removeBetweenMarkers(inputString,LINE_NUM_START,LINE_NUM_END,"");
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   private static String removeBetweenMarkers(String input, String begin, String end, String replacement) {

	    // The dot does not match a line break, so one removal never reaches past its line.
	    String regex = "(" + Pattern.quote(begin) + ").*(" + Pattern.quote(end) + ")";
	    return input.replaceAll(regex, replacement);

	} 
   
   //---------------------------------------------------------------------------------------------------------------
   
   
   
   protected void BuildLinesFromString(String s) {
	 
	   
	    //Split string in lines
	    String specialJQueryDolar = "SPECIALJQUERYDOLLAR";
	   	   
	   	// Numbering starts at the line holding @EndOfDesignText@, which gets 0; the lines after it
	   	// get 1, 2 and so on, and earlier lines get no marker. A further such line restarts the
	   	// lines after it at 1.
	   	String[] lines = s.split("\n");
	   	int linenumber = 0;
	   	boolean isComment = false;
	   	
	   	//find line numbers
	    for(int i = 0; i < lines.length; i++) {
				   	   
	    	 String Original = lines[i];
			 String numberedLine = Original;
			 
			 if (Original.contains("@EndOfDesignText@")) {
			    numberedLine = LINE_NUM_START + linenumber + LINE_NUM_END + numberedLine;
			    linenumber = 1;
			 }	
			 else if (linenumber > 0) {
			    numberedLine = LINE_NUM_START + linenumber + LINE_NUM_END + numberedLine;
				linenumber = linenumber + 1;
			 }
			 
			 
			 
             // Only this test copy loses its tabs and spaces, e.g. ' #If  Foo becomes '#iffoo.
             String line = Original.replace("\t", "");
             
            
             
             while(true) {
			    if (line.indexOf(" ") >= 0) {
			       line = line.replace(" ", "");                    
			    }
			    else {
			      break;
			    }   
			 }
             
             //find where a '#If block starts
             if (line.toLowerCase().startsWith("'#if")) {
            	// A commented-out #If starts a region where every line, up to and including the
            	// one starting with '#End, becomes a lone ', so that text and its markers never
            	// reach the parser.
            	isComment = true;
             }
             
             if (isComment == true) { 
                //comment out the lines	 
             	lines[i] = "'";
             }
             else {
              //is normal B4X code!
             	lines[i] = numberedLine;
             }
             
             if (isComment == true) {            	 
            	 if (line.toLowerCase().startsWith("'#end")) {
            		 isComment = false;
            	 }
             } 
             
                   
	    }
	    
	    // Next the exact literal "$" becomes "SPECIALJQUERYDOLLAR": its characters hold both $"
	    // and "$, which the smart string scan would take as delimiters.
	    s = String.join("\n", lines);
	    
	   
	    
	    //============================== REPLACE $ with SPECIALJQUERYDOLLAR ==============================
	    s = s.replace("\"$\"", "\"" + specialJQueryDolar + "\"");

	    
	    //============================== CAPTURE ALL JAVASCRIPT IN THE B4X CODE  ==============================
	    s = ExtractJavascript(s);
	    
	    //============================== CAPTURE ALL SERVERWORKER JAVASCRIPT IN THE B4X CODE  ==============================
	    s = ExtractSWJavascript(s);

	    //============================== CAPTURE ALL CSS IN THE B4X CODE  ==============================
	    s = ExtractCSS(s);
	    
	    //============================== CAPTURE ALL PHP IN THE B4X CODE  ==============================
	    s = ExtractPHP(s);
	    
	    //============================== REMOVE ALL B4J IN THE B4X CODE  ==============================
	    s = ExtractB4J(s);
	    
	     
	    //============================== EXTRACT SMART STRINGS FIRST (using $" ... "$), then process the normal strings ===
	    s = ExtractSmartStrings(s,"$\"","\"$");
	    //================================================================================================
	    
	    //extract the normal strings
	    s = ExtractStrings(s,"\"","\"");
	    
	    // The #If blocks were lifted before strings so their quotes are not taken as B4X literals,
	    // and smart strings before plain ones because $"..."$ contains quotes of its own.
	    lines = s.split("\n");
	    for(int i = 0; i < lines.length; i++) {
		    	
		   	// Every line now has the form number;text, which the continuation code and the
		   	// BANanoLine step split on.
		   	lines[i] = FindFirstLineNumAndRemoveTheRest(lines[i]);
		    
	    }
	    
	    s = String.join("\n", lines);
	    // Literals are already placeholders, so tab replacement and space collapsing no longer
	    // touch string contents.
	    s = s.replace("\t"," ");
	    
	    while(true) {
	      if (s.indexOf("  ") >= 0) {
	          s = s.replace("  ", " ");            
	      }
	      else {
	    	  break;
	      }
	    }
	    
	    lines = s.split("\n");	   
	    
	    //B4X allows for line continuation with _
	    List<String> listLines = new LinkedList<String>(Arrays.asList(lines));
	    // A line ending in _ is joined with the next line's text after its number;, the result
	    // keeps the first line's number, and i steps back so the joined line is checked for
	    // another _. 3;x = a + _ and 4; b give 3;x = a + b.
	    for(int i = 0; i < listLines.size(); i++) {
	    	String line = Clean(listLines.get(i));
	    	// The line was passed through Clean, so any trailing comment is lost in the join.
	    	if (line.endsWith(" _") && (i < listLines.size() - 1)) {	    		
	    		String nextline = listLines.get(i+1);	    		
	    		
	    		String line1 = line.substring(0,line.length() - 1);
	    		//next line in should have ; so we can use it here 1;x = x  + 1  2;.Child   >>> 1;x
	    		int i2 = nextline.indexOf(";");
	    		String line2 = nextline.substring(i2 + 1);
	    		String newline;
	    		// Next to a dot no spaces are kept: a = b _ followed by .Child gives a = b.Child.
	    		if (line1.trim().endsWith(".") || line2.trim().startsWith(".")) {
	    		   //some times with fluent you will find this a = {- 3 _.Children -} <<< notice the . but no space in front of it
	    		   newline = rtrim(line1) + ltrim(line2);
	    		}
	    		else {
	    		   newline = rtrim(line1) + line2;
	    		}
	    		
	    				
	    		listLines.set(i, newline);
	    		listLines.remove(i + 1);
	    		i = i -1;
	    		//and repeat !!!
	    	}
	    	else
	    	//a cleaned line with a comment after the _ ends with " _ "
	    	if (line.endsWith(" _ ") && (i < listLines.size() - 1)) {	    		
	    		String nextline = listLines.get(i+1);
	    		
	    		String line1 = line.substring(0,line.length() - 2);
	    		//next line in should have ; so we can use it here 1;x = x  + 1  2;MySub1
	    		int i2 = nextline.indexOf(";");
	    		String line2 = nextline.substring(i2 + 1);
	    		String newline ;
	    		
	    		if (line1.trim().endsWith(".") || line2.trim().startsWith(".")) {
	    		   //some times with fluent you will find this a = {- 3 _.Children -} <<< notice the . but no space in front of it
	    		   newline = rtrim(line1) + ltrim(line2);
	    		}
	    		else {
	    		   newline = rtrim(line1) + line2;
	    		}
	    			    			
	    		listLines.set(i, newline);
	    		listLines.remove(i + 1);
	    		i = i -1;
	    		//and repeat !!!
	    	}
	    }//for
	    
	    
	    //Easier to work with
	    s = String.join("\n", listLines.toArray(new String[0]));
        lines = s.split("\n");
	    
	    for(int i = 0; i < lines.length; i++) {
	    	
	    	// Each line is split at its first ; into the number and the text, so every line must
	    	// carry a number by now.
	    	BANanoLine b = new BANanoLine(this,"",false);
		    
	    	String line = lines[i];
	    	int lp = line.indexOf(";");
	    	
	    	b.LineNumber  = Integer.valueOf(line.substring(0,lp));

	    	line = line.substring(lp + 1); 
	    	
	        b.OriginalLine = line;
        
	        // Lowercased, so Words and CleanedLine ignore case while OriginalLine keeps it.
	        String lil = line.toLowerCase();
	        while(true) {
		      if (lil.indexOf("  ") >= 0) {
		          lil = lil.replace("  ", " ");            
		      }
		      else {
		    	  break;
		      }
	        }
	        
	        
	        
	        b.CleanedLine = Clean(lil);
	       
	        
	        lil = Clean(lil);      
	       	        
	        // Operators are padded so they become separate words. Each < and > is padded on its
	        // own, which is why <> arrives with two spaces: a<>b becomes a <  > b and then a != b;
	        // a<=b likewise becomes a <= b, and & turns into +.
	        lil = lil.replace("="," = ");
	        lil = lil.replace("<"," < ");
	        lil = lil.replace(">"," > ");
	        lil = lil.replace("<  >"," != ");
	        lil = lil.replace("<  ="," <= ");
	        lil = lil.replace(">  ="," >= ");
	        lil = lil.replace("+", " + ");
	        lil = lil.replace("&", " + ");
	        lil = lil.replace("*", " * ");
	        lil = lil.replace("/", " / ");
	        lil = lil.replace("^", " ^ ");
	        lil = lil.replace("-", " - ");	        
	        lil = lil.replace(".", " . ");
	        lil = lil.replace(",", " , ");
	        lil = lil.replace(":", " : ");
	        lil = lil.replaceAll("\\(", " \\( ");
	        lil = lil.replaceAll("\\)", " \\) ");
	        
	        lil = Clean(lil);
	        
	        while(true) {
		      if (lil.indexOf("  ") >= 0) {
		          lil = lil.replace("  ", " ");            
		      }
		      else {
		    	  break;
		      }
	        }
	        
	        lil = Clean(lil);
	        
	        // Splits on single whitespace characters; the empty parts this can leave are skipped
	        // below.
	        String[] a = lil.split("[\\s]");
	        int alen = a.length;
	        
	        for(int y = 0; y < alen; y++) {
	          if (a[y].trim().equals("") == false) {
	        	  String aa = a[y];
	        	  
	        	  //allows static modules i.e. strjoin.make("|") .   we need separate tokens
	        	  if (aa.equals(".")) {
	        		  // Padding the dot splits numbers apart: 123.45 arrives as 123, ., 45 and is
	        		  // joined back to 123.45; -.5 arrives as -, ., 5 and gives -.5; a dot after a
	        		  // number at the end of the line gives 123. as one word. A dot after a name,
	        		  // as in obj.method, stays its own word.
	        		  if (y < alen && b.Words.size() > 0) {
	        			  //merge numbers that were split on the dot, e.g. 123.45
		        		  String prevWord = b.Words.get(b.Words.size() - 1);
		        		  if ( Character.isDigit(prevWord.charAt(0)) == true || prevWord.startsWith("-") == true) {
		        			  //merge the dot and first number together
		        			  if (y + 1 <  alen) {		        			    
		        			    String a2 = a[y + 1];
		        			    
		        			    if (Character.isDigit(a2.charAt(0)) == true) {
		        			    	aa = prevWord + "." + a2;
		        			    	b.Words.remove(b.Words.size() - 1);
		        			    	y = y + 1;
		        			    }
		        			  }
		        			  else {
		        				aa = prevWord + "."; 
		        			  }
		        		  }
	        		  }
	        	  }
	        	  
	        	  b.Words.add(aa);
	          }
	        }
	      
	       Lines.add(b);
	    }
   }  
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected BANanoLine BuildLineForSmartStringVariable(String s) {
	
	    // Tokenizes one ${...} expression like BuildLinesFromString does, but with no line number,
	    // no padding of colons, and the method set to the module's globals sub. A dot after a
	    // number at the end stays its own word here, since the merge needs a following word.
	    BANanoLine b = new BANanoLine(this,"",false);
		    
        if (TypeModule.equals("CLASS")) {
 	       b.methodName = "class_globals";
        } else {
     	   b.methodName = "process_globals";
        }
 
        b.OriginalLine = s;
        
        String lil = s.toLowerCase();
        while(true) {
	      if (lil.indexOf("  ") >= 0) {
	          lil = lil.replace("  ", " ");            
	      }
	      else {
	         break;
	      }
        }
        
        b.CleanedLine = Clean(lil);
       
        
        lil = Clean(lil);      
       	        
        lil = lil.replace("="," = ");     
        lil = lil.replace("<"," < ");
        lil = lil.replace(">"," > ");
        lil = lil.replace("<  >"," != ");
        lil = lil.replace("<  ="," <= ");
        lil = lil.replace(">  ="," >= ");
            
            
        lil = lil.replace("+", " + ");
        lil = lil.replace("&", " + ");
        
        lil = lil.replace("*", " * ");
        lil = lil.replace("/", " / ");
        lil = lil.replace("^", " ^ ");
        lil = lil.replace("-", " - ");	        
        lil = lil.replace(".", " . ");
        lil = lil.replace(",", " , ");
        lil = lil.replaceAll("\\(", " \\( ");
        lil = lil.replaceAll("\\)", " \\) ");
        
        while(true) {
	      if (lil.indexOf("  ") >= 0) {
	          lil = lil.replace("  ", " ");            
	      }
	      else {
	          break;
	      }
        }
        
        lil = Clean(lil);
        
        String[] a = lil.split("[\\s]");
        int alen = a.length;
        
        for(int y = 0; y < alen; y++) {
          if (a[y].trim().equals("") == false) {
        	 	  
        	  String aa = a[y];
        	  
        	  //allows static modules i.e. strjoin.make("|") .   we need separate tokens
        	  if (aa.equals(".")) {
        		  if (y + 1 < alen && b.Words.size() > 0) {
        			  //merge numbers that were split on the dot, e.g. 123.45
	        		  String prevWord = b.Words.get(b.Words.size() - 1);
	        		  if ( Character.isDigit(prevWord.charAt(0)) == true || prevWord.startsWith("-") == true) {
	        			  //merge the dot and first number together
	        			  String a2 = a[y + 1];
	        			    
	        			  if (Character.isDigit(a2.charAt(0)) == true) {
	        			    aa = prevWord + "." + a2;
	        			    b.Words.remove(b.Words.size() - 1);
	        			    y = y + 1;
	        			  }
	        		  }
        		  }
        	  }
        	  
        	  b.Words.add(aa);
          }
        }      
       
        return b;
	    
   }
   //---------------------------------------------------------------------------------------------------------------
   
   protected String ExtractJavascript(String s) {
	   
	  // Each #If JavaScript block, found case-insensitively, is cut from its marker through the
	  // next #End If and replaced by a spaced placeholder such as ù{0}ù; its body, without line
	  // markers, is stored under that key. lower is edited in step with s so that positions found
	  // in one apply to the other.
	  String startMarker = "#if javascript";
	  String endMarker = "#end if";
	   String lower = s.toLowerCase();
	   
	   int i = lower.indexOf(startMarker);
	   int endLen = endMarker.length();
	   int startLen = startMarker.length();
	   
	   String s2;
	   
	   while (i >= 0) {
		   int j = lower.indexOf(endMarker,i + 1);
		   
		   s2 = s.substring(i + startLen,j);
		   s2 = RemoveAllLineNums(s2);
		   
		   // Smart mode is chosen when the text right after the marker starts with smart, as in
		   // #If JavaScriptSmart; the body is not trimmed first, so a space between leaves it off.
		   if (s2.toLowerCase().startsWith("smart")) {
			  //change "${ to "~VV~ and the line breaks to ~BR~
			  s2 = s2.substring(5); //remove smart prefix
			  s2 = s2.replace("\"${","\"~VV~"); //make sure we treat the ${ as a smart string
			  s2 = s2.replaceAll("\r\n", "~BR~");
			  s2 = s2.replaceAll("\n", "~BR~");
			  // Both forms of ${expr} end up as {~n} keys: var a = ${x}; becomes var a = {~7};
			  // with {~7} mapped to x, and GetJSSmartString puts processed code back at build
			  // time.
			  s2 = PrepareVars3(s2, "${", "}");
			  s2 = PrepareVars4(s2, "~VV~", "}");

			  ExtraJSMap.put("ù{" + JSCounter + "}ù",s2);
		   }
		   else {
		      ExtraJSMap.put("ù{" + JSCounter + "}ù",s2);
		   }
		   
		   // The spaces make the placeholder its own word; in the line's lowercased words it
		   // matches the stored key.
		   s = s.substring(0,i) + " ù{" + JSCounter + "}ù " + s.substring(j + endLen);
		   lower = lower.substring(0,i) + " ù{" + JSCounter + "}ù " + lower.substring(j + endLen);
		   
		   // Searching again from the start works because the lifted block, marker included, is
		   // gone.
		   i = lower.indexOf(startMarker);
		   
		   JSCounter++;
	   }
	   
	   return s;
   }

   //---------------------------------------------------------------------------------------------------------------
   
   protected String ExtractSWJavascript(String s) {
	   
	  // Same scheme as ExtractJavascript, for #If SWJavaScript blocks.
	  String startMarker = "#if swjavascript";
	  String endMarker = "#end if";
	   String lower = s.toLowerCase();
	   
	   int i = lower.indexOf(startMarker);
	   int endLen = endMarker.length();
	   int startLen = startMarker.length();
	   
	   String s2;
	   
	   // Same scheme as ExtractJavascript, with ùsw{n}swù keys: lower case, as the words of the line holding the placeholder are.
	   while (i >= 0) {
		   int j = lower.indexOf(endMarker,i + 1);
		   
		   s2 = s.substring(i + startLen,j);
		   s2 = RemoveAllLineNums(s2);
		   
		   if (s2.toLowerCase().startsWith("smart")) {
			  //change "${ to "~VV~ and the line breaks to ~BR~
			  s2 = s2.substring(5); //remove smart prefix
			  s2 = s2.replace("\"${","\"~VV~"); //make sure we treat the ${ as a smart string
			  s2 = s2.replaceAll("\r\n", "~BR~");
			  s2 = s2.replaceAll("\n", "~BR~");
			  s2 = PrepareVars3(s2, "${", "}");
			  s2 = PrepareVars4(s2, "~VV~", "}");

			  ExtraSWMap.put("ùsw{" + SWCounter + "}swù",s2);
		   }
		   else {
		      ExtraSWMap.put("ùsw{" + SWCounter + "}swù",s2);
		   }
		   
		   s = s.substring(0,i) + " ùSW{" + SWCounter + "}SWù " + s.substring(j + endLen);
		   lower = lower.substring(0,i) + " ùSW{" + SWCounter + "}SWù " + lower.substring(j + endLen);
		   
		   i = lower.indexOf(startMarker);
		   
		   SWCounter++;
	   }
	   
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected String ExtractPHP(String s) {
	   
		  // Same scheme as ExtractJavascript, for #If PHP blocks, stored in ExtraPHPMap.
		  String startMarker = "#if php";
		  String endMarker = "#end if";
		   String lower = s.toLowerCase();
		   
		   int i = lower.indexOf(startMarker);
		   int endLen = endMarker.length();
		   int startLen = startMarker.length();
		   
		   String s2;
		   
		   // Same scheme as ExtractJavascript, with ùp{n}pù keys.
		   while (i >= 0) {
			   int j = lower.indexOf(endMarker,i + 1);
			   
			   s2 = s.substring(i + startLen,j);
			   s2 = RemoveAllLineNums(s2);
			   
			   if (s2.toLowerCase().startsWith("smart")) {
				  //change "${ to "~VV~ and the line breaks to ~BR~
				  s2 = s2.substring(5); //remove smart prefix
				  s2 = s2.replace("\"${","\"~VV~"); //make sure we treat the ${ as a smart string
				  s2 = s2.replaceAll("\r\n", "~BR~");
				  s2 = s2.replaceAll("\n", "~BR~");
				  s2 = PrepareVars3(s2, "${", "}");
				  s2 = PrepareVars4(s2, "~VV~", "}");

				  ExtraPHPMap.put("ùp{" + PHPCounter + "}pù",s2);
			   }
			   else {
			      ExtraPHPMap.put("ùp{" + PHPCounter + "}pù",s2);
			   }
			   
			   s = s.substring(0,i) + " ùP{" + PHPCounter + "}Pù " + s.substring(j + endLen);
			   lower = lower.substring(0,i) + " ùP{" + PHPCounter + "}Pù " + lower.substring(j + endLen);
			   
			   i = lower.indexOf(startMarker);
			   
			   PHPCounter++;
		   }
		   
		   return s;
	   }

   //---------------------------------------------------------------------------------------------------------------
   
   protected String ExtractCSS(String s) {
	   
	  String startMarker = "#if css";
	  String endMarker = "#end if";
	   String lower = s.toLowerCase();
	   
	   int i = lower.indexOf(startMarker);
	   int endLen = endMarker.length();
	   int startLen = startMarker.length();
	   
	   String s2;
	   
	   while (i >= 0) {
		   int j = lower.indexOf(endMarker,i + 1);
		   
		   s2 = s.substring(i + startLen,j);
		   s2 = RemoveAllLineNums(s2);
		   
		   if (s2.toLowerCase().startsWith("smart")) {
			  //change "${ to "~VV~ and the line breaks to ~BR~
			  s2 = s2.substring(5); //remove smart prefix
			  s2 = s2.replace("\"${","\"~VV~"); //make sure we treat the ${ as a smart string
			  s2 = s2.replaceAll("\r\n", "~BR~");
			  s2 = s2.replaceAll("\n", "~BR~");
			  s2 = PrepareVars3(s2, "${", "}");
			  s2 = PrepareVars4(s2, "~VV~", "}");

			  ExtraCSSMap.put("ùc{" + CSSCounter + "}cù",s2);
		   }
		   else {
			  //put the css on one line
			  s2 = s2.replaceAll("\r\n", "");
			  // Plain CSS is flattened: line breaks go, tabs become spaces and runs of spaces
			  // collapse, so a {, a tab-indented color: red; and } give a { color: red;}.
			  s2 = s2.replaceAll("\n", "");
			  s2 = s2.replace("\t", " ");
			  while(true) {
			     if (s2.indexOf("  ") >= 0) {
			        s2 = s2.replace("  ", " ");
			     }
			     else {
			        break;
			     }
			  }
		      ExtraCSSMap.put("ùc{" + CSSCounter + "}cù",s2);
		   }
		   
		   s = s.substring(0,i) + " ùC{" + CSSCounter + "}Cù " + s.substring(j + endLen);
		   lower = lower.substring(0,i) + " ùC{" + CSSCounter + "}Cù " + lower.substring(j + endLen);
		   
		   i = lower.indexOf(startMarker);
		   
		   CSSCounter++;
	   }
	   
	   return s;
   }
   
   //---------------------------------------------------------------------------------------------------------------
  
   protected String ExtractB4J(String s) {
 	  
 	  // Every #If B4J part is removed, from the marker through #End If, or through #Else when one
 	  // comes first, keeping the other branch: #If B4J A #Else B #End If leaves B followed by #End
 	  // If, which withoutString then removes.
 	  String startMarker = "#if b4j";
 	  String endMarker = "#end if";
 	  String elseMarker = "#else";
 	  String lower = s.toLowerCase();
 	  int i = lower.indexOf(startMarker);
 	  int endLen = endMarker.length();
 	  int elseLen = elseMarker.length();
 	   
 	  while (i >= 0) {
 		   int blockEnd = lower.indexOf(endMarker,i + 1);
 		   int elseIndex = lower.indexOf(elseMarker,i + 1);
 		   int cutLen = endLen;
 		   
 		   // The B4J part ends at #else when one comes before the #end if. The #else text is cut
 		   // with it and the other branch is kept. elseIndex > 0 leaves out a missing #else.
 		   if (elseIndex < blockEnd && elseIndex > 0) {
 			    blockEnd = elseIndex;
 			   cutLen = elseLen;
 		   }
 		   

 		   s = s.substring(0,i) + s.substring(blockEnd + cutLen);
 		   lower = lower.substring(0,i) + lower.substring(blockEnd + cutLen);
 		    
 		   i = lower.indexOf(startMarker);
 	   }
 	   
 	  // Removes every remaining #End If in the text, in any case, not only those left by B4J
 	  // blocks; the JavaScript, CSS and PHP blocks are already gone by now.
 	  s = withoutString(s,"#end if");
 	    
 	  return s;
    }
   //---------------------------------------------------------------------------------------------------------------
   
   protected String withoutString(String text, String sub) {

	      int subLength = sub.length();

	      String output = text;

	      // Positions come from the unchanged text, so removals from output do not shift the scan.
	      for (int x = 0; x < text.length() - subLength + 1; x++) { // search the text

	          // Each match in the original text removes the first occurrence of that exact
	          // spelling from output, so every occurrence goes in the end. The matched text is
	          // used as a regular expression, so sub must hold no regex metacharacters.
	          if (sub.equalsIgnoreCase(text.substring(x, x + subLength))) { // this searches the text for a match with our subtext

	              output = output.replaceFirst(text.substring(x, x + subLength), ""); // first occurence is replaced

	          }
	      }
	      return output;
  }
  //---------------------------------------------------------------------------------------------------------------
  
  // $" .......   "$
  protected String ExtractSmartStrings(String s,String S1, String S2) {
	    
	  // A smart string opening with ${ would read $"${, whose "$ the end search, starting one
	  // character after $", would take as the end; turning "${ into "~VV~ avoids that, and
	  // PrepareVars2 handles those expressions.
	  s = s.replace("\"${", "\"~VV~"); //make sure we treat the ${ as a smart string
	  
	    int i1,i2;
	  
	    int ii = S2.length();
	    // Smart strings number from 0, and ExtractStrings continues the count.
	    counter = 0;
	    String s2;
	            
	    i1 = s.indexOf(S1);
	    i2 = s.indexOf(S2,i1 + 1);
	  	   
	    while (i1 >= 0 && i2 >=0) {
	  		   
   		   // The slice runs from $" through "$, both included. $"${n} items"$ arrives as $"~VV~n}
   		   // items"$ and ends up as " + ({~0}) + " items with {~0} mapped to n.
   		   s2 = s.substring(i1,i2 + ii);
   		   
   		   // Removes every $" and "$ inside the slice, not only the outer pair.
   		   s2 = s2.replace("$\"","").replace("\"$","");
   		   //REMOVE ANY JUNK
           s2 = RemoveAllLineNums(s2);
   		   
   		   //change the string so make it VALID JavaScript based
           s2 = s2.replaceAll("\"","\\\\\""); //escape any existing double quotes
           // Quotes were escaped before PrepareVars adds its own, so only the quotes it inserts
           // close and reopen the JavaScript string.
           s2 = s2.replaceAll("\r\n", "~BR~");
           s2 = s2.replaceAll("\n", "~BR~");
           
           //process any vars that have is between ~VV~ and } !!!
           s2 = PrepareVars1(s2, "${", "}");
           // Each ${expr} becomes " + ({~N}) + ", closing the string, adding the expression and
           // reopening it. Hi ${name}! gives Hi " + ({~0}) + "! with {~0} = name.
           s2 = PrepareVars2(s2, "~VV~", "}");    
   		   
   		   // Stored under {n}, with spaces around the placeholder so it stands as its own word.
   		   Strings.put("{" + counter + "}",s2);	          
 		   s = s.substring(0,i1) + " {" + counter + "} " + s.substring(i2 + ii);
 		    
 		   i1 = s.indexOf(S1);
 		   i2 = s.indexOf(S2,i1 + 1);
 		    
 		   counter = counter + 1;
 	   }
 	    
 	   return s;
   }
    
    
  //---------------------------------------------------------------------------------------------------------------
    
  protected String PrepareVars1(String s,String S1,String S2) {
	    // The expression ends at the first } after ${, so it cannot itself contain a }; line
	    // markers inside it are dropped and it is lowercased.
	    int i1 = s.indexOf(S1);
	    int i2 = s.indexOf(S2,i1 + 1);
	    int ii = S2.length();
	    String s2;
	    
	    while (i1 >= 0 && i2 >=0) {
		   s2 = s.substring(i1,i2 + ii);
		   s2 = RemoveAllLineNums(s2);		   
  		   s2 = s2.replace("${", "");
		   s2 = s2.replace("}", "");
		   s2 = s2.toLowerCase();

		   //Find the correct variable (or expression) in global variables
		   
		   SmartStringVariables.put("{~" + varCounter + "}",s2);	          
		   s = s.substring(0,i1) + "\" + ({~" + varCounter + "}) + \"" + s.substring(i2 + ii);
 		    
 		   
 		   i1 = s.indexOf(S1);
 		   i2 = s.indexOf(S2,i1 + 1);
 		    
 		   varCounter = varCounter + 1;
 	   }
 	    
 	   return s; 
    }
   
 //---------------------------------------------------------------------------------------------------------------
    
  protected String PrepareVars2(String s,String S1,String S2) {
	    // Same as PrepareVars1, for the expressions ExtractSmartStrings marked with ~VV~.
	    int i1 = s.indexOf(S1);
	    int i2 = s.indexOf(S2,i1 + 1);
	    int ii = S2.length();
	    String s2;
	    
	    while (i1 >= 0 && i2 >=0) {
		   s2 = s.substring(i1,i2 + ii);
		   s2 = RemoveAllLineNums(s2);
  		   s2 = s2.replace("~VV~", "");
		   s2 = s2.replace("}", "");
		   s2 = s2.toLowerCase();

		   //Find the correct variable (or expression) in global variables
		   
		   SmartStringVariables.put("{~" + varCounter + "}",s2);	          
		   s = s.substring(0,i1) + "\" + ({~" + varCounter + "}) + \"" + s.substring(i2 + ii);
 		    
 		   
 		   i1 = s.indexOf(S1);
 		   i2 = s.indexOf(S2,i1 + 1);
 		    
 		   varCounter = varCounter + 1;
 	   }
 	    
 	   return s; 
   }
  
//---------------------------------------------------------------------------------------------------------------
  
  protected String PrepareVars3(String s,String S1,String S2) {
	    // Used for #If blocks, whose code is not inside a JavaScript string literal, so ${expr}
	    // becomes a bare {~n} without closing and reopening quotes.
	    int i1 = s.indexOf(S1);
	    int i2 = s.indexOf(S2,i1 + 1);
	    int ii = S2.length();
	    String s2;
	    
	    while (i1 >= 0 && i2 >=0) {
		   s2 = s.substring(i1,i2 + ii);
		   s2 = RemoveAllLineNums(s2);
		   s2 = s2.replace("${", "");
		   s2 = s2.replace("}", "");
		   s2 = s2.toLowerCase();

		   //Find the correct variable (or expression) in global variables
		   
		   SmartStringVariables.put("{~" + varCounter + "}",s2);	          
		   s = s.substring(0,i1) + "{~" + varCounter + "}" + s.substring(i2 + ii);
 		    
 		   
 		   i1 = s.indexOf(S1);
 		   i2 = s.indexOf(S2,i1 + 1);
 		    
 		   varCounter = varCounter + 1;
 	   }
 	    
 	   return s; 
   }
  
//---------------------------------------------------------------------------------------------------------------
    
  protected String PrepareVars4(String s,String S1,String S2) {
	    // As PrepareVars3, for ~VV~ markers.
	    int i1 = s.indexOf(S1);
	    int i2 = s.indexOf(S2,i1 + 1);
	    int ii = S2.length();
	    
	    String s2;
	    
	    while (i1 >= 0 && i2 >=0) {
		   s2 = s.substring(i1,i2 + ii);
  		   s2 = RemoveAllLineNums(s2);
           s2 = s2.replace("~VV~", "");
		   s2 = s2.replace("}", "");
		   s2 = s2.toLowerCase();

		   //Find the correct variable (or expression) in global variables
		   
		   SmartStringVariables.put("{~" + varCounter + "}",s2);	          
		   s = s.substring(0,i1) + "{~" + varCounter + "}" + s.substring(i2 + ii);
 		    
 		   
 		   i1 = s.indexOf(S1);
 		   i2 = s.indexOf(S2,i1 + 1);
 		    
 		   varCounter = varCounter + 1;
 	   }
 	    
 	   return s; 
   }
  //---------------------------------------------------------------------------------------------------------------
  
protected String ExtractStrings(String s,String S1, String S2) {
   //skip quotes whose closing quote is on another line
   
   int i1;
   // A quote whose next quote lies past a line break is taken as unmatched: the search moves on to
   // that next quote and tries again, so a lone quote cannot swallow the following lines.
   int i2 = s.indexOf(S1);
   int i3 = s.indexOf(S2,i2 + 1);
   int i4 = s.indexOf("\n",i2 + 1);
   
   while (i4 > i2 && i4 < i3 && i4 >= 0 && i2 >= 0 && i3 >= 0) {
	   i2 = i3;
	   i3 = s.indexOf(S2,i2 + 1);
	   i4 = s.indexOf("\n",i2 + 1);
   }	       
  	   
   int ii;
   
   ii = S2.length();
   i1 = i2;
   String s2, s3;
   
   while (i1 >= 0 && i3 >=0) {
	   // The text between the quotes, without them, is stored and the literal is replaced by
	   // ~¨{n}~¨.
	   s2 = s.substring(i1 + 1, i3 + ii - 1);
	   s2 = s2.replaceAll("\r\n",  "\\n");	   	   
	   s2 = RemoveAllLineNums(s2);
	   Strings.put("{" + counter + "}",s2);	          
 	   s = s.substring(0,i1) + "~¨{" + counter + "}~¨" + s.substring(i3 + ii);
 		    
 	   i2 = s.indexOf(S1);
 	   i3 = s.indexOf(S2,i2 + 1);
 	   i4 = s.indexOf("\n",i2 + 1);
 	   
 	   while (i4 > i2 && i4 < i3 && i4 >= 0 && i2 >= 0 && i3 >= 0) {
		   i2 = i3;
		   i3 = s.indexOf(S2,i2 + 1);
		   i4 = s.indexOf("\n",i2 + 1);
 	    }
 	  
 	  i1 = i2;
 	   
      counter = counter + 1;
 	} 
  
   //merge adjacent strings {a}{b} into one string with an escaped quote between them
 
   int i = s.indexOf("}~¨~¨{");
   
   // B4X writes a quote inside a literal as "", which the scan above splits into two touching
   // literals. They are merged with an escaped quote between: "a""b" first gives ~¨{0}~¨~¨{1}~¨
   // and then ~¨{2}~¨ with {2} holding a\"b. The loop repeats for longer runs.
   while (i > 0) {
	   String firstKey = "}";
	   // Walks back from the } to the {, so firstKey is the full key, e.g. {12}.
	   int n = i -1;
	   while (n >= 0) {
		   String ch = s.substring(n,n+1);
		   if (ch.equals("{") == false) {
			   firstKey = ch + firstKey;
		   } 
		   else {
			   break;
		   }
		  n--;
	   }
	   firstKey = "{" + firstKey;
	   
	   String secondKey = "{";
	   // i + 6 skips the six characters }~¨~¨{ and lands on the first digit of the second key.
	   n = i + 6;
	   while (n < s.length()) {
		   String ch = s.substring(n,n +1);
		   if (ch.equals("}") == false) {
			   secondKey = secondKey + ch;
		   } 
		   else {
			   break;
		   }
		  n++;
	   }
	   secondKey = secondKey + "}";
	   
	   s2 = Strings.get(firstKey);
	   s3 = Strings.get(secondKey); 
	   
	   Strings.remove(firstKey);
	   Strings.remove(secondKey);
	   
	   s2 = s2 + "\\\"" + s3;
	   Strings.put("{" + counter + "}",s2);
	   s = s.replace("~¨" + firstKey + "~¨~¨"+ secondKey+"~¨","~¨{" + counter + "}~¨");
	   
	   counter = counter + 1;
	   
	   i = s.indexOf("}~¨~¨{");
   }
   
   // The remaining markers become spaces so each {n} is its own word.
   s = s.replace("~¨"," ");
   
   return s;
}

   //---------------------------------------------------------------------------------------------------------------
   
   protected String ltrim(String source) {	   
       // \s matches tabs and line breaks as well as spaces.
       return leadingSpaces.matcher(source).replaceAll("");
   }

   protected String rtrim(String source) {
	   return trailingSpaces.matcher(source).replaceAll("");
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   protected int indexOfAny(int start, String s, char[] tokensToFind) {
	   // Returns the first index at or after start holding any of the given characters, or -1 when
	   // none is found or the input is empty.
	   if (s.equals("") == true || tokensToFind.length == 0) {
		   return -1;
	   }
	   
	    for(int i = start; i < s.length(); i++) {
	    	char tokKar = s.charAt(i);	    	
	    	
	    	for(int j = 0; j < tokensToFind.length; j++) {
	    	   if (tokensToFind[j] == tokKar) {
	    		   return i;
	    	   }
	    	}
	    }
	    
	    return -1;
	    
   }
   
   //---------------------------------------------------------------------------------------------------------------
   
   	protected String Clean(String s) {
	  	// Cuts at the first ', which works here because literals are already placeholders when
	  	// lines are cleaned. A cut line keeps one trailing space, which the continuation code
	  	// relies on to spot underscore plus space.
	  	int p = s.indexOf("'");
	  	if (p >= 0) {	  	
	  		return Left(s,p).trim() + " ";
	  	}
	  	else {
	  		return s.trim();
	  	}
   }
   //---------------------------------------------------------------------------------------------------------------
   
   protected List<String> Splitter(String str) {
	    // Splits on commas outside double quotes and keeps the quotes: a,"b,c",d gives a, "b,c"
	    // and d; an empty input gives one empty element.
	    List<String> list = new ArrayList<String>();
	    boolean insideQuote = false;
	    StringBuilder sb = new StringBuilder();
	    for (char c : str.toCharArray()){
	        switch (c){
	            case ',': 
	                {
	                    if (insideQuote==true) {
	                    	sb.append(c);
	                    }
	                    else {
	                        list.add(sb.toString());
	                        sb = new StringBuilder();
	                    }
	                    break;
	                }
	            // No break: the quote toggles the state and falls through to be appended.
	            case '"':
	                insideQuote = !insideQuote;
	            default:
	            	sb.append(c);
	                break;
	        }
	    } 
	    list.add(sb.toString());
	    return list;
	}
	//---------------------------------------------------------------------------------------------------------------

	protected String ExtractBetween(String s,String s1,String s2) {
		// Returns the trimmed text between the first s1 and the first s2, or everything after s1
		// when s2 is absent, and "" when a ' comes before s1: a = [x] with [ and ] gives x.
		int i = s.indexOf(s1);
		int k = s.indexOf("'");
		
		//a comment before the begin marker gives nothing
		if (k >= 0 && k < i) {
		   return "";	
		}
		
		if (s.indexOf(s2) == -1) {
			return s.substring(s.indexOf(s1)+s1.length()).trim();
		}
		else {
		    return s.substring(s.indexOf(s1)+s1.length(),s.indexOf(s2)).trim();
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------
  
	protected String ExtractBetween2(String s,String s1,String s2) {
		// As ExtractBetween, but the empty result comes when s2 occurs before s1; Prepare uses it
		// to read the first string argument of a log call, between (" and ",".
		int i = s.indexOf(s1);
		int k = s.indexOf(s2);
		
		//the end marker before the begin marker gives nothing
		if (k >= 0 && k < i) {
		   return "";	
		}
		
		if (s.indexOf(s2) == -1) {
			return s.substring(s.indexOf(s1)+s1.length()).trim();
		}
		else {
		    return s.substring(s.indexOf(s1)+s1.length(),s.indexOf(s2)).trim();
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------
   
	protected String Left(String Text, int Length) {
		// Length is clamped to the text length, so Left("ab", 5) gives ab.
		if (Length > Text.length())
			Length = Text.length();
		return Text.substring(0, Length);
	}
	//---------------------------------------------------------------------------------------------------------------

	protected String Right(String Text, int Length) {
		// Right("abcdef", 2) gives ef; Length is clamped as in Left.
		if (Length > Text.length())
			Length = Text.length();
		return Text.substring(Text.length() - Length);
	}
	//---------------------------------------------------------------------------------------------------------------

	protected String Mid(String Text, int Start, int Length) {
		// Start is 1-based: Mid("abcdef", 2, 3) gives bcd.
		return Text.substring(Start - 1, (Start + Length) - 1);
	}
	//---------------------------------------------------------------------------------------------------------------


	protected String Mid(String Text, int Start) {
		// Mid("abcdef", 3) gives cdef.
		return Text.substring(Start-1);
	}
	//---------------------------------------------------------------------------------------------------------------
	
	
	protected String[] Split(String Text, String Delimiter) {
		// Regex.Split takes the pattern first, so Delimiter is read as a regular expression.
		return Regex.Split(Delimiter, Text);
	}
	//---------------------------------------------------------------------------------------------------------------

	protected int Len(String Text) {
		return Text.length();
	}
	//---------------------------------------------------------------------------------------------------------------

	protected String Replace(String Text, String sFind, String sReplaceWith) {
		return Text.replace(sFind, sReplaceWith);
	}
	//---------------------------------------------------------------------------------------------------------------

	protected String Trim(String Text) {
		return Text.trim();
	}
	//---------------------------------------------------------------------------------------------------------------


	protected int Instr(String Text, String sFind) {
		// 0-based and -1 when missing, unlike the 1-based Start of Mid.
		return Text.indexOf(sFind);
	}
	//---------------------------------------------------------------------------------------------------------------


	protected int Instr(int iStart, String Text, String sFind) {
		return Text.indexOf(sFind, iStart);
	}
	//---------------------------------------------------------------------------------------------------------------


	protected int InstrRev(String Text, String sFind) {
		return Text.lastIndexOf(sFind);
	}
	//---------------------------------------------------------------------------------------------------------------

    
    
}
