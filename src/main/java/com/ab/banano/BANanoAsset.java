package com.ab.banano;

import anywheresoftware.b4a.BA;

/**
 * An asset a module depends on (CSS, JS, ES6 or other file); only its name is used, as the value
 * type of the DependsOn maps of BANanoModule.
 */
@BA.Hide
public class BANanoAsset {
}
