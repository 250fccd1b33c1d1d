package schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The slots of a chassis, from its inventory.
 */
public class ChassisSlotLists {
	@JsonProperty("InventoryInfo")
	private ChassisSlotInfo[] slotLists;

	public ChassisSlotInfo[] getSlotLists() {
		return slotLists;
	}
}
