/*
 * Drives the program end to end through its real windows. The class setup starts the program once
 * and keeps its first frame. Every test after the first opens a fresh window through the File
 * menu, acts on it with dispatched mouse events, menu clicks or a Robot, and reads back the tree
 * rows and the text pane. The helpers share the window field: it names the frame that tree(),
 * pane(), searchField() and menuItem() search, so it must be set before they are called. Most
 * Swing reads and writes go through onEdt, and settle waits out the page's timers before results
 * are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs through the real window that BahaiWritings.main opens, by the events its listeners
 * take. Needs a display (xvfb-run). Each test but the first works in a window of its own, opened
 * by File > New Window, and reads the shipped Library or a library written into a temporary folder.
 */
public class BahaiWritingsTest {
  /**
   * The frame main opens. It is shared by all tests and never disposed by close, so later tests
   * can open their windows from it.
   */
  static JFrame first;
  /**
   * The frame the helpers search. JUnit makes a new instance per test, so it starts null and is
   * set by each test that opens a window.
   */
  JFrame window;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    // Runs once for the class: main opens the first frame, which newestFrame then waits for,
    // counting zero known frames.
    BahaiWritings.main(new String[0]);
    first = newestFrame(0);
  }

  @After
  public void close() throws Exception {
    // Stays null in the first test, which only reads the shared frame and must leave it open.
    if (window != null) {
      onEdt(() -> { window.dispose(); return null; });
    }
  }

  @Test
  public void startShowsSearchFieldTreeOfEnglishTextPaneAndMenus() throws Exception {
    FileTree tree = find(first, FileTree.class);
    assertFalse(tree.isRootVisible());
    // Compared as sets, so only which top rows exist is checked, not their order.
    assertEquals(new HashSet<>(Arrays.asList("Prayers", "Histories")), new HashSet<>(rows(tree)));
    // A fresh node from the shipped English listing is flagged by hand to check that the renderer
    // shows a checked node as a selected box; it is rendered without being in the tree.
    FileNode checked = (FileNode) FileTree.makeExplorer("Library/English", "Library").getChildAt(0);
    checked.checked = true;
    assertTrue(((JCheckBox) onEdt(() -> tree.getCellRenderer().getTreeCellRendererComponent(tree,
        checked, false, false, false, 0, false))).isSelected());
    assertNotNull(find(first, JTextField.class));
    assertNotNull(find(first, JTextPane.class));
    JMenuBar bar = first.getJMenuBar();
    assertEquals("File", bar.getMenu(0).getText());
    assertEquals("Search", bar.getMenu(1).getText());
    assertEquals("Language", bar.getMenu(2).getText());
  }

  @Test
  public void clickOnAFileLoadsItsFirstChunk() throws Exception {
    window = newWindow();
    String text = longText();
    showLibrary("Long", "long.txt", text);
    click("long.txt");
    String shown = pane().getText();
    // The first chunk holds more than 5000 characters but at most 5 * 1024 = 5120, so the
    // 16007-character file is not loaded whole.
    assertTrue(shown.length() > 5000 && shown.length() <= 5 * 1024);
    assertEquals(text.substring(0, shown.length()), shown);
  }

  @Test
  public void scrollingToTheEndsLoadsTheNextAndTheEarlierChunks() throws Exception {
    window = newWindow();
    String text = longText();
    showLibrary("Long", "long.txt", text);
    // open the hit near the end, then scroll down to the end of the file and up to its start
    searchFolder("Long", "marker");
    // After expanding, row 2 is the hit's snippet, under the folder row and the file row.
    click(rows(tree()).get(2));
    int hit = text.indexOf("marker");
    // Opening a hit loads 1000 characters on each side: the marker is at 12001, so the pane shows
    // 11001 to 13001.
    assertEquals(text.substring(hit - 1000, hit + 1000), pane().getText());
    // Scrolling to the bottom appends the rest: the remaining 16007 - 13001 = 3006 characters fit
    // in one chunk.
    scroll(false);
    assertEquals(text.substring(hit - 1000), pane().getText());
    // A second scroll at the end adds nothing.
    scroll(false);
    assertEquals(text.substring(hit - 1000), pane().getText());
    // Scrolling to the top inserts one chunk of 5120 above, so the pane now starts at 11001 - 5120
    // = 5881.
    scroll(true);
    assertEquals(text.substring(hit - 1000 - 5 * 1024), pane().getText());
  }

  @Test
  public void searchFindsHitsInCheckedFoldersOnlyAndAnEmptyQueryRestoresTheTree()
      throws Exception {
    window = newWindow();
    click("Prayers");
    search("sample");
    FileTree tree = tree();
    // The Prayers file shows its hit count and snippet, while the Histories file shows neither
    // count nor snippet.
    assertEquals(Arrays.asList("Prayers", "morning.txt (1)", "or prayers.\na sample line: at morning, as",
        "Histories", "a-lost-history.txt"), expandedRows(tree));
    searchField().setText("");
    // The query runs here from a click on the JLabel inside the search field; with the field
    // empty, the tree returns to plain file rows.
    onEdt(() -> {
      JLabel label = find(searchField(), JLabel.class);
      mouse(label, new Rectangle(label.getSize()), MouseEvent.MOUSE_CLICKED, false);
      return null;
    });
    assertEquals(Arrays.asList("Prayers", "morning.txt", "Histories", "a-lost-history.txt"),
        expandedRows(tree));
  }

  @Test
  public void searchMenuChoosesTheMode() throws Exception {
    window = newWindow();
    showLibrary("Modes", "modes.txt", "joy.ful joyxful joyful joyful\n");
    click("Modes");
    // Each item is paired with its hit count on the line. In Reg Exp the dot matches any
    // character, giving joy.ful and joyxful; Exact Match finds only the literal joy.ful.
    String[][] modes = { { "Reg Exp", "2" }, { "Flexible", "3" }, { "Exact Match", "1" } };
    for (String[] mode : modes) {
      menuItem("Search", mode[0]).doClick();
      search("joy.ful");
      // Row 1 is the file under the Modes folder, labelled with its hit count.
      assertEquals("modes.txt (" + mode[1] + ")", expandedRows(tree()).get(1));
    }
  }

  @Test
  public void clickOnASearchResultLoadsTheTextAroundTheHitInBold() throws Exception {
    window = newWindow();
    click("Prayers");
    search("patience");
    // This label is the snippet row of the hit in morning.txt.
    click("ng, ask for patience and a kind heart.\n");
    // Read as ISO-8859-1, as Page reads every file but a-lost-history.txt; the short file fits
    // whole in the window around the hit.
    String text = new String(Files.readAllBytes(new File("Library/English/Prayers/morning.txt")
        .toPath()), StandardCharsets.ISO_8859_1);
    assertEquals(text, pane().getText());
    int hit = text.indexOf("patience");
    // Only the hit is bold: its first character is, the one before it is not.
    assertTrue(PageTest.bold(pane(), hit));
    assertFalse(PageTest.bold(pane(), hit - 1));
  }

  @Test
  public void searchThisFolderSearchesOnlyTheRightClickedFolder() throws Exception {
    window = newWindow();
    // The right-clicked Histories folder is searched; Prayers keeps its plain file row.
    searchFolder("Histories", "names");
    // The snippet keeps the accented letters, since a-lost-history.txt is decoded as UTF-8.
    assertEquals(Arrays.asList("Prayers", "morning.txt", "Histories", "a-lost-history.txt (1)",
        " with accented names: am\u00e9lie, j\u00f6rg and zo"), expandedRows(tree()));
  }

  @Test
  public void languageMenuRebuildsTheTreeFromThatLanguage() throws Exception {
    window = newWindow();
    // Each language is paired with a folder name its tree must contain; English comes last, so the
    // window ends where it began.
    String[][] languages = { { "Dutch", "Gebeden" }, { "French", "Prieres" },
        { "German", "Gebete" }, { "Spanish", "Oraciones" }, { "English", "Prayers" } };
    for (String[] language : languages) {
      menuItem("Language", language[0]).doClick();
      assertTrue(language[0], rows(tree()).contains(language[1]));
    }
  }

  @Test
  public void newWindowHasItsOwnTreeAndPage() throws Exception {
    // The second window is opened from the first test window rather than the shared frame, so
    // windows made from any window are checked as independent.
    JFrame older = newWindow();
    JFrame newer = newWindow(older);
    window = older;
    searchFolder("Prayers", "patience");
    click("ng, ask for patience and a kind heart.\n");
    assertTrue(pane().getText().contains("patience"));
    window = newer;
    assertEquals(Arrays.asList("Prayers", "Histories"), rows(tree()));
    // The search and the load in the older window leave the newer one's tree and page untouched.
    assertEquals("", pane().getText());
    // Disposed here, since close only disposes the frame left in window.
    onEdt(() -> { older.dispose(); return null; });
  }

  @Test
  public void copyFromTheTextPopupPutsTheSelectionOnTheClipboard() throws Exception {
    window = newWindow();
    click("morning.txt");
    JTextPane pane = pane();
    onEdt(() -> {
      pane.requestFocusInWindow();
      // The first 11 characters are selected. The right press opens the pane's popup, whose first
      // item popupItem returns.
      pane.select(0, 11);
      mouse(pane, new Rectangle(10, 10, 1, 1), MouseEvent.MOUSE_PRESSED, true);
      return null;
    });
    popupItem().doClick();
    assertEquals("This folder", Toolkit.getDefaultToolkit().getSystemClipboard()
        .getData(DataFlavor.stringFlavor));
  }

  // -- helpers: the window's parts, and the events its listeners take

  static <T> T onEdt(Callable<T> job) throws Exception {
    // invokeAndWait can neither return a value nor rethrow a checked exception, so both are
    // carried back in these references and the exception is rethrown on the calling thread.
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(job.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  /**
   * Polls up to 100 times, 50 ms apart (about 5 seconds), for a showing frame past the known
   * count. The newest frame is taken to be the last one getFrames returns.
   */
  static JFrame newestFrame(int known) throws Exception {
    for (int i = 0; i < 100; i++) {
      Frame[] frames = onEdt(Frame::getFrames);
      if (frames.length > known && frames[frames.length - 1].isShowing()) {
        return (JFrame) frames[frames.length - 1];
      }
      Thread.sleep(50);
    }
    fail("no window opened");
    // Never reached, since fail throws; the compiler still needs a return.
    return null;
  }

  JFrame newWindow() throws Exception {
    return newWindow(first);
  }

  JFrame newWindow(JFrame from) throws Exception {
    // Counted before the click, so the new frame is the one past this count.
    int known = Frame.getFrames().length;
    // menuItem searches window, so window is pointed at the source frame first; the caller then
    // stores the returned frame.
    window = from;
    menuItem("File", "New Window").doClick();
    return newestFrame(known);
  }

  /**
   * Searches depth first in component order and returns the first match, so with several matches
   * the earliest wins. Returns null when there is none.
   */
  static <T> T find(Container container, Class<T> type) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  FileTree tree() {
    return find(window, FileTree.class);
  }

  JTextPane pane() {
    return find(window, JTextPane.class);
  }

  JTextField searchField() {
    return find(window, JTextField.class);
  }

  JMenuItem menuItem(String menuName, String itemName) {
    JMenuBar bar = window.getJMenuBar();
    for (int m = 0; m < bar.getMenuCount(); m++) {
      JMenu menu = bar.getMenu(m);
      // Because the name test is in the loop condition, items are scanned only in the menu whose
      // text matches.
      for (int i = 0; menu.getText().equals(menuName) && i < menu.getItemCount(); i++) {
        if (menu.getItem(i).getText().equals(itemName)) {
          return menu.getItem(i);
        }
      }
    }
    // An AssertionError makes a missing item count as a test failure.
    throw new AssertionError("no menu item " + itemName);
  }

  static List<String> rows(FileTree tree) throws Exception {
    return onEdt(() -> {
      List<String> rows = new ArrayList<>();
      for (int r = 0; r < tree.getRowCount(); r++) {
        rows.add(tree.getPathForRow(r).getLastPathComponent().toString());
      }
      return rows;
    });
  }

  static List<String> expandedRows(FileTree tree) throws Exception {
    onEdt(() -> {
      // getRowCount grows as rows open, so rows revealed by one expansion are expanded later in
      // the same pass, opening the whole tree.
      for (int r = 0; r < tree.getRowCount(); r++) {
        tree.expandRow(r);
      }
      return null;
    });
    return rows(tree);
  }

  static void mouse(Component c, Rectangle at, int id, boolean popupTrigger) {
    // A right click uses button 3 with the popup-trigger flag, a left click button 1. The point is
    // the centre of the rectangle, and the event goes straight to the component's listeners.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
        popupTrigger ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
        at.x + at.width / 2, at.y + at.height / 2, 1, popupTrigger,
        popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
  }

  /** A left click on the row with this label, after expanding the tree. */
  void click(String label) throws Exception {
    FileTree tree = tree();
    // Expanding first makes file and snippet rows visible, so any label can be found.
    int row = expandedRows(tree).indexOf(label);
    assertTrue(label, row >= 0);
    onEdt(() -> {
      Rectangle bounds = tree.getRowBounds(row);
      // Press, release and click are all sent, so a listener on any of them reacts.
      mouse(tree, bounds, MouseEvent.MOUSE_PRESSED, false);
      mouse(tree, bounds, MouseEvent.MOUSE_RELEASED, false);
      mouse(tree, bounds, MouseEvent.MOUSE_CLICKED, false);
      return null;
    });
    settle();
  }

  /** Enter in the search field, typed as a person would. */
  void search(String query) throws Exception {
    JTextField field = searchField();
    // The text is set and the screen point read on the event thread; the point is 10 pixels in
    // from the left, halfway down the field.
    Point at = onEdt(() -> {
      field.setText(query);
      Point p = field.getLocationOnScreen();
      p.translate(10, field.getHeight() / 2);
      return p;
    });
    // The Robot sends system-level input: its click focuses the field, so the Enter key reaches
    // the field through the focus system.
    Robot robot = new Robot();
    robot.mouseMove(at.x, at.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    robot.keyPress(KeyEvent.VK_ENTER);
    robot.keyRelease(KeyEvent.VK_ENTER);
    robot.waitForIdle();
    settle();
  }

  /** A right click on the folder's row, then the popup's "Search this folder". */
  void searchFolder(String folder, String query) throws Exception {
    FileTree tree = tree();
    // The query is placed in the field before the right click, for the folder search to use.
    searchField().setText(query);
    int row = expandedRows(tree).indexOf(folder);
    onEdt(() -> {
      mouse(tree, tree.getRowBounds(row), MouseEvent.MOUSE_PRESSED, true);
      return null;
    });
    popupItem().doClick();
    settle();
  }

  /** The one item of the popup menu that is showing. */
  static JMenuItem popupItem() throws Exception {
    return onEdt(() -> {
      // The popup opened by the right press is the first element of the menu selection path.
      JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
      assertTrue(popup.isShowing());
      return (JMenuItem) popup.getComponent(0);
    });
  }

  /** Moves the text pane's scroll bar to its top or bottom, as a drag that ends there. */
  void scroll(boolean toTop) throws Exception {
    JScrollBar bar = ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, pane()))
        .getVerticalScrollBar();
    onEdt(() -> {
      // Setting 1 first makes the final value a change even if the bar already sits at 0 or at the
      // end, so the bar's listeners fire.
      bar.setValue(1);
      bar.setValue(toTop ? 0 : bar.getMaximum() - bar.getVisibleAmount());
      return null;
    });
    settle();
  }

  /** Waits out the page's timers (500 ms at most), then the event queue. */
  static void settle() throws Exception {
    // 700 ms outlasts the page's timers of at most 500 ms; the empty job then flushes the events
    // they queued.
    Thread.sleep(700);
    onEdt(() -> null);
  }

  /** A text of three chunks and more, with one "marker" near its end. */
  static String longText() {
    // 16000 numbered characters with " marker" spliced in at 12000, for 16007 in all.
    String text = PageTest.numbered(16000);
    return text.substring(0, 12000) + " marker" + text.substring(12000);
  }

  /** Shows a library of one folder holding one file, as resetTree shows Library/<language>. */
  void showLibrary(String folder, String file, String text) throws Exception {
    // A new Library/<folder> under the temporary root; the tree's root is then replaced by a
    // listing of that Library.
    File dir = tmp.newFolder("Library", folder);
    Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    FileTree tree = tree();
    onEdt(() -> {
      ((DefaultTreeModel) tree.getModel()).setRoot(
          FileTree.makeExplorer(dir.getParent(), "Library"));
      return null;
    });
  }
}
