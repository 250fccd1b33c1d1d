/*
 * Jackson binds one slot entry of a chassis inventory into read-only fields, each from the JSON
 * key in its annotation; an absent key leaves its field at the default.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChassisSlotInfo {
	@JsonProperty("SlotType")
	private int slotType;

	@JsonProperty("DeviceType")
	private int deviceType;

	@JsonProperty("SlotDeviceId")
	private int slotDeviceId;

	@JsonProperty("SlotNumber")
	private String slotNumber;

	@JsonProperty("IsPrimarySlot")
	private boolean primarySlot;

	public int getSlotType() {
		return slotType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getSlotDeviceId() {
		return slotDeviceId;
	}

	public String getSlotNumber() {
		return slotNumber;
	}

	public boolean isPrimarySlot() {
		return primarySlot;
	}
}
