/*
 * Jackson binds the service root's two service links; a link absent from the reply leaves its
 * getter null.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The service root at "/api".
 */
public class DellServiceRoot {
	@JsonProperty("DeviceService")
	private RestLink deviceService;

	@JsonProperty("JobService")
	private RestLink jobService;

	public RestLink getDeviceService() {
		return deviceService;
	}

	public RestLink getJobService() {
		return jobService;
	}
}
