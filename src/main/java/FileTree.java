/*
 * Builds a tree of the text files under a directory, searches their contents, and cuts each
 * searched subtree down to the files with matches, adding every hit as a child node that holds a
 * snippet. searchLibraryForString runs searchFileNodeForString on each checked child of the root.
 * That method rebuilds the subtree from disk, scans each leaf with findOneOccurenceString in the
 * current searchMode, and then prunes the subtree. matchStart is shared state: the find methods
 * set it as a side effect, and findAllOccurencesFileNode reads it right after each call.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.text.similarity.LevenshteinDistance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTree extends JTree {
	/**
	 * Words are runs of word characters and apostrophes, so "don't stop" gives "don't" and "stop";
	 * flexible search compares text word by word with this pattern.
	 */
	Pattern wordPattern = Pattern.compile("\\b[\\w']+\\b");
	final static Logger logger = LoggerFactory.getLogger(FileTree.class);
	public String language = "English";
	enum SEARCH_MODE { EXACT, REG_EXP, FLEXIBLE };
	/**
	 * Decides how findOneOccurenceString reads the query; exact substring search unless changed.
	 */
	FileTree.SEARCH_MODE searchMode = SEARCH_MODE.EXACT;
	// The start of the last match that findOneOccurenceString found
	int matchStart;

	FileTree(FileNode n) {
		super(n);
	}

	/**
	 * Index 1 of the path is the top-level node under the root, so this tells whether the node's
	 * top-level ancestor is checked; the node must sit at depth one or deeper.
	 */
	private static boolean nodeIsIncludedForSearch(FileNode n) {
		FileNode parent = (FileNode)n.getPath()[1];
		if(parent.checked) {
			return true;
		}
		return false;
	}

	/**
	 * Depth-first and recursive: true as soon as the node itself or any descendant is a search
	 * result.
	 */
	private static boolean hasSearchResults(FileNode n) {
		if(n.isSearchResult) {
			return true;
		}
		Enumeration<FileNode> enu = n.children();
		while(enu.hasMoreElements()) {
			FileNode child = enu.nextElement();
			if(hasSearchResults(child)) {
				return true;
			}
		}
		return false;
	}

	private static void removeNonSearchResults(FileNode n) {
		// Children are copied first because the recursion below detaches some of them from n,
		// which would disturb a live enumeration.
		ArrayList<FileNode> children = Collections.list(n.children());
		if(!hasSearchResults(n)) {
			n.removeFromParent();
		}
		for(int i = 0; i < children.size(); i++) {
			removeNonSearchResults(children.get(i));
		}
	}

	private static void clearSearchResults(FileNode n) {
		// Copied for the same reason: recursion removes result nodes from n while its children are
		// walked.
		ArrayList<FileNode> children = Collections.list(n.children());
		if(n.isSearchResult) {
			n.removeFromParent();
		}
		for(int i = 0; i < children.size(); i++) {
			clearSearchResults(children.get(i));
		}
	}

	/**
	 * Only the 100 characters from positionAt are examined, so a phrase that runs past that window
	 * fails. The search words must match successive words there, in order.
	 */
	boolean positionMatchesStringFlexible(String[] searchWords, String s, int positionAt) {
		LevenshteinDistance levenshteinDistance = new LevenshteinDistance();
		int end = s.length();
		if(positionAt + 100 < end) {
			end = positionAt + 100;
		}
		s = s.substring(positionAt, end);
		Matcher m = this.wordPattern.matcher(s);
		// every search word must match the next word in the text within a quarter of its length
		for(int wordIndex = 0; wordIndex < searchWords.length; wordIndex++) {
			if(!m.find()) {
				return false;
			}
			// The tolerance uses integer division: "god" (3 letters) allows 0 edits, "prophet" (7)
			// allows 1, "commandment" (11) allows 2.
			if(levenshteinDistance.apply(m.group(), searchWords[wordIndex]) > searchWords[wordIndex].length()/4) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each word start after startAt is tried as a place where the whole query phrase begins.
	 * Positions are found in the cut-down text, so startAt is added back to them.
	 */
	int findOneOccurenceFlexible(String query, String s, int startAt) {
		String[] searchWords = query.split("\\s+");
		s = s.substring(startAt);
		Matcher m = this.wordPattern.matcher(s);

		while(m.find()) {
			int startPosition = m.start();
			if(positionMatchesStringFlexible(searchWords, s, startPosition)) {
				matchStart = startAt + startPosition;
				return startAt + m.end();
			}
		}

		return -1;

	}

	// Returns the position just after the match, or -1 if there is none
	int findOneOccurenceString(String query, String s, int startAt) {

		// The query is compiled on every call as it was typed, and matches the lowercased text
		// case-insensitively. Empty matches are skipped, as they would not move the search on.
		if(this.searchMode == SEARCH_MODE.REG_EXP) {
			Pattern p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(s.substring(startAt));
			while(m.find()) {
				if(m.end() > m.start()) {
					matchStart = m.start() + startAt;
					return m.end() + startAt;
				}
			}
			return -1;
		} else if(this.searchMode == SEARCH_MODE.FLEXIBLE) {
			return findOneOccurenceFlexible(query, s, startAt);
		} else {
			// Plain substring search; the caller has already lowercased both the text and the
			// query.
			int startFrom = s.indexOf(query, startAt);
			if(startFrom == -1) {
				return -1;
			} else {
				matchStart = startFrom;
				// For example, "god" found at 10 sets matchStart to 10 and returns 13, where the
				// next search resumes.
				return query.length() + startFrom;
			}
		}
	}

	private int findAllOccurencesFileNode(FileNode rootNode, String query) {
		// Each file's text is lowercased, and so is the query unless it is a regular expression,
		// whose escapes such as \W would change meaning; every mode is case-insensitive.
		if(this.searchMode != SEARCH_MODE.REG_EXP) {
			query = query.toLowerCase();
		}
		if(rootNode == null) {
			logger.error("Error: rootNode is null");
		}
		int totalMatches = 0;

		// Only leaves are scanned as files. Each file is searched repeatedly, each time from the
		// end of the previous hit.
		Enumeration<FileNode> enu = rootNode.depthFirstEnumeration();
		while(enu.hasMoreElements()) {
			FileNode f = enu.nextElement();
			if(f.isLeaf()) {

				int startFrom = 0;
				String nodeTxt = (f.getFileAsString()).toLowerCase();
				int matchesFound = 0;
				while(startFrom >= 0) {
					startFrom = findOneOccurenceString(query, nodeTxt, startFrom);
					if(startFrom != -1) {
						// The snippet is centred on the end of the match and clamped to the text:
						// an end at 50 gives characters 30 to 70, or 41 characters.
						int pre = startFrom - 20;
						if(pre  < 0) {
							pre = 0;
						}
						int post = startFrom + 20;
						if(post > nodeTxt.length() - 1) {
							post = nodeTxt.length() - 1;
						}
						FileNode child = new FileNode(nodeTxt.substring(pre, post+1));
						logger.debug("subbstring: " + nodeTxt.substring(pre, post+1));
						child.isSearchResult = true;
						child.location = f.location;
						// The hit spans the matched text: for a flexible search, its first word.
						child.resultLocation = matchStart;
						child.resultWordLength = startFrom - matchStart;
						f.add(child);
						// Expands the file's node so its new result children are visible.
						TreePath np = new TreePath(f.getPath());
						this.expandPath(np);
						matchesFound++;
						totalMatches++;
					}

				}
				if(matchesFound > 0) {
					// Appends the hit count to the label, for example "x.txt (3)".
					f.setUserObject(f.getUserObject() + " (" + matchesFound + ")");
				}
			}
		}

		return totalMatches;
	}

	public static FileNode makeExplorer(String path, String explorerName) {
		FileNode root = new FileNode(explorerName);
		root.location = path;
		return makeExplorerFileNode(root);
	}

	/**
	 * Children are rebuilt from disk, which discards earlier result nodes and counted labels.
	 * Subdirectories recurse through makeExplorer. Files are kept only when the BahaiWritings
	 * checks accept the name. When listFiles returns null, the node is left empty.
	 */
	public static FileNode makeExplorerFileNode(FileNode rn) {
		String path = rn.location;
		rn.removeAllChildren();

		final File root = new File(path);
		File[] files = root.listFiles();
		if(files == null) {
			return rn;
		}
		for(int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()) {
				rn.add(makeExplorer(path + "/" + files[i].getName(), files[i].getName()));
			} else if(BahaiWritings.endsInTxt(files[i].getName()) && !BahaiWritings.endsInIndexTxt(files[i].getName())) {
				FileNode child = new FileNode(files[i].getName());
				child.location = path + "/" +files[i].getName();
				child.isFile = true;
				rn.add(child);
			}

		}

		return rn;
	}

	private static void expandAllNodes(JTree tree) {
		int rows = tree.getRowCount();
		int i = 0;
		// The row count is read again after each expansion because expanding a row adds the rows
		// beneath it, so deeper levels are reached too.
		while(i < rows) {
			tree.expandRow(i);
			i += 1;
			rows = tree.getRowCount();

		}
	}

	/**
	 * Compares full labels, so a file labelled with a hit count such as " (2)" does not match its
	 * bare name. Returns null when nothing matches.
	 */
	private FileNode findFileNodeByName(String name) {
		FileNode rootNode = (FileNode)this.getModel().getRoot();
		if(rootNode.getUserObject().toString().equals(name)) {
			return rootNode;
		}
		Enumeration<FileNode> enu = rootNode.depthFirstEnumeration();
		while(enu.hasMoreElements()) {
			FileNode f = enu.nextElement();
			if(f.getUserObject().toString().equals(name)) {
				return f;	
			}
		}
		logger.error("Node not found");
		return null;
	}

	public void searchFileNodeForString(FileNode explorerNode, String query) {
		logger.debug("Search file node for string function");

		String name = explorerNode.getUserObject().toString();
		if(query.equals("")) {
			return;
		}

		// The subtree is rebuilt before searching so that results from an earlier query are not
		// counted again.
		makeExplorerFileNode(explorerNode);
		int matches = findAllOccurencesFileNode(explorerNode, query);
		if(matches != 0) {
			removeNonSearchResults(explorerNode);
		} else {
			JOptionPane.showMessageDialog(null, "No matches found in " + name, "Alert", JOptionPane.WARNING_MESSAGE);
		}

		updateUI();
	}

	public void searchLibraryForString(String query) {
		logger.debug("Search library for string function");
		// An empty query rebuilds the whole tree instead of searching.
		if(query.equals("")) {
			logger.debug("resetting tree");
			resetTree();
			return;
		}

		FileNode rootNode = (FileNode)this.getModel().getRoot();
		ArrayList<FileNode> children = Collections.list(rootNode.children());
		int checkedCount = 0;
		for(int i = 0; i < children.size(); i++) {
			if(children.get(i).checked) {
				logger.debug("Checked: " + children.get(i).getUserObject().toString());
				searchFileNodeForString(children.get(i), query);
				checkedCount++;
			}
		}

		// A dialog asks for a selection when no top-level node is checked.
		if(checkedCount == 0) {

			JOptionPane.showMessageDialog(null, "Please select one or more checkboxes", "Alert", JOptionPane.WARNING_MESSAGE);

		}
		updateUI();
	}

	public void resetTree(String language) {
		((DefaultTreeModel)this.getModel()).setRoot(makeExplorer("Library/" + language, "Library"));
		this.updateUI();
	}

	public void resetTree() {
		resetTree(this.language);
	}

}
