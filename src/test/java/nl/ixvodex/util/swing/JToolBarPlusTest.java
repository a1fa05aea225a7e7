/*
 * Swing tests of JToolBarPlus with its drop-down buttons, menus and button panel. The first builds
 * a window and fires buttons by clicks, mouse presses and root-pane key strokes, checking the
 * order of actions in the shared fired list; it then reads toggle states out by name, clears them
 * and restores them. The others load an icon by a class path, and check that hiding a button group
 * hides its separator.
 */
package nl.ixvodex.util.swing;

import static nl.ixvodex.util.swing.SwingTestUtils.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import nl.ixvodex.util.IconUtils;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class JToolBarPlusTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty list.
	 */
	private final List<String> fired = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		// This is skipped when headless, since the window test is then skipped by its assumption.
		if (!GraphicsEnvironment.isHeadless()) SwingTestUtils.disposeAll();
	}

	/**
	 * Sends a pressed and then a released event through processKeyBindings. A binding on either
	 * event type fires without real keyboard focus.
	 */
	private static void press(final JComponent component, final int modifiers, final int keyCode) {
		for (final int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
			SwingUtilities.processKeyBindings(new KeyEvent(component, id, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * The x position picks the part of a drop-down button that is hit. Near the left edge it fires
	 * the button's action, and near the right edge it opens the popup.
	 */
	private static void mousePress(final JComponent component, final int x) {
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test(timeout = 30000)
	public void buttonsMenusAndKeysFireAndToggleStatesRestore() throws Exception {
		// key bindings on a root pane need a window: run under xvfb-run
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		onEdt(() -> {
			final JFrame frame = new JFrame();
			final JToolBarPlus bar = new JToolBarPlus();
			// the icons are in swing/icons next to IconUtils, not in an "icons" folder
			bar.setIconResource(IconUtils.class, "swing/icons");
			// Key strokes are bound on the frame's root pane, so a key event from any component in
			// the frame, such as plain, reaches them.
			bar.setRootPane(frame.getRootPane());
			final int ctrl = InputEvent.CTRL_DOWN_MASK;
			final JButton plain = bar.add("red_ball.gif", "Plain", "ctrl P", e -> fired.add("plain"));
			final JToggleButton toggle = bar.add("green_ball.gif", "Toggle", "ctrl T", e -> fired.add("toggle"), false, "toggle");
			final JDropDownButton drop = bar.addDropDownButton("cyan_ball.gif", "Drop", "ctrl D", e -> fired.add("drop"));
			final JMenuItem item = drop.getDropDownButtonModel().addNonSelectableMenu("yellow_ball.gif", "Item", "ctrl I", e -> fired.add("item"));
			final JDropDownToggleButton options = bar.addToggleDropDownToggleButton("magenta_ball.gif", "Options", null, e -> fired.add("options"), false, "options");
			final JMenuItem check = options.getDropDownButtonModel().addSelectableMenu(null, "Check", "ctrl K", e -> fired.add("check"), false, "check");
			final JDropDownButton radio = bar.addRadioButtonDropDownButton("red_ball.gif", "Radio A", null, e -> fired.add("a"), "g", "a");
			final JMenuItem radioB = radio.getDropDownButtonModel().addRadioButtonMenuItem("green_ball.gif", "Radio B", null, e -> fired.add("b"), false, "g", "b");
			final JPanel invoker = new JPanel();
			final JMenuPlus menu = new JMenuPlus("File", invoker, BallIcons.class, "icons");
			menu.add("Open", "ctrl O", "red_ball.gif", e -> fired.add("open"));
			frame.add(bar, "North");
			frame.add(invoker);
			final JButtonPanel buttons = new JButtonPanel(frame.getRootPane());
			buttons.addOkButton(e -> fired.add("ok"));
			buttons.addCancelButton(e -> fired.add("cancel"));
			frame.add(buttons, "South");
			frame.pack();
			frame.setVisible(true);

			// The expected order traces these steps. plain fires by click and by ctrl P, and drop
			// fires from its main part at x = 3. item fires by click and by ctrl I, ctrl T fires
			// toggle, ctrl K fires check, and the click on radioB fires b. ctrl O on the invoker
			// fires open, and Enter and Escape fire OK and Cancel. options fires nowhere, having
			// no key stroke and no click.
			plain.doClick();
			press(plain, ctrl, KeyEvent.VK_P);
			mousePress(drop, 3);
			item.doClick();
			press(plain, ctrl, KeyEvent.VK_I);
			press(plain, ctrl, KeyEvent.VK_T);
			press(plain, ctrl, KeyEvent.VK_K);
			radioB.doClick();
			press(invoker, ctrl, KeyEvent.VK_O);
			press(plain, 0, KeyEvent.VK_ENTER);
			press(plain, 0, KeyEvent.VK_ESCAPE);
			assertEquals(Arrays.asList("plain", "plain", "drop", "item", "item", "toggle", "check", "b", "open", "ok", "cancel"), fired);
			assertTrue(toggle.isSelected());
			assertTrue(check.isSelected());
			// Choosing Radio B in the drop-down changes the tooltip of its radio button to that
			// item's text.
			assertEquals("Radio B", radio.getToolTipText());
			// the arrow part opens the popup
			mousePress(drop, drop.getWidth() - 3);
			assertTrue(drop.getDropDownButtonModel().getPopupMenu().isVisible());

			final String[] names = bar.getSelectedButtonNames();
			// Exactly the selected toggle button and check item are named, in that order.
			assertArrayEquals(new String[] {"toggle", "check"}, names);
			bar.deselectButtons(names);
			assertFalse(toggle.isSelected() || check.isSelected());
			bar.selectButtons(names);
			assertTrue(toggle.isSelected() && check.isSelected());
			// the key stroke of a disabled toggle button changes nothing
			toggle.setEnabled(false);
			press(plain, ctrl, KeyEvent.VK_T);
			// The key stroke went to a disabled button, so the selection from before stays.
			assertTrue(toggle.isSelected());
			return null;
		});
	}

	@Test
	public void dropDownWithoutIconResourceLoadsFromClassPathRoot() {
		final JToolBarPlus bar = new JToolBarPlus();
		// No icon resource is set, so the icon name is a full path from the class path root.
		final JDropDownButton drop = bar.addDropDownButton("nl/ixvodex/util/swing/icons/red_ball.gif", "Drop", null, e -> fired.add("drop"));
		drop.getDropDownButtonModel().addNonSelectableMenu(null, "Item", null, e -> fired.add("item")).doClick();
		assertEquals(Arrays.asList("item"), fired);
	}

	@Test
	public void hidingAGroupHidesItsSeparator() throws Exception {
		final JToolBarPlus bar = new JToolBarPlus();
		// The bar holds, in order, button a, the separator at index 1, then group buttons b and c,
		// with b selected.
		bar.add("a", e -> {}, "a");
		bar.addSeparator();
		final JToggleButton b = bar.addToGroup("g", "b", "B", null, e -> {}, true);
		bar.addToGroup("g", "c", "C", null, e -> {}, false);
		SwingUtilities.invokeAndWait(() -> bar.setVisible("g", false));
		// then the hide events it posted are delivered
		SwingUtilities.invokeAndWait(() -> {});
		// Hiding the group both deselects and hides its buttons.
		assertFalse(b.isSelected() || b.isVisible());
		// Index 1 is the separator added just before the group.
		assertFalse(bar.getComponent(1).isVisible());
		SwingUtilities.invokeAndWait(() -> bar.setVisible("g", true));
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(bar.getComponent(1).isVisible());
	}
}
