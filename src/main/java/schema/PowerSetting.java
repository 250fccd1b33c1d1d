/*
 * Jackson binds a device's power capping setting, the cap held as a string;
 * MSMUtil.getPowerCappingPayload serializes it back under these keys.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The power capping setting of a device.
 */
public class PowerSetting {
	@JsonProperty("EnablePowerCapSettings")
	private boolean enablePowerSettings;

	@JsonProperty("PowerCap")
	private String powerCapacity;

	public boolean isEnablePowerSettings() {
		return enablePowerSettings;
	}

	public String getPowerCapacity() {
		return powerCapacity;
	}
}
