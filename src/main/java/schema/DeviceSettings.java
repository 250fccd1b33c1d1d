package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings list of a device.
 */
public class DeviceSettings {
	@JsonProperty("value")
	private DeviceSetting[] value;

	public DeviceSetting[] getValue() {
		return value;
	}
}
