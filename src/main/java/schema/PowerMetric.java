/*
 * Jackson binds a device's power reading: current, maximum and minimum power, all held as strings
 * rather than numbers.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The power reading of a device.
 */
public class PowerMetric {
	@JsonProperty("power")
	private String power;

	@JsonProperty("maximumPower")
	private String maxPower;

	@JsonProperty("minimumPower")
	private String minPower;

	public String getPower() {
		return power;
	}

	public String getMaxPower() {
		return maxPower;
	}

	public String getMinPower() {
		return minPower;
	}
}
