package com.lanvonix;

/**
 * An item id together with the index of the item.
 */
public class ItemIdItemIndex {
	private String id;
	private int index;

	public ItemIdItemIndex(String id, int index) {
		this.id = id;
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}
}
