/*
 * A toggle button whose icon is the caller's icon followed by a small down arrow, with drop-down
 * behaviour held in a DropDownButtonModel built around this button and the toolbar. The
 * constructor sets up the model, the composite icon, a fixed size and the model's popup mouse
 * listener, then applies the initial selection. The disabled-icon, enabled and visible overrides
 * forward to the model so its drop-down items stay in step with the button.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;
import nl.ixvodex.util.swing.dropdownbutton.SmallDownArrow;

public class JDropDownToggleButton extends JToggleButton {

  private final DropDownButtonModel dropDownButtonModel;

  /**
   * The icon is a composite of two icons, so the disabled look comes from the drop-down model and
   * not from the button's default.
   */
  @Override
  public Icon getDisabledIcon() {
    return dropDownButtonModel.getDisabledIcon();
  }

  public DropDownButtonModel getDropDownButtonModel() {
    return dropDownButtonModel;
  }

  public JDropDownToggleButton(final Icon reqIcon,
                               final Dimension reqRightLeftButtonSize,
                               final Dimension reqLeftButtonSize,
                               final ActionListener reqActionListener,
                               final String reqToolTipText,
                               final JToolBarPlus reqJToolBarPlus,
                               final boolean reqSelected) {
    dropDownButtonModel = new DropDownButtonModel(reqJToolBarPlus,
                                                  this,
                                                  reqLeftButtonSize,
                                                  reqRightLeftButtonSize,
                                                  reqActionListener);

    this.actionListener = reqActionListener;
    final LeftAndRightIcons leftAndRightIcons = new LeftAndRightIcons(reqIcon,
                                                                      new SmallDownArrow(reqLeftButtonSize,
                                                                                         reqRightLeftButtonSize));
    setIcon(leftAndRightIcons);
    setToolTipText(reqToolTipText);

    // The left part sets the height and both widths are added: a 24x24 left part and a 12x24 arrow
    // part give 36x24.
    final Dimension myButtonSize = new Dimension(reqRightLeftButtonSize.width + reqLeftButtonSize.width,
                                                 reqLeftButtonSize.height);
    // Equal preferred, minimum and maximum sizes keep layouts from resizing the button.
    setPreferredSize(myButtonSize);
    setMinimumSize(myButtonSize);
    setMaximumSize(myButtonSize);

    addMouseListener(dropDownButtonModel.createPopupMenuButtonMouseListener(this));
    // The initial selection is applied last, after the model and its mouse listener are already
    // attached.
    setSelected(reqSelected);
  }

  @Override
  public void setEnabled(final boolean reqIsEnabled) {
    super.setEnabled(reqIsEnabled);
    // Enabling or disabling is forwarded to the model so the drop-down items match the button.
    dropDownButtonModel.setDropDownItemsEnabled(reqIsEnabled);
  }

  @Override
  public void setVisible(final boolean reqVisible) {
    super.setVisible(reqVisible);
    // Visibility is forwarded as well, so hiding the button also hides its drop-down items.
    dropDownButtonModel.setDropDownItemsVisible(reqVisible);
  }
} // JDropDownToggleButton
