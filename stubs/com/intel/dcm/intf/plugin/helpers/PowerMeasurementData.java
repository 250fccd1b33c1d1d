// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
	public int maxValue;
	public int minValue;
	public int avgValue;
	public int currentValue;
}
