/*
 * Jackson binds a device's slot configuration down to its slot name.
 */
package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SlotConfiguration {
	@JsonProperty("SlotName")
	private String slotName;

	public String getSlotName() {
		return slotName;
	}
}
