/*
 * Draws direct children of the tree root as a checkbox showing the node's label and checked flag,
 * and draws every other node with the standard tree renderer.
 */
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.apache.log4j.Logger;

class CheckboxCellRenderer implements TreeCellRenderer {

  final static Logger logger = Logger.getLogger(CheckboxCellRenderer.class);

  JLabel blankLabel = new JLabel(" ");

  JPanel renderer = new JPanel();

  /**
   * One checkbox is reused for every level-1 row, so its text, enabled state and selection are
   * reset on each call.
   */
  JCheckBox checkbox;

  DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

  public CheckboxCellRenderer() {
    checkbox = new JCheckBox(blankLabel.getText(), false);
    renderer.add(checkbox);
    renderer.add(blankLabel);
  }

  protected JCheckBox getLeafRenderer() {
    return checkbox;
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {

    Component returnValue;
    if ((value instanceof FileNode) && ((FileNode)value).getLevel() == 1) {
      String stringValue = value.toString();
      JCheckBox checkbox = getLeafRenderer();
      checkbox.setText(stringValue);
      checkbox.setSelected(false);

      // The box is greyed out whenever the tree itself is disabled.
      checkbox.setEnabled(tree.isEnabled());

      // The box shows the node's stored checked state.
      FileNode node = (FileNode) value;
      checkbox.setSelected(node.checked);

      returnValue = checkbox;

    } else{
      returnValue = defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded,
          leaf, row, hasFocus);
    }

    return returnValue;
  }
}
