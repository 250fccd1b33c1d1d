// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeDesc;
	public String nodePlatformId;
	public String deviceType;
	public String deviceModel;
	public String assetTag;
	public String idracLocation;
	public boolean mpcmCapable;
	public boolean mpcmEnabled;
}
