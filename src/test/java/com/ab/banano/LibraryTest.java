/*
 * Builds a small B4J project into a .b4xlib archive with BANano, then checks which modules the
 * archive holds. It also checks that an app placed beside the archive compiles against its code
 * module and class and runs them. Both tests share buildLibrary, which differs only in the folder
 * the archive is written to.
 */
package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LibraryTest {
	/** Builds the library project MyLib (the last .b4j found names the project) into folder. */
	static void buildLibrary(File folder) throws Exception {
		// Secret's directive, written with extra spaces after its colon, must still keep that
		// module out of the archive.
		TestProject lib = new TestProject("").file("MyLib.b4j", "")
				.module("Tools", "StaticCode", "Sub Process_Globals\nEnd Sub\n\n"
						+ "Public Sub Twice(Value As Int) As Int\n\tReturn Value * 2\nEnd Sub\n")
				.module("Shape", "Class", "Sub Class_Globals\n\tPrivate Side As Int\nEnd Sub\n\n"
						+ "Public Sub Initialize(s As Int)\n\tSide = s\nEnd Sub\n\n"
						+ "Public Sub Area As Int\n\tReturn Side * Side\nEnd Sub\n")
				.module("Secret", "StaticCode", "#ExcludeFromLibrary:   True\nSub Process_Globals\nEnd Sub\n");
		new BANano().BuildAsLibrary(lib.dir.getPath(), folder.getPath());
	}

	@Test
	public void buildsAProjectIntoAB4XLibWithoutTheExcludedModules() throws Exception {
		TestProject p = new TestProject("");
		buildLibrary(p.out);
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(p.out, "MyLib.b4xlib"))) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				names.add(e.getName());
			}
		}
		assertEquals("[Shape.bas, Tools.bas]", names.toString());
	}

	@Test
	public void anAppUsesTheCodeModuleAndClassOfAB4XLibInItsFolder() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim s As Shape\n\ts.Initialize(3)\n\tLog(Tools.Twice(s.Area))\nEnd Sub\n");
		// The archive goes into the app's own folder, so the app's build can reach MyLib's
		// modules.
		buildLibrary(p.dir);
		String js = p.build();
		assertTrue(js, js.contains("function banano_mylib_tools()") && js.contains("_banano_mylib_tools.twice(")
				&& js.contains("new banano_mylib_shape()"));
		// Initialize(3) makes Area 9 and Twice doubles it, so the single logged line is 18.
		assertEquals("18\n", p.chromium());
	}
}
