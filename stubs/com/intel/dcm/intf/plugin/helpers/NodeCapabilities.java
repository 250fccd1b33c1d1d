// Replacement for the management host's plug-in API, which is not to be had here: the members the plug-in uses.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
	private final EnumSet<NodeCapabilityType> types = EnumSet.noneOf(NodeCapabilityType.class);

	public synchronized void addCapability(NodeCapabilityType type) {
		types.add(type);
	}

	public synchronized boolean isCapabilitySupported(NodeCapabilityType type) {
		return types.contains(type);
	}

	@Override
	public synchronized NodeCapabilities clone() {
		NodeCapabilities copy = new NodeCapabilities();
		copy.types.addAll(types);
		return copy;
	}
}
