package com.ab.banano.example;

import anywheresoftware.b4a.BA;
import com.ab.banano.BANano;

/**
 * Plays the part of the B4J program whose AppStart starts a build:
 * Example <project folder> <output folder> [debug].
 */
public class Example {
	public static void main(String[] args) throws Exception {
		BA.debugMode = args.length > 2 && args[2].equals("debug");
		BANano banano = new BANano();
		banano.Initialize("BANano");
		banano.Build(args[0], args[1]);
	}
}
