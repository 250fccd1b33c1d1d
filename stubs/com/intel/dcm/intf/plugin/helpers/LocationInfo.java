// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
	public String dataCenterName;
	public String roomName;
	public String aisleName;
	public String rackName;
	public String rackSlot;

	/**
	 * The parts that are set, in order from data centre to rack slot, joined by ", ".
	 */
	public String getCMCLocationString() {
		StringBuilder location = new StringBuilder();
		for (String part : new String[] {dataCenterName, roomName, aisleName, rackName, rackSlot}) {
			if (part != null && !part.isEmpty())
				location.append(location.length() > 0 ? ", " : "").append(part);
		}
		return location.toString();
	}
}
