package com.lanvonix.mappreprocessor;

/**
 * Element of a sparse matrix (integer-valued). 
 */
public class SparseMatrixElementInteger {
	
	/**
	 * Pairs an index with an integer value; both fields are public and mutable.
	 */
	public int index;
	public int value;
	
	public SparseMatrixElementInteger(int index, int value) {
		this.index = index;
		this.value = value;
	}
	
}
