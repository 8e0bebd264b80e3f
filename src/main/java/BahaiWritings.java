/*
 * Builds a Swing window for reading a library of text and HTML files, with a searchable file tree
 * on the left and a read-only text page on the right. Clicking a tree node chooses the content
 * type from the file extension and loads the file into the window's one Page. For search-result
 * nodes, the page then jumps to the match and bolds it. The search field, the tree popup and the
 * Search and Language menus all act on the same FileTree: they set its search mode or language, or
 * start a search over the whole library or one folder. Scrolling the page to its bottom or top
 * asks the Page for more text, and each window, including those opened from File > New Window,
 * owns its own tree, page and popups.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.TreePath;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BahaiWritings {

  JFrame frame;

  FileTree jt;
  JTextField searchField;
  JPopupMenu popup;
  JPopupMenu treePopup;
  /**
   * The single Page of this window; every click on a tree node reloads it rather than creating a
   * new one.
   */
  Page currentPage;
  /**
   * Set by treeMousePressed just before the folder popup is shown and read by that popup's search
   * action, so the search runs on the node under the last popup-triggering press.
   */
  FileNode rightClickedNode;

  final static Logger logger = Logger.getLogger(BahaiWritings.class);

  /**
   * Compares only the text after the last '/', so "Library/English/index.txt" gives true, and a
   * path with no '/' is compared whole.
   */
  public static Boolean endsInIndexTxt(String path) {
    if ((path.substring(path.lastIndexOf('/') + 1)).equals("index.txt")) {
      return true;
    }
    return false;
  }

  /**
   * Takes the text after the last '.', so "a/b.txt" yields "txt"; a path with no dot is compared
   * whole and matches only if it is exactly "txt".
   */
  public static Boolean endsInTxt(String path) {
    if ((path.substring(path.lastIndexOf('.') + 1)).equals("txt")) {
      return true;
    }
    return false;
  }

  public static Boolean endsInHtm(String path) {
    String endpath = (path.substring(path.lastIndexOf('.') + 1));
    if (endpath.equals("htm") || endpath.equals("html")) {
      return true;
    }
    return false;
  }

  /**
   * The label sits inside the field at its line end and acts as a search button; clicking it or
   * pressing Enter searches the whole library for the field's current text.
   */
  private void createSearchField() {
    searchField = new JTextField(30);
    searchField.setLayout(new BorderLayout());

    JLabel label = new JLabel("search");
    label.setCursor(Cursor.getDefaultCursor());
    searchField.add(label, BorderLayout.AFTER_LINE_ENDS);
    label.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        logger.debug("searching library for" + searchField.getText());
        jt.searchLibraryForString(searchField.getText());
      }
    });

    searchField.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        logger.debug("" + e.getExtendedKeyCode());
        if (e.getExtendedKeyCode() == KeyEvent.VK_ENTER){
          jt.searchLibraryForString(searchField.getText());
        }
      }
    });
  }

  /**
   * Its one item searches rightClickedNode for the text now in the search field, so that node must
   * be set before the menu is shown, as treeMousePressed does.
   */
  JPopupMenu createTreePopup() {
    JPopupMenu treePopup = new JPopupMenu();
    final JMenuItem searchMenuItem = new JMenuItem("Search this folder");
    treePopup.add(searchMenuItem);
    searchMenuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent arg0) {
        logger.debug("Right click tree action listener");
        jt.searchFileNodeForString(rightClickedNode, searchField.getText());

      }

    });

    return treePopup;
  }

  /**
   * New Window builds a fresh BahaiWritings with its own tree and page. No radio item is
   * preselected in either group, so the tree keeps its own search mode and language until the user
   * picks one.
   */
  private JMenuBar createMenuBar() {
    final JMenuBar menuBar = new JMenuBar();

    final JMenu fileMenu = new JMenu("File");

    JMenuItem menuItem = new JMenuItem("New Window");
    menuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent arg0) {
        new BahaiWritings().initUI();        
      }

    });
    fileMenu.add(menuItem);

    final JMenu searchMenu = new JMenu("Search");

    final ButtonGroup modeGroup = new ButtonGroup();

    ArrayList<String> searchModeList = new ArrayList<String>();
    searchModeList.add("Exact Match");
    searchModeList.add("Reg Exp");
    searchModeList.add("Flexible");

    for (int i = 0; i < searchModeList.size(); i++) {
      final String searchMode = searchModeList.get(i);
      final JRadioButtonMenuItem modeMenuItem = new JRadioButtonMenuItem(searchMode);
      modeMenuItem.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent arg0) {
          if (searchMode.equals("Exact Match")) {
            jt.searchMode = FileTree.SEARCH_MODE.EXACT;
          } else if (searchMode.equals("Reg Exp")) {
            jt.searchMode = FileTree.SEARCH_MODE.REG_EXP;
          } else {
            jt.searchMode = FileTree.SEARCH_MODE.FLEXIBLE;
          }

        }

      });

      modeGroup.add(modeMenuItem);
      searchMenu.add(modeMenuItem);
    }


    final JMenu languageMenu = new JMenu("Language");
    ButtonGroup languageGroup = new ButtonGroup();

    ArrayList<String> languageList = new ArrayList<String>();
    languageList.add("English");
    languageList.add("Dutch");
    languageList.add("French");
    languageList.add("German");
    languageList.add("Spanish");

    for (int i = 0; i < languageList.size(); i++) {
      final String language = languageList.get(i);
      JRadioButtonMenuItem languageMenuItem = new JRadioButtonMenuItem(languageList.get(i));
      languageMenuItem.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent arg0) {
          jt.language = language;
          // resetTree follows the assignment so the tree is rebuilt with the new language value.
          jt.resetTree();
        }

      });

      languageGroup.add(languageMenuItem);
      languageMenu.add(languageMenuItem);
    }

    menuBar.add(fileMenu);
    menuBar.add(searchMenu);
    menuBar.add(languageMenu);

    return menuBar;
  }

  private Page createPage() {
    final JTextPane ta = new JTextPane();
    final JScrollPane writingsScrollPane = new JScrollPane(ta, 
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    final Page output = new Page(ta, writingsScrollPane);

    ta.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        textMousePressed(e);
      }
    });

    ta.setEditable(false);

    writingsScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

      public void adjustmentValueChanged(AdjustmentEvent e) {
        logger.debug("Adjustment Listener");

        // The last reachable scroll value is maximum minus visible amount; with a maximum of 1000
        // and 200 visible, a value of 800 means the view is at the bottom.
        int bottomPosition = writingsScrollPane.getVerticalScrollBar().getMaximum() 
            - writingsScrollPane.getVerticalScrollBar().getVisibleAmount();
        int currentScroll = writingsScrollPane.getVerticalScrollBar().getValue();
        // Events raised while the Page reports it is loading, and the intermediate events of a
        // drag, are ignored, so only a settled scroll position can trigger a load.
        if (!output.loading && !e.getValueIsAdjusting()) {
          logger.debug(Integer.toString(e.getValue()) + " == " + Integer.toString(1));
          // Load more text when scrolled to the bottom or the top
          if (currentScroll == bottomPosition && output.fileOpen) {
            logger.debug("lm");
            output.loadMore();
          }
          else if (currentScroll == 0 && output.fileOpen) {
            logger.debug("lmu");
            output.loadMoreUp();
          }
        }
      }
    });

    return output;

  }

  private void initUI() {

    frame = new JFrame("Baha'i Writings Study Tool");

    popup = new JPopupMenu();
    treePopup = createTreePopup();

    popup.add(new DefaultEditorKit.CopyAction());

    JMenuBar menuBar = createMenuBar();
    frame.setJMenuBar(menuBar);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    jt = new FileTree(FileTree.makeExplorer("Library/English", "Library"));
    jt.setRootVisible(false);
    jt.setCellRenderer(new CheckboxCellRenderer());
    // Level-1 nodes are edited as checkboxes; the setEditable(true) below is needed for a JTree to
    // use any cell editor.
    jt.setCellEditor(new CheckBoxNodeEditor(jt));
    // The tree gets two mouse listeners: a click opens the node's file, while a press may show the
    // folder popup.
    jt.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        doMouseClicked(e);
      }
    });

    jt.setEditable(true);

    jt.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        treeMousePressed(e);
      }
    });

    currentPage = createPage();

    JScrollPane scrollPane = new JScrollPane(jt, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    JPanel searchAndTree = new JPanel();
    searchAndTree.setLayout(new BoxLayout(searchAndTree, BoxLayout.Y_AXIS));
    createSearchField();
    searchAndTree.add(searchField);
    searchAndTree.add(scrollPane);

    JScrollPane writingsScrollPane = currentPage.scrollPane;

    writingsScrollPane.setPreferredSize(new Dimension(500, 400));
    searchField.setPreferredSize(new Dimension(200, 30));
    searchField.setMaximumSize(new Dimension(800, 40));

    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchAndTree,
        writingsScrollPane);

    frame.add(split);
    frame.pack();
    frame.setVisible(true);

    // Replaces the EXIT_ON_CLOSE set above, so closing one window disposes only that window
    // instead of ending the program.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

  }

  /**
   * Returns the location stored on the last node of the path, or null when no node lies under the
   * point.
   */
  public static String createFilePath(TreePath tp) {
    if (tp == null) {
      return null;
    }
    Object[] nodes = tp.getPath();
    FileNode fileNode = (FileNode) nodes[nodes.length - 1];
    return fileNode.location;
  }

  public static FileNode nodeFromTreePath(TreePath tp) {
    if (tp == null) {
      return null;
    }
    Object[] nodes = tp.getPath();
    FileNode fileNode = (FileNode) nodes[nodes.length - 1];
    return fileNode;
  }

  /**
   * True only for a path that exists and is not a directory.
   */
  public static boolean isAFile(String filelocation) {
    File testfile = new File(filelocation);
    return ((testfile.exists() && !testfile.isDirectory())) ? true : false;
  }

  /**
   * The content type is set before loadPath because changing a JTextPane's content type installs a
   * new document, which would drop any loaded text. A file that is neither .txt nor .htm/.html
   * still goes to loadPath, but nothing is loaded. For .txt, a search result opens at its match
   * offset and other files start with loadMore; any match is then bolded using its offset and
   * length.
   */
  void doMouseClicked(MouseEvent me) {
    TreePath tp = jt.getPathForLocation(me.getX(), me.getY());
    FileNode fileNode = nodeFromTreePath(tp);
    // Get the filepath of the node
    String filePath = createFilePath(tp);
    
    if (fileNode == null){
      logger.debug("Null node");
      return;
    } else {
      logger.debug("Node not null");
    }

    if (endsInTxt(filePath)) {
      currentPage.ta.setContentType("text/plain");
      currentPage.isHtml = false;
      currentPage.setTabSize(4);
    } else if (endsInHtm(filePath)) {
      currentPage.ta.setContentType("text/html");
      currentPage.isHtml = true;
      currentPage.ta.updateUI();
    }

    currentPage.loadPath(filePath);

    if (endsInHtm(filePath)) {
      currentPage.loadHtml();
    } else if (endsInTxt(filePath)) {
      if (fileNode.isSearchResult) {
        currentPage.loadAt(fileNode.resultLocation);
      } else {
        currentPage.loadMore();
      }
    }
    
    if (fileNode.isSearchResult) {
      currentPage.boldText(fileNode.resultLocation, fileNode.resultWordLength);
    }
  }

  /**
   * Shows the copy-only popup when this press is the platform's popup trigger.
   */
  void textMousePressed(MouseEvent e) {
    JTextPane ta = currentPage.ta;
    if (e.isPopupTrigger())
      popup.show(ta, e.getX(), e.getY());
  }

  void treeMousePressed(MouseEvent e) {
    TreePath tp = jt.getPathForLocation(e.getX(), e.getY());

    // Get the node under the mouse
    FileNode fileNode = nodeFromTreePath(tp);

    // Search-result nodes get no folder popup, so only ordinary nodes can become rightClickedNode.
    if (fileNode != null && !fileNode.isSearchResult && e.isPopupTrigger()) {
      rightClickedNode = fileNode;
      treePopup.show(jt, e.getX(), e.getY());
    }
  }

  public static void main(String[] args) {
    // The root logger is set to WARN before BasicConfigurator adds a console appender, so the
    // debug calls in these classes print nothing.
    Logger.getRootLogger().setLevel(Level.WARN);
    BasicConfigurator.configure();
    try {
      // The GTK+ look and feel is used when installed; any failure leaves the default look and
      // feel in place.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        logger.debug("Look and feel: " + info.getName());
        if ("GTK+".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (Exception e) {

    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new BahaiWritings().initUI();        
      }
    });

  }

}
