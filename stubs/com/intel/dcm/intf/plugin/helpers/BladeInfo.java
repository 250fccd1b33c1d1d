// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class BladeInfo {
	public String hostName;
	public String serviceTag;
	public String model;
	public String serialNumber;
	public String slotName;
	public String generation;
	public String dnsName;
	public String MACAddress;
	public String IPAddress = "";
	public Integer masterSlotNumber;
	public Integer[] slotNumber;
}
