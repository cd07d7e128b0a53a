/*
 * Renders table cells right-aligned, formatting Number values with the format given at
 * construction and any other value as its text.
 */
package com.lanvonix.ui;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows numbers right-aligned in a given number format.
 */
public class NumberTableCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final NumberFormat numberFormat;

	public NumberTableCellRenderer(NumberFormat numberFormat)
	{
		this.numberFormat = numberFormat;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value)
	{
		// A null cell shows empty rather than as "null", and a non-number such as a String falls
		// back to toString.
		setText((value instanceof Number) ? numberFormat.format(value) : ((value == null) ? "" : value.toString()));
	}
}
