/*
 * Stand-in for commons-id's UUID, which no registry serves: only the members the kernel calls,
 * handing on to java.util.UUID.
 */
package org.apache.commons.id.uuid;

public class UUID {

	private final java.util.UUID uuid;

	private UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public String toString() {
		return uuid.toString();
	}
}
