/*
 * Lets the user tick the top-level nodes of the tree as checkboxes. isCellEditable flips the
 * checked flag of the FileNode under any mouse event it is asked about, then allows editing only
 * for level-1 nodes. The editing component is this editor's own renderer checkbox, and editing
 * ends at that checkbox's first state change.
 */
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor {

  final static Logger logger = Logger.getLogger(CheckBoxNodeEditor.class);

  /**
   * A separate renderer instance from the tree's, so its checkbox serves only as the editing
   * component.
   */
  CheckboxCellRenderer renderer = new CheckboxCellRenderer();

  ChangeEvent changeEvent = null;

  JTree tree;

  public CheckBoxNodeEditor(JTree tree) {
    this.tree = tree;
  }

  public Object getCellEditorValue() {
    JCheckBox checkbox = renderer.getLeafRenderer();

    // Returns a new FileNode named after the checkbox text; it carries no location, and its
    // checked flag is false.
    return new FileNode(checkbox.getText());
  }

  public boolean isCellEditable(EventObject event) {
    boolean returnValue = false;
    if (event instanceof MouseEvent) {
      MouseEvent mouseEvent = (MouseEvent) event;
      TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
      if (path != null) {
        Object node = path.getLastPathComponent();
        if ((node != null) && (node instanceof DefaultMutableTreeNode)) {
          FileNode treeNode = (FileNode) node;
          treeNode.checked = !treeNode.checked;

          // getLevel is the node's distance from the root, so level 1 means direct children of the
          // hidden root.
          returnValue = (treeNode.getLevel() == 1);
        }
      }
    }
    return returnValue;
  }

  public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
      boolean expanded, boolean leaf, int row) {

    // Reuses the editor's own renderer; each call adds a listener to the same checkbox, which the
    // listener removes again at the first state change.
    Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row,
        true);

    // editor always selected / focused
    ItemListener itemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        logger.debug("CHECKBOX CLICKED");
        ((JCheckBox) itemEvent.getSource()).removeItemListener(this);
        if (stopCellEditing()) {
          fireEditingStopped();
        }
      }
    };
    if (editor instanceof JCheckBox) {
      ((JCheckBox) editor).addItemListener(itemListener);
    }

    return editor;
  }
}
