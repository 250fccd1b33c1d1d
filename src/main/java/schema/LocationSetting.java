/*
 * Jackson binds a device's location, one string per level from data center to rack slot.
 * MSMUtil.getLocationUpdatePayload serializes an instance back, so these annotations also fix the
 * keys the update sends.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location setting of a device.
 */
public class LocationSetting {
	@JsonProperty("DataCenter")
	private String dataCenter;

	@JsonProperty("Room")
	private String room;

	@JsonProperty("Aisle")
	private String aisle;

	@JsonProperty("RackName")
	private String rackName;

	@JsonProperty("RackSlot")
	private String rackSlot;

	public String getDataCenter() {
		return dataCenter;
	}

	public String getRoom() {
		return room;
	}

	public String getAisle() {
		return aisle;
	}

	public String getRackName() {
		return rackName;
	}

	public String getRackSlot() {
		return rackSlot;
	}
}
