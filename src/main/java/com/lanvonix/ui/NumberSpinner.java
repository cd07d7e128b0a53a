package com.lanvonix.ui;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Spinner of numbers that shows and reads its value in a given number format.
 */
public class NumberSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;

	public NumberSpinner(NumberFormat numberFormat)
	{
		super(new SpinnerNumberModel(0.0, 0.0, 0.0, 1.0));
		// The formatter takes the model's range, so that a value typed outside it is refused.
		NumberFormatter formatter = new NumberFormatter(numberFormat)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Comparable<?> getMinimum()
			{
				return ((SpinnerNumberModel)getModel()).getMinimum();
			}

			@Override
			public Comparable<?> getMaximum()
			{
				return ((SpinnerNumberModel)getModel()).getMaximum();
			}
		};
		formatter.setValueClass(Double.class);
		JFormattedTextField textField = ((JSpinner.DefaultEditor)getEditor()).getTextField();
		textField.setFormatterFactory(new DefaultFormatterFactory(formatter));
		textField.setHorizontalAlignment(JFormattedTextField.RIGHT);
	}

	/**
	 * Sets the value, brought within the range, and then the range and step, so that listeners
	 * never see the old value with the new range.
	 */
	public void setValues(double value, double minimum, double maximum, double stepSize)
	{
		SpinnerNumberModel model = (SpinnerNumberModel)getModel();
		model.setValue(Math.max(minimum, Math.min(maximum, value)));
		model.setMinimum(minimum);
		model.setMaximum(maximum);
		model.setStepSize(stepSize);
	}

	/**
	 * Sets the maximum, and lowers the value to it when the value is larger.
	 */
	public void setMaximum(int maximum)
	{
		SpinnerNumberModel model = (SpinnerNumberModel)getModel();
		model.setMaximum((double)maximum);
		if (getValue().doubleValue() > maximum)
			model.setValue((double)maximum);
	}

	@Override
	public Number getValue()
	{
		return (Number)super.getValue();
	}
}
