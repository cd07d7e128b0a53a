package com.lanvonix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label, with or without text, followed by a small help icon. Its tooltip shows the help text;
 * a long help text is wrapped to a fixed width.
 */
public class HelpLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private static final int WRAP_WIDTH = 300;

	private boolean wrap;

	public HelpLabel(String helpText, boolean wrap)
	{
		this(null, helpText, wrap);
	}

	public HelpLabel(String text, String helpText, boolean wrap)
	{
		super(text);
		setIcon(new HelpIcon());
		setHorizontalTextPosition(LEADING);
		setHelpText(helpText, wrap);
	}

	public void setHelpText(String helpText)
	{
		setHelpText(helpText, wrap);
	}

	public void setHelpText(String helpText, boolean wrap)
	{
		this.wrap = wrap;
		if ((helpText == null) || helpText.isEmpty())
			setToolTipText(null);
		else if (wrap)
			setToolTipText("<html><body style=\"width: " + WRAP_WIDTH + "px\">" + helpText.replace("<html>", "").replace("</html>", "") + "</body></html>");
		else
			setToolTipText(helpText);
	}

	/**
	 * A question mark in a circle, drawn in the label's font.
	 */
	private static class HelpIcon implements Icon
	{
		private static final int SIZE = 13;

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y)
		{
			Graphics2D g = (Graphics2D)graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(component.isEnabled() ? new Color(48, 96, 176) : Color.GRAY);
			g.fillOval(x, y, SIZE - 1, SIZE - 1);
			g.setColor(Color.WHITE);
			g.setFont(component.getFont().deriveFont(Font.BOLD, SIZE - 3f));
			int width = g.getFontMetrics().stringWidth("?");
			g.drawString("?", x + (SIZE - 1 - width) / 2f, y + SIZE - 3.5f);
			g.dispose();
		}

		@Override
		public int getIconWidth()
		{
			return SIZE;
		}

		@Override
		public int getIconHeight()
		{
			return SIZE;
		}
	}
}
