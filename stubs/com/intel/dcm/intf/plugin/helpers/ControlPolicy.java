// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
	private int limit;

	public ControlPolicy(int limit) {
		this.limit = limit;
	}

	/**
	 * The power cap in watts.
	 */
	public int getLimit() {
		return limit;
	}
}
