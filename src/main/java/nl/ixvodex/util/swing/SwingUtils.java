/*
 * Static Swing helpers: text rendering hints read once from the desktop, panels that pair a
 * component with a label, key stroke text, numpad decimal handling, titled border updates and a
 * wrapper for EventQueue.invokeAndWait. Several helpers use reflection on private JDK members:
 * listing running Swing timers, listing focus manager hooks loaded by non-bootstrap class loaders,
 * and rewriting DateFormat.Field so hour fields map to the 'k' letter. The static initializer
 * computes the hint constants. The only mutable shared state is the spinnerDatePatternContainsK
 * flag. The timer and hook listers log reflective failures and return whatever they had collected.
 */
package nl.ixvodex.util.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.PrintGraphics;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.PrinterGraphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.DelayQueue;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

public final class SwingUtils {

	private static final Logger log = Logger.getLogger(SwingUtils.class);

	private SwingUtils() {
	}

	public static final Stroke DEFAULT_STROKE = new BasicStroke(1f);
	/**
	 * Read once at class loading. It is null when the defaults hold no Font under "Label.font".
	 */
	public static final Font DEFAULT_FONT = UIManager.getDefaults().getFont("Label.font");


	/**
	 * Both hints stay null when the desktop offers no font hints. In that case
	 * setDefaultTextRenderingHints changes nothing.
	 */
	private static final Object LCD_CONTRAST;
	private static final Object ANTI_ALIASING_HINT;
	static {
		Object lcdContrast, antiAliasingHint;
		try {
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			// When the desktop property is absent the map is null and map.get throws. The catch
			// below turns that into null hints.
			final Map map = (Map)toolkit.getDesktopProperty("awt.font.desktophints");
			final Object obj = map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
			lcdContrast = map.get(RenderingHints.KEY_TEXT_LCD_CONTRAST);
			// The desktop's text antialiasing value is passed through a FontRenderContext and read
			// back with getAntiAliasingHint.
			final FontRenderContext context = new FontRenderContext(null, obj, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
			antiAliasingHint = context.getAntiAliasingHint();
		}
		catch (Exception e) {
			lcdContrast = null;
			antiAliasingHint = null;
		}
		LCD_CONTRAST = lcdContrast;
		ANTI_ALIASING_HINT = antiAliasingHint;
	}


	/**
	 * Printer graphics, non-2D graphics and a Chinese default locale are left untouched. Otherwise
	 * each captured hint is set only when the graphics holds a different value.
	 */
	public static void setDefaultTextRenderingHints(final Graphics g) {
		if (g instanceof PrinterGraphics) return;
		if (g instanceof PrintGraphics) return;
		if (!(g instanceof Graphics2D)) return;
		if ("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) return;

		final Graphics2D g2 = (Graphics2D)g;
		// Rendering hint values are shared constant objects, so identity comparison suffices here.
		// The contrast is compared with equals.
		if (ANTI_ALIASING_HINT != null && ANTI_ALIASING_HINT != g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING))
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ANTI_ALIASING_HINT);
		if (LCD_CONTRAST != null && !LCD_CONTRAST.equals(g2.getRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST)))
			g2.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, LCD_CONTRAST);
	}

	public static JPanel alignHorizontal(final Component a, final Component b) {
		return align(a, b, BorderLayout.WEST);
	}

	public static JPanel alignVertical(final Component a, final Component b) {
		return align(a, b, BorderLayout.NORTH);
	}

	/**
	 * Component a goes on the given edge and b fills the centre. A JLabel on either side is linked
	 * to the other with setLabelFor, so its mnemonic moves focus there. If both are labels, each
	 * labels the other.
	 */
	public static JPanel align(final Component a, final Component b, final String alignment) {
		final JPanel res = new JPanel(new BorderLayout());
		res.add(a, alignment);
		res.add(b, BorderLayout.CENTER);
		if (a instanceof JLabel) {
			final JLabel label = (JLabel)a;
			label.setLabelFor(b);
		}
		if (b instanceof JLabel) {
			final JLabel label = (JLabel)b;
			label.setLabelFor(a);
		}
		return res;
	}

	public static void setVisible(final Component[] components, final boolean visible) {
		for (Component component : components)
			component.setVisible(visible);
	}

	public static void setVisible(final List<? extends Component> components, final boolean visible) {
		for (int i = 0, n = components.size(); i < n; i++)
			components.get(i).setVisible(visible);
	}

	/**
	 * Dutch resource bundles are added to the UI defaults only when the default locale language is
	 * "nl". Other locales keep the stock texts.
	 */
	public static void registerDefaultLocaleLanguageResourceBundle() {
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
			UIManager.getDefaults().addResourceBundle("nl.ixvodex.util.swing.resources.basic");
			UIManager.getDefaults().addResourceBundle("nl.ixvodex.util.swing.resources.windows");
		}
	}

	/**
	 * With English key texts, Ctrl plus '=' gives "Ctrl+Plus", because a modified equals key is
	 * shown as plus. An unmodified '=' keeps its own key text.
	 */
	public static String getKeyStrokeText(final KeyStroke keyStroke) {
		String result = "";
		if (keyStroke.getModifiers() != 0)
			result = result + KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + '+';

		int keyCode = keyStroke.getKeyCode();
		if (keyCode == KeyEvent.VK_EQUALS && keyStroke.getModifiers() != 0)
			keyCode = KeyEvent.VK_PLUS;

		result += KeyEvent.getKeyText(keyCode);
		return result;
	}

	/**
	 * Key-typed events carry no key code, so keyPressed records the last code for keyTyped to
	 * check.
	 */
	public static void fixDecimalKey(final Component component) {
		final KeyAdapter adapter = new KeyAdapter() {

			// Created along with the adapter, so the separator follows the default locale at that
			// moment.
			private final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
			private int lastKeyCode = 0;

			@Override
			public void keyPressed(final KeyEvent e) {
				lastKeyCode = e.getKeyCode();
			}

			@Override
			public void keyTyped(final KeyEvent e) {
				// the numpad decimal key types the locale's decimal separator
				if (lastKeyCode == KeyEvent.VK_DECIMAL)
					e.setKeyChar(decimalFormatSymbols.getDecimalSeparator());
			}
		};
		component.addKeyListener(adapter);
	}

	/**
	 * Reads the private shared TimerQueue. It first walks a linked list through the firstTimer and
	 * nextTimer fields while holding the queue's lock. If those fields do not exist, it iterates a
	 * DelayQueue of DelayedTimer wrappers and unwraps each wrapper with getTimer. Any other
	 * reflective failure is logged, and the array then holds the timers gathered up to that point.
	 */
	public static Timer[] getRunningTimers() {
		final ArrayList<Timer> res = new ArrayList<Timer>();
		try {
			final Class<?> timerQueueClass = Class.forName("javax.swing.TimerQueue");
			final Method sharedInstanceMethod = timerQueueClass.getDeclaredMethod("sharedInstance");
			sharedInstanceMethod.setAccessible(true);
			final Object sharedInstance = sharedInstanceMethod.invoke(null);
			try {
				synchronized (sharedInstance) {
					final Field firstTimerField = timerQueueClass.getDeclaredField("firstTimer");
					firstTimerField.setAccessible(true);
					final Field nextTimerField = Timer.class.getDeclaredField("nextTimer");
					nextTimerField.setAccessible(true);
					for (Timer nextTimer = (Timer)firstTimerField.get(sharedInstance); nextTimer != null; nextTimer = (Timer)nextTimerField.get(nextTimer))
						res.add(nextTimer);
				}
			}
			catch (NoSuchFieldException ex) {
				final Field queueField = timerQueueClass.getDeclaredField("queue");
				queueField.setAccessible(true);
				final DelayQueue queue = (DelayQueue)queueField.get(sharedInstance);
				final Class<?> delayedTimerClass = Class.forName("javax.swing.TimerQueue$DelayedTimer");
				final Method getTimerMethod = delayedTimerClass.getDeclaredMethod("getTimer");
				getTimerMethod.setAccessible(true);
				for (final Object queuedObject : queue) {
					final Timer timer = (Timer)getTimerMethod.invoke(queuedObject);
					res.add(timer);
				}
			}
		}
		catch (Exception e) {
			log.warn("Failed to get queued Swing timers.", e);
		}
		return res.toArray(new Timer[res.size()]);
	}

	/**
	 * Keeps only listeners whose class has a class loader. Classes from the bootstrap loader
	 * report null here, so JDK-internal listeners are dropped.
	 */
	public static ActionListener[] getRunningTimerListeners() {
		final ArrayList<ActionListener> res = new ArrayList<ActionListener>();
		final Timer[] timers = getRunningTimers();
		for (final Timer timer : timers) {
			final ActionListener[] actionListeners = timer.getActionListeners();
			for (final ActionListener actionListener : actionListeners)
				if (actionListener.getClass().getClassLoader() != null)
					res.add(actionListener);
		}
		return res.toArray(new ActionListener[res.size()]);
	}

	/**
	 * Collects focus manager property and vetoable listeners that are registered for a named
	 * property and so are wrapped in proxies. Unwrapped listeners are skipped. It then adds key
	 * event dispatchers and post-processors read through private methods. Throughout, only classes
	 * from non-bootstrap loaders are kept. The two reflective blocks fail independently, so one
	 * failing still leaves the other's results.
	 */
	public static Object[] getKeyboardFocusManagerHooks() {
		final List<Object> res = new ArrayList<Object>();
		final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		final PropertyChangeListener[] propertyChangeListeners = manager.getPropertyChangeListeners();
		for (final PropertyChangeListener changeListener : propertyChangeListeners)
			if (changeListener instanceof PropertyChangeListenerProxy) {
				final PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)changeListener;
				final EventListener listener = proxy.getListener();
				if (listener != null && listener.getClass().getClassLoader() != null)
					res.add(listener);
			}
		final VetoableChangeListener[] vetoableChangeListeners = manager.getVetoableChangeListeners();
		for (final VetoableChangeListener changeListener : vetoableChangeListeners)
			if (changeListener instanceof VetoableChangeListenerProxy) {
				final VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy)changeListener;
				final EventListener listener = proxy.getListener();
				if (listener != null && listener.getClass().getClassLoader() != null)
					res.add(listener);
			}
		try {
			final Method getKeyEventDispatchers = KeyboardFocusManager.class.getDeclaredMethod("getKeyEventDispatchers");
			getKeyEventDispatchers.setAccessible(true);
			@SuppressWarnings({"unchecked"})
			final List<KeyEventDispatcher> dispatchers = (List<KeyEventDispatcher>)getKeyEventDispatchers.invoke(manager);
			for (int i = 0, n = dispatchers.size(); i < n; i++) {
				final KeyEventDispatcher dispatcher = dispatchers.get(i);
				if (dispatcher.getClass().getClassLoader() != null)
					res.add(dispatcher);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage());
		}
		try {
			final Method getKeyEventPostProcessors = KeyboardFocusManager.class.getDeclaredMethod("getKeyEventPostProcessors");
			getKeyEventPostProcessors.setAccessible(true);
			@SuppressWarnings({"unchecked"})
			final List<KeyEventPostProcessor> keyEventPostProcessors = (List<KeyEventPostProcessor>)getKeyEventPostProcessors.invoke(manager);
			for (int i = 0, n = keyEventPostProcessors.size(); i < n; i++) {
				final KeyEventPostProcessor keyEventPostProcessor = keyEventPostProcessors.get(i);
				if (keyEventPostProcessor.getClass().getClassLoader() != null)
					res.add(keyEventPostProcessor);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return res.toArray(new Object[res.size()]);
	}

	/**
	 * Remembers the mapping last applied, so a repeated call with the same value returns without
	 * touching the JDK fields.
	 */
	private static boolean spinnerDatePatternContainsK = false;

	/**
	 * Changes static tables of DateFormat.Field, which affect every date formatter in the JVM, not
	 * only spinners. The flag is stored before the reflective writes are attempted.
	 */
	public static void setSpinnerDatePatternContainsK(boolean spinnerDatePatternContainsK) {
		if (spinnerDatePatternContainsK == SwingUtils.spinnerDatePatternContainsK)
			return;
		SwingUtils.spinnerDatePatternContainsK = spinnerDatePatternContainsK;

		try {
			final Field calendarField = DateFormat.Field.class.getDeclaredField("calendarField");
			calendarField.setAccessible(true);
			// Setting the flag maps the calendar field HOUR_OF_DAY to HOUR_OF_DAY1 (pattern letter
			// 'k', hours 1-24) instead of HOUR_OF_DAY0 ('H', hours 0-23).
			calendarField.setInt(DateFormat.Field.HOUR_OF_DAY0, spinnerDatePatternContainsK ? -1 : Calendar.HOUR_OF_DAY);
			// -1 gives HOUR_OF_DAY1 no calendar field when the flag is off, so only one of the two
			// hour fields claims Calendar.HOUR_OF_DAY.
			calendarField.setInt(DateFormat.Field.HOUR_OF_DAY1, spinnerDatePatternContainsK ? Calendar.HOUR_OF_DAY : -1);
			final Field calendarToFieldMappingField = DateFormat.Field.class.getDeclaredField("calendarToFieldMapping");
			calendarToFieldMappingField.setAccessible(true);
			final DateFormat.Field[] calendarToFieldMapping = (DateFormat.Field[])calendarToFieldMappingField.get(null);
			// The reverse table from calendar field to format field is updated to match, so
			// lookups in both directions agree.
			calendarToFieldMapping[Calendar.HOUR_OF_DAY] = spinnerDatePatternContainsK ? DateFormat.Field.HOUR_OF_DAY1 : DateFormat.Field.HOUR_OF_DAY0;
		}
		catch (NoSuchFieldException e) {
			// Only assertions report these failures. With assertions disabled, the method returns
			// silently after changing the flag.
			assert false;
		}
		catch (IllegalAccessException e) {
			assert false;
		}
	}


	/**
	 * An interrupt while waiting becomes an Interruption. An exception thrown by the runnable
	 * reaches the caller as a RuntimeException with the InvocationTargetException as its cause.
	 * Calling this on the event dispatch thread makes EventQueue throw an Error.
	 */
	public static void invokeAndWait(Runnable runnable) {
		try {
			EventQueue.invokeAndWait(runnable);
		}
		catch (InterruptedException e) {
			throw new Interruption();
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * The component ends up with a titled border in any case. The title, the position and the
	 * repaint are changed only when the title or the position differs.
	 */
	public static void setBorderTitle(JComponent component, String title, int titlePosition) {
		TitledBorder border = ensureTitledBorder(component);

		if (TextUtils.equals(border.getTitle(), title) && border.getTitlePosition() == titlePosition)
			return;

		border.setTitlePosition(titlePosition);
		border.setTitle(title);
		component.repaint();
	}


	private static TitledBorder ensureTitledBorder(JComponent component) {
		Border border = component.getBorder();
		// The exact class is checked, so a TitledBorder subclass is wrapped rather than reused.
		if (border != null && border.getClass() == TitledBorder.class)
			return (TitledBorder)border;
		// Any existing border becomes the inner border of the new titled border, so it is still
		// drawn. For example, a line border ends up inside the title.
		TitledBorder res = new TitledBorder(component.getBorder());
		component.setBorder(res);
		return res;
	}
}
