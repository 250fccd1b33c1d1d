package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The temperature reading of a device.
 */
public class ThermalMetric {
	@JsonProperty("instantaneousTemperature")
	private String instTemp;

	public String getInstTemp() {
		return instTemp;
	}
}
