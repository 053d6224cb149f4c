/*
 * Maps server entity-type strings to enum constants, turning unmatched or null strings into
 * Unknown.
 */
package com.quanolor.event;

import java.util.HashMap;
import java.util.Map;

public enum ItemType {
	Unknown(""), Photo("Entity::Photo"), Video("Entity::Video"), Link(
			"Entity::Link");
	private static final Map<String, ItemType> STRING_TO_ITEM_TYPE = new HashMap<String, ItemType>();
	static {
		for (final ItemType type : values())
			STRING_TO_ITEM_TYPE.put(type.type(), type);
	}

	/**
	 * Both "" (Unknown's own key) and null or unlisted strings resolve to Unknown, so callers
	 * never get null.
	 */
	public static final ItemType parseType(final String type) {
		ItemType res = STRING_TO_ITEM_TYPE.get(type);
		if (res == null)
			res = Unknown;
		return res;
	}

	private final String type;

	ItemType(final String type) {
		this.type = type;
	}

	public final String type() {
		return this.type;
	}
}
