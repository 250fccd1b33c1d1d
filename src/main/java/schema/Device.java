/*
 * Jackson binds one device entry into read-only fields, each from its annotated JSON key.
 * InventoryDetails and Settings arrive as plain navigation-link strings, while Power and
 * Temperature arrive as objects holding an @odata.id, so their URLs are reached through getLink on
 * the RestLink. MSMUtil.DeviceResource names these four for lookup through the matching getters.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device of the device list: a chassis, or a sled in one.
 */
public class Device {
	@JsonProperty("Id")
	private int id;

	@JsonProperty("Type")
	private int type;

	@JsonProperty("DeviceName")
	private String deviceName;

	@JsonProperty("Model")
	private String model;

	@JsonProperty("DeviceServiceTag")
	private String serviceTag;

	@JsonProperty("ChassisServiceTag")
	private String chassisTag;

	/**
	 * A JSON array of management entries; null when the key is absent.
	 */
	@JsonProperty("DeviceManagement")
	private DeviceManagement[] deviceManagements;

	@JsonProperty("SlotConfiguration")
	private SlotConfiguration slotConfiguration;

	@JsonProperty("InventoryDetails@odata.navigationLink")
	private String inventoryDetails;

	@JsonProperty("Settings@odata.navigationLink")
	private String settings;

	@JsonProperty("Power")
	private RestLink power;

	@JsonProperty("Temperature")
	private RestLink temperature;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getModel() {
		return model;
	}

	public String getServiceTag() {
		return serviceTag;
	}

	public String getChassisTag() {
		return chassisTag;
	}

	public DeviceManagement[] getDeviceManagements() {
		return deviceManagements;
	}

	public SlotConfiguration getSlotConfiguration() {
		return slotConfiguration;
	}

	public String getInventoryDetails() {
		return inventoryDetails;
	}

	public String getSettings() {
		return settings;
	}

	public RestLink getPower() {
		return power;
	}

	public RestLink getTemperature() {
		return temperature;
	}
}
