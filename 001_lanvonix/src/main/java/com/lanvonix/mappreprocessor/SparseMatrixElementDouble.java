package com.lanvonix.mappreprocessor;

/**
 * Element of a sparse matrix (real-valued). 
 */
public class SparseMatrixElementDouble {
	
	/**
	 * Pairs an index with a real value; both fields are public and mutable.
	 */
	public int index;
	public double value;
	
	public SparseMatrixElementDouble(int index, double value) {
		this.index = index;
		this.value = value;
	}
	
}
