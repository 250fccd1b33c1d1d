// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	POWER, THERMAL, CONTROL_POWER_LIMIT, CMC_SNMP_EVENT
}
