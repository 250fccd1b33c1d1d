/*
 * Jackson binds one management profile down to its agent name.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ManagementProfile {
	@JsonProperty("AgentName")
	private String agentName;

	public String getAgentName() {
		return agentName;
	}
}
