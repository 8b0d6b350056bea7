package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A B4J project written into a temporary folder, built with BANano.Build the way the B4J
 * program starts it, and its page run with node or headless Chromium.
 */
public class TestProject {
	public final File dir, out;
	// what the build printed, standard output and error together
	public String log = "";
	public String js = "";
	// what Chromium printed: the page's DOM after the scripts ran, and its console
	public String page = "";

	public TestProject(String mainCode) throws IOException {
		dir = Files.createTempDirectory("banano").toFile();
		out = new File(dir, "out");
		file("App.b4j", "AppType=StandardJava\nBuild1=Default,b4j.example\nVersion=9.8\n@EndOfDesignText@\n"
				+ "Sub Process_Globals\n\tPrivate BANano As BANano\nEnd Sub\n\n" + mainCode);
	}

	/** Adds a .bas module; type is Class or StaticCode. */
	public TestProject module(String name, String type, String code) throws IOException {
		return file(name + ".bas", "B4J=true\nGroup=Default Group\nModulesStructureVersion=1\nType=" + type
				+ "\nVersion=9.8\n@EndOfDesignText@\n" + code);
	}

	public TestProject file(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public String build() throws IOException {
		return build(false);
	}

	/** Builds the project into out and returns its script; the build's messages land in log. */
	public String build(boolean debug) throws IOException {
		PrintStream o = System.out, e = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(buf, true, "UTF-8");
		System.setOut(p);
		System.setErr(p);
		boolean d = BA.debugMode;
		try {
			BA.debugMode = debug;
			BANano b = new BANano();
			b.Initialize("BANano");
			b.Build(dir.getPath(), out.getPath());
		} finally {
			BA.debugMode = d;
			System.setOut(o);
			System.setErr(e);
		}
		log = buf.toString("UTF-8");
		js = read("app.js");
		return js;
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The scripts index.html loads, in order. */
	public List<String> scripts() throws IOException {
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile("<script[^>]* src=\"([^\"]+)\"").matcher(read("index.html"));
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/** Runs the page's scripts in node, without a DOM, and returns what they logged, one line each. */
	public String node() throws Exception {
		StringBuilder s = new StringBuilder("const vm=require('vm'),fs=require('fs');globalThis.window=globalThis;"
				+ "window.addEventListener=function(e,f){setTimeout(f,0)};");
		for (String f : scripts()) {
			s.append("vm.runInThisContext(fs.readFileSync('" + new File(out, f).getPath() + "','utf8'));");
		}
		File runner = new File(dir, "run.js");
		Files.write(runner.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
		return run("node", runner.getPath());
	}

	/** Loads index.html in headless Chromium and returns the console messages, one line each. */
	public String chromium() throws Exception {
		return chromium(new File(out, "index.html").toURI().toString());
	}

	protected static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		return s;
	}

	/** chromium() for the page at url, e.g. served over http: service workers need http or localhost. */
	public String chromium(String url) throws Exception {
		page = run("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + new File(dir, "profile"), "--enable-logging=stderr", "--v=0",
				"--virtual-time-budget=5000", "--dump-dom", url);
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("INFO:CONSOLE[^\\]]*\\] \"(.*)\", source:").matcher(page);
		while (m.find()) {
			sb.append(m.group(1)).append("\n");
		}
		return sb.toString();
	}
}
