/*
 * Pairs each device kind with a fixed numeric code, read back through getType.
 */
package schema;

public enum MSMDeviceType {
	SERVER(1000), CHASSIS(2000), STORAGE(3000);

	private final int type;

	MSMDeviceType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
