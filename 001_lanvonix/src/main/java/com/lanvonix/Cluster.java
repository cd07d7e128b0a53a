/*
 * Holds a numbered cluster's items in insertion order, together with the label colours built from
 * the cluster's colour. The cluster colour is read back through that colour object, so replacing
 * the colour replaces the whole object.
 */
package com.lanvonix;

import java.awt.Color;
import java.util.Vector;

public class Cluster {
	
	/**
	 * The cluster number
	 */
	private int clusterNo;
	
	private ItemColors labelColors;
	
	/**
	 * A vector with the items belonging to this cluster
	 */
	private Vector<Item> items;
	
	/**
	 * Unboxes clusterNo, so a null number throws NullPointerException.
	 */
	public Cluster(Integer clusterNo, Color clusterColor) {
		this.clusterNo = clusterNo;
		setClusterColor(clusterColor);
		items = new Vector<Item>();
	}
	
	public int getClusterNo() {
		return clusterNo;
	}

	public Color getClusterColor() {
		return labelColors.getColor();
	}

	public ItemColors getLabelColors() {
		return labelColors;
	}

	public void setClusterColor(Color clusterColor) {
		// Builds a new colour object each time instead of updating the existing one, so references
		// obtained earlier from getLabelColors keep the old colour.
		this.labelColors = new ItemColors(clusterColor);
	}
	
	public void addItem(Item item) {
		items.add(item);
	}
	
	public Item getItem(int index) {
		return items.get(index);
	}
	
	public int getSize() {
		return items.size();
	}	
}
