// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
	public PluginCommunicationException(String message) {
		super(message);
	}
}
