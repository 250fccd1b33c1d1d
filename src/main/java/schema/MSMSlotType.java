/*
 * Pairs the sled slot kind with its numeric code, read back through getType.
 */
package schema;

public enum MSMSlotType {
	SLED(2000);

	private final int type;

	MSMSlotType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
