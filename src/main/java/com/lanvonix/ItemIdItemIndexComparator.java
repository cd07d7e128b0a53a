package com.lanvonix;

import java.util.Comparator;

/**
 * Orders items by id (string order), as the binary search of SortedItemIds needs.
 */
public class ItemIdItemIndexComparator implements Comparator<ItemIdItemIndex> {
	@Override
	public int compare(ItemIdItemIndex itemIdItemIndex1, ItemIdItemIndex itemIdItemIndex2) {
		return itemIdItemIndex1.getId().compareTo(itemIdItemIndex2.getId());
	}
}
