package com.lanvonix;

import java.util.Comparator;

/**
 * Orders items from heavy to light. MapData gives the first items the smallest label scaling
 * factors, so heavy items keep their labels when labels would overlap. The normalized weight,
 * which sets the label size, comes first: a map file with normalized weights has no weights.
 */
public class ItemWeightComparator implements Comparator<Item>
{
	@Override
	public int compare(Item item1, Item item2)
	{
		int result = Double.compare(item2.getNormalizedWeight(), item1.getNormalizedWeight());
		return result != 0 ? result : Double.compare(item2.getWeight(), item1.getWeight());
	}
}
