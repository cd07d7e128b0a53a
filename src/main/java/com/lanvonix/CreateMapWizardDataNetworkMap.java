package com.lanvonix;

/**
 * Data for the map-creating wizard: network map. Panel 2a reads the files into fileData and
 * clears performLayout or performClustering when the coordinates or clusters of the files are
 * kept; panel 3a sets the minimum total link strength of an item. The default minimum keeps every
 * item.
 */
public class CreateMapWizardDataNetworkMap
{
	public FileData fileData;
	public boolean performLayout = true;
	public boolean performClustering = true;
	public double minTotalNCooccurrences = 0;
}
