/*
 * Starts the application through its main entry with bad arguments and checks, from the test
 * thread, that a main window with a File menu appears and that a message dialog names each bad
 * option. waitFor and findOptionPane touch Swing state only on the event thread, polling until a
 * result is not null.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LanvoNixTest
{
	/**
	 * Polls the supplier on the event thread until it gives a value.
	 */
	static <T> T waitFor(java.util.function.Supplier<T> supplier) throws Exception
	{
		// The loop allows 400 tries with a 50 ms sleep each, roughly 20 seconds, before the
		// AssertionError. The time spent inside invokeAndWait adds to that.
		for (int i = 0; i < 400; i++)
		{
			java.util.concurrent.atomic.AtomicReference<T> t = new java.util.concurrent.atomic.AtomicReference<T>();
			// The supplier runs on the event thread, so it reads windows without racing the UI. A
			// null result means "not yet" and leads to another try.
			SwingUtilities.invokeAndWait(() -> t.set(supplier.get()));
			if (t.get() != null)
				return t.get();
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static JOptionPane findOptionPane()
	{
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing() && ((JDialog)window).getContentPane().getComponent(0) instanceof JOptionPane)
				return (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
		return null;
	}

	@Test
	void startsAndReportsInvalidArguments() throws Exception
	{
		LanvoNix.main(new String[] {"-nonsense", "-scale", "abc", "-encoding", "no charset"});
		LanvoNix window = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof LanvoNix && w.isShowing() && ((LanvoNix)w).getJMenuBar() != null)
					return (LanvoNix)w;
			return null;
		});
		assertEquals("File", window.getJMenuBar().getMenu(0).getText());

		JOptionPane optionPane = waitFor(LanvoNixTest::findOptionPane);
		String message = (String)optionPane.getMessage();
		assertTrue(message.contains("-nonsense"), message);
		assertTrue(message.contains("-scale"), message);
		assertTrue(message.contains("-encoding"), message);
		// Disposing the dialog stops a later findOptionPane, which only looks at showing windows,
		// from finding this pane again.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
	}
}
