// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.core;

public class PluginLogger {
	public static void warn(String message) {
		System.err.println("WARN " + message);
	}
}
