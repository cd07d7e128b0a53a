package com.lanvonix;

import java.util.Comparator;

/**
 * Orders item links from strong to weak, so that the first getNLines() links of MapData are the
 * strongest ones.
 */
public class ItemLinkStrengthComparator implements Comparator<ItemLink>
{
	@Override
	public int compare(ItemLink itemLink1, ItemLink itemLink2)
	{
		return Double.compare(itemLink2.getStrength(), itemLink1.getStrength());
	}
}
