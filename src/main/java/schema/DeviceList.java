package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device list of the device service.
 */
public class DeviceList {
	@JsonProperty("value")
	private Device[] devices;

	public Device[] getDevices() {
		return devices;
	}
}
