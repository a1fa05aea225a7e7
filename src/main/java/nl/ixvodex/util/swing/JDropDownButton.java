/*
 * A toolbar-style push button whose icon is the caller's icon followed by a small down arrow. Its
 * drop-down behaviour lives in a DropDownButtonModel built around this button and the toolbar. The
 * constructor wires up the model, the composite icon, a fixed size and the model's popup mouse
 * listener. The disabled-icon, enabled and visible overrides all forward to that same model, so
 * its drop-down items follow the button.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;
import nl.ixvodex.util.swing.dropdownbutton.SmallDownArrow;

public class JDropDownButton extends JButton {
  private final DropDownButtonModel dropDownButtonModel;

  /**
   * The icon is a composite of two icons, so the disabled look is supplied by the drop-down model
   * rather than by the button's own default.
   */
  @Override
public Icon getDisabledIcon() {
    return dropDownButtonModel.getDisabledIcon();
  }
  
  public DropDownButtonModel getDropDownButtonModel() {
    return dropDownButtonModel;
  }

  public JDropDownButton(final Icon reqIcon,
                         final Dimension reqRightLeftButtonSize,
                         final Dimension reqLeftButtonSize,
                         final ActionListener reqActionListener,
                         final String reqToolTipText,
                         final JToolBarPlus reqJToolBarPlus,
                         final boolean reqIsMenuItem) {
    dropDownButtonModel = new DropDownButtonModel(reqJToolBarPlus,
                                                  this,
                                                  reqLeftButtonSize,
                                                  reqRightLeftButtonSize,
                                                  reqActionListener);
    // The reqIsMenuItem flag is passed on as the model's setting for showing the icon of the
    // selected item.
    dropDownButtonModel.setShowIconSelectedItem(reqIsMenuItem);

    this.actionListener = reqActionListener;
    final LeftAndRightIcons leftAndRightIcons = new LeftAndRightIcons(reqIcon,
                                                                      new SmallDownArrow(reqLeftButtonSize,
                                                                                         reqRightLeftButtonSize));
    setIcon(leftAndRightIcons);
    setToolTipText(reqToolTipText);

    // Width adds both parts and height comes from the left part: a 24x24 left part with a 12x24
    // arrow part gives 36x24.
    final Dimension myButtonSize = new Dimension(reqRightLeftButtonSize.width + reqLeftButtonSize.width,
                                                 reqLeftButtonSize.height);
    // Preferred, minimum and maximum are all set to that size so layouts cannot stretch or shrink
    // the button.
    setPreferredSize(myButtonSize);
    setMinimumSize(myButtonSize);
    setMaximumSize(myButtonSize);

    addMouseListener(dropDownButtonModel.createPopupMenuButtonMouseListener(this));
  }

  @Override
public void setEnabled(final boolean reqIsEnabled) {
    super.setEnabled(reqIsEnabled);
    // Enabling or disabling is passed to the model so the drop-down items match the button's
    // state.
    dropDownButtonModel.setDropDownItemsEnabled(reqIsEnabled);
  }

  @Override
public void setVisible(final boolean reqVisible) {
    super.setVisible(reqVisible);
    dropDownButtonModel.setDropDownItemsVisible(reqVisible);
  }
} // JDropDownButton
