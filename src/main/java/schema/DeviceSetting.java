/*
 * Jackson binds one entry of a device's settings list: its type name and its own URL.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceSetting {
	@JsonProperty("SettingType")
	private String type;

	@JsonProperty("@odata.id")
	private String url;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
