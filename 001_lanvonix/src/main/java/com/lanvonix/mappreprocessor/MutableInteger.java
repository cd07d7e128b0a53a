/*
 * Holds a single int that setValue can change after construction. clone, equals, compareTo and
 * toString all read only that value, so two instances with the same int are equal and sort as
 * their ints do.
 */
package com.lanvonix.mappreprocessor;

/**
 * An integer that can be modified.
 */
public class MutableInteger implements Comparable<MutableInteger> {
	
	private int value;
	
	public MutableInteger(int value) {
		this.value = value;
	}
	
	public Object clone() {
		return new MutableInteger(value);
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof MutableInteger)
			if (value == ((MutableInteger) obj).value)
				return true;
			else
				return false;
		else
			return false;
	}
	
	public String toString() {
		return String.valueOf(value);
	}
	
	/**
	 * Returns -1, 0 or 1 rather than a difference, so 3 against 5 gives -1.
	 */
	public int compareTo(MutableInteger anotherMutableInteger) {
		int anotherValue;
		
		anotherValue = anotherMutableInteger.value;
		
		if (value<anotherValue)
			return -1;
		else if (value==anotherValue)
			return 0;
		else
			return 1;
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
}
