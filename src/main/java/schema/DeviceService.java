/*
 * Jackson binds the device service down to the link of its device list.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceService {
	@JsonProperty("Devices@odata.navigationLink")
	private String devices;

	public String getDevices() {
		return devices;
	}
}
