package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

class CreateMapWizardTest
{
	static final Object RESULT = new Object();

	/**
	 * Stands in for the network files panel, which is not built yet: it rejects Next and hands
	 * on a result at Finish.
	 */
	static class FilesPanel extends WizardPanel
	{
		private static final long serialVersionUID = 1L;

		FilesPanel()
		{
			super("2a");
			setFinishable(true);
		}

		public Object getNextPanelIdentifier()
		{
			return "2b";
		}

		public void enterPanelNext()
		{
			setTitle("Select network files");
		}

		public void exitPanelNext() throws WizardPanelInputException
		{
			throw new WizardPanelInputException("Enter the name of a network file.");
		}

		public void exitPanelFinish()
		{
			getWizard().setResults(RESULT);
		}

		public void exitPanelCancel()
		{
		}

		public void resetPanel()
		{
		}
	}

	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component) && test.test(type.cast(component)))
				return type.cast(component);
			if (component instanceof Container)
			{
				T found = find((Container)component, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String text)
	{
		return find(container, AbstractButton.class, b -> b.getText().contains(text));
	}

	static void click(AbstractButton button) throws Exception
	{
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception
	{
		LanvoNixTest.waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	static CompletableFuture<Object> show(Wizard wizard) throws Exception
	{
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SwingUtilities.invokeLater(() -> result.complete(wizard.showWizard()));
		waitUntil(wizard::isShowing);
		return result;
	}

	@Test
	void nextFollowsTheChoiceToRegisteredPanelsAndBackReturns() throws Exception
	{
		Wizard[] wizards = new Wizard[1];
		SwingUtilities.invokeAndWait(() ->
		{
			wizards[0] = new Wizard(null, "Create Map", CreateMapWizardPanel1.IDENTIFIER);
			wizards[0].addPanel(new CreateMapWizardPanel1());
			wizards[0].addPanel(new CreateMapWizardPanel2b());
			wizards[0].addPanel(new CreateMapWizardPanel2c());
		});
		Wizard wizard = wizards[0];
		WizardPanel panel1 = wizard.getPanel("1");
		CompletableFuture<Object> result = show(wizard);
		AbstractButton next = button(wizard, "Next");

		// The network choice leads to "2a", which is not registered.
		assertFalse(next.isEnabled());
		click(button(panel1, "bibliographic"));
		waitUntil(next::isEnabled);
		click(next);
		WizardPanel panel2b = wizard.getPanel("2b");
		waitUntil(panel2b::isShowing);
		assertSame(panel1.getIdentifier(), panel2b.getBackPanelIdentifier());
		assertFalse(next.isEnabled());
		assertFalse(button(wizard, "Finish").isEnabled());

		click(button(wizard, "Back"));
		assertTrue(panel1.isShowing());
		click(find(panel1, JRadioButton.class, b -> b.getText().contains("text data")));
		waitUntil(next::isEnabled);
		click(next);
		waitUntil(wizard.getPanel("2c")::isShowing);

		click(button(wizard, "Cancel"));
		assertNull(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void inputErrorKeepsThePanelAndFinishHandsOnTheResults() throws Exception
	{
		Wizard[] wizards = new Wizard[1];
		SwingUtilities.invokeAndWait(() ->
		{
			wizards[0] = new Wizard(null, "Create Map", CreateMapWizardPanel1.IDENTIFIER);
			wizards[0].addPanel(new CreateMapWizardPanel1());
			wizards[0].addPanel(new FilesPanel());
			wizards[0].addPanel(new CreateMapWizardPanel2b());
		});
		Wizard wizard = wizards[0];
		CompletableFuture<Object> result = show(wizard);
		AbstractButton next = button(wizard, "Next");

		waitUntil(next::isEnabled);
		click(next);
		WizardPanel filesPanel = wizard.getPanel("2a");
		waitUntil(filesPanel::isShowing);
		waitUntil(() -> find(wizard, JLabel.class, l -> "Select network files".equals(l.getText())) != null);

		waitUntil(next::isEnabled);
		click(next);
		JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
		assertEquals("Enter the name of a network file.", optionPane.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
		assertTrue(filesPanel.isShowing());

		waitUntil(button(wizard, "Finish")::isEnabled);
		click(button(wizard, "Finish"));
		assertSame(RESULT, result.get(10, TimeUnit.SECONDS));
	}
}
