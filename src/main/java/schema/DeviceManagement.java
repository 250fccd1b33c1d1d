/*
 * Jackson binds one management entry of a device: its network address, MAC address, DNS name and
 * agent profiles, each read-only and null when absent.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceManagement {
	@JsonProperty("NetworkAddress")
	private String address;

	@JsonProperty("MacAddress")
	private String macAddr;

	@JsonProperty("DnsName")
	private String dnsName;

	@JsonProperty("ManagementProfile")
	private ManagementProfile[] profiles;

	public String getAddress() {
		return address;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public String getDnsName() {
		return dnsName;
	}

	public ManagementProfile[] getProfiles() {
		return profiles;
	}
}
