/*
 * Pairs each id with its position in the input vector and sorts the pairs, so getIndex can
 * binary-search an id and return that position, or -1 when absent.
 */
package com.lanvonix;

import java.util.Collections;
import java.util.Vector;

public class SortedItemIds {
	private Vector<ItemIdItemIndex> sortedIds;

	public SortedItemIds(Vector<String> ids) {
		sortedIds = new Vector<ItemIdItemIndex>();
		for (int i = 0; i < ids.size(); i++)
			sortedIds.add(new ItemIdItemIndex(ids.get(i), i));
		Collections.sort(sortedIds, new ItemIdItemIndexComparator());
	}

	public boolean contains(String id) {
		return getIndex(id) >= 0;
	}

	public int getIndex(String id) {
		int i;

		i = Collections.binarySearch(sortedIds, new ItemIdItemIndex(id, 0), new ItemIdItemIndexComparator());

		return i >= 0 ? sortedIds.get(i).getIndex() : -1;
	}
}
