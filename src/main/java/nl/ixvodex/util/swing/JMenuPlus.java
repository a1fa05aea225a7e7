/*
 * A menu whose add overloads build plain or checkbox items, optionally with a keyboard accelerator
 * parsed from text and an icon loaded from class resources. Most of these overloads funnel into
 * add(JMenuItem). That method registers the item's keyboard action on the invoker through
 * MenuUtils and attaches a component listener. The listener recomputes the popup's separators
 * whenever an item is hidden or shown. The global-accelerator flag is read at add time, so the
 * order in which the flag is set and items are added matters.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class JMenuPlus extends JMenu {
  /** Component for which the keyboard accelerators will be registered */
  private final Component invoker;

  /** Class for retrieving icon resources */
  private final Class<?> iconResourceClass;

  /** Path of icon resource files */
  private final String iconDir;

  /**
   * The colour is fully transparent. Items added without an icon name get this blank as both their
   * normal and disabled icon, so they still carry an icon-sized space.
   */
  private final Icon dummyIcon = new BlankIcon(new Color(0, true), 16);

  /** Indicates wether keyboard accelerators are applied globally on the frame ? */
  private boolean globalKeyboardAccelerators = false;

  /**
   * Whenever an item or component attached through add is hidden or shown, MenuUtils recomputes
   * the separators of this menu's popup.
   */
  private final ComponentListener menuItemVisibilityListener = new ComponentAdapter() {
    @Override
    public void componentHidden(final ComponentEvent e) {
      MenuUtils.updateVisibilityOfSeparators(getPopupMenu());
    }

    @Override
    public void componentShown(final ComponentEvent e) {
      MenuUtils.updateVisibilityOfSeparators(getPopupMenu());
    }
  };

  public JMenuPlus(final String reqTitle,
                   final Component reqInvoker,
                   final Class<?> reqIconResourceClass,
                   final String reqIconDir) {
    super(reqTitle);
    invoker = reqInvoker;
    iconResourceClass = reqIconResourceClass;
    iconDir = reqIconDir;
  }

  /**
   * Passes no accelerator and no icon name, so the item receives the blank dummy icon.
   */
  public JMenuItem add(final String reqText, final ActionListener reqListener) {
    return add(reqText, null, null, reqListener);
  }


  /**
   * Builds a checkbox item outside the accelerator and icon path: no icon is set and the listener
   * is not checked for null.
   */
  public JMenuItem add(final String reqText, 
                       final boolean reqIsChecked, 
                       final ActionListener reqListener) {
	  JMenuItem jmenuItem = new JCheckBoxMenuItem(reqText, reqIsChecked);
	  jmenuItem.addActionListener(reqListener);
	  return add(jmenuItem);
  }
  
  public boolean isGlobalKeyboardAccelerators() {
    return globalKeyboardAccelerators;
  }

  /**
   * The flag is read each time an item is added, so it must be set before adding the items it
   * should affect.
   */
  public void setGlobalKeyboardAccelerators(final boolean reqGlobalKeyboardAccelerators) {
    globalKeyboardAccelerators = reqGlobalKeyboardAccelerators;
  }

  public JMenuItem add(final String reqText,
                       final String reqKeyboardAccelerator,
                       final ActionListener reqListener) {
    return add(reqText, reqKeyboardAccelerator, null, reqListener);
  }
  
  public JMenuItem add(final String reqText,
                       final String reqKeyboardAccelerator,
                       final boolean reqIsChecked,
                       final ActionListener reqListener) {
    return add(reqText, reqKeyboardAccelerator, null, reqIsChecked, reqListener);
  }  
  
  public JMenuItem add(final String reqText,
	                   final String reqKeyboardAccelerator,
	                   final String reqIconName,
	                   final boolean reqIsChecked,
	                   final ActionListener reqListener) {
    JMenuItem jmenuItem = new JCheckBoxMenuItem(reqText, reqIsChecked);
	return add (jmenuItem, reqKeyboardAccelerator, reqIconName, reqListener);
  }  

  public JMenuItem add(final String reqText,
                       final String reqKeyboardAccelerator,
                       final String reqIconName,
                       final ActionListener reqListener) {
	JMenuItem jmenuItem = new JMenuItem(reqText);
	return add (jmenuItem, reqKeyboardAccelerator, reqIconName, reqListener);
  }

  /**
   * A null item or listener throws IllegalArgumentException. KeyStroke.getKeyStroke parses text
   * such as "control S", and text it cannot parse gives null, which leaves the item without an
   * accelerator. The accelerator is set before the final add, so it is already on the item when
   * MenuUtils registers it.
   */
  public JMenuItem add(final JMenuItem reqRes,
		               final String reqKeyboardAccelerator,
		               final String reqIconName,
		               final ActionListener reqListener)
  {
    if (reqRes == null) throw new IllegalArgumentException("res == null");
    if (reqListener == null) throw new IllegalArgumentException("listener == null");

    if (reqKeyboardAccelerator != null) reqRes.setAccelerator(KeyStroke.getKeyStroke(reqKeyboardAccelerator));
    initIcon (reqIconName, reqRes);
    
    reqRes.addActionListener(reqListener);
    return add(reqRes);
  }
  
  @Override
  public JMenuItem add(final JMenuItem menuItem) {
    MenuUtils.registerKeyboardAction(invoker, menuItem, globalKeyboardAccelerators);
    menuItem.addComponentListener(menuItemVisibilityListener);
    return super.add(menuItem);
  }
  
  private void initIcon(final String reqIconName, final JMenuItem res) {
    if (reqIconName == null) {
      res.setIcon(dummyIcon);
      res.setDisabledIcon(dummyIcon);
    }
    else {
      res.setIcon(getIcon(reqIconName));
    }
  }

  /**
   * Resolves iconDir + '/' + name through Class.getResource, relative to that class's package
   * unless the path starts with '/'. For example, "icons" and "save.png" give "icons/save.png".
   */
  public ImageIcon getIcon(final String iconName) {
    return new ImageIcon(iconResourceClass.getResource(iconDir + '/' + iconName));
  }

  /**
   * A JMenu is a JMenuItem, so it goes through add(JMenuItem) and gets the same keyboard
   * registration and visibility listener.
   */
  public JMenu addMenu(final String text) {
    final JMenu res = new JMenu(text);
    add(res);
    return res;
  }
  
  @Override
  public Component add(final Component reqComponent) {
    // Separators get no listener, so hiding or showing a separator does not itself start another
    // separator update.
    if(!(reqComponent instanceof JSeparator)){
      reqComponent.addComponentListener(menuItemVisibilityListener);
    }
    
    return super.add(reqComponent);
  }
} // JMenuPlus
