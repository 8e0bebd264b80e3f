/*
 * Checks the library listing and the search without a window. library writes files under a
 * temporary Library folder and lists it with makeExplorer. child and names read the resulting
 * nodes. Each test either searches a listed folder or calls findOneOccurenceString directly, after
 * setting searchMode where needed. In the default mode the query matches literally and ignores
 * case.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library's listing, the search's hits, snippets and pruning, and the rules of the modes. */
public class FileTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so a searchMode set in one test does not carry
	 * into the next.
	 */
	FileTree tree = new FileTree(new FileNode("Library"));

	/**
	 * Takes paths and texts in pairs, so the array must have an even length. Texts are written as
	 * ISO-8859-1, and the root node of the listing is returned.
	 */
	FileNode library(String... pathsAndTexts) throws Exception {
		for(int i = 0; i < pathsAndTexts.length; i += 2) {
			File file = new File(tmp.getRoot(), "Library/" + pathsAndTexts[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pathsAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
		}
		return FileTree.makeExplorer(tmp.getRoot() + "/Library", "Library");
	}

	/**
	 * Returns null when no child has that label.
	 */
	static FileNode child(FileNode node, String name) {
		for(Object child : Collections.list(node.children())) {
			if(child.toString().equals(name)) {
				return (FileNode)child;
			}
		}
		return null;
	}

	/**
	 * Sorted, so the assertions do not depend on listing order.
	 */
	static List<String> names(FileNode node) {
		List<String> names = new ArrayList<String>();
		for(Object child : Collections.list(node.children())) {
			names.add(child.toString());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void explorerListsFoldersAndTxtFilesButNotIndexTxt() throws Exception {
		// index.txt and the .htm file are left out; the subfolder is listed.
		FileNode root = library("Prayers/a.txt", "a", "Prayers/index.txt", "index", "Prayers/b.htm", "b",
				"Prayers/Sub/c.txt", "c");
		FileNode prayers = child(root, "Prayers");
		assertEquals("[Prayers]", names(root).toString());
		assertEquals("[Sub, a.txt]", names(prayers).toString());
		assertEquals("[c.txt]", names(child(prayers, "Sub")).toString());
		// A file node's location is its full path, built from the root string passed in.
		assertEquals(tmp.getRoot() + "/Library/Prayers/a.txt", child(prayers, "a.txt").location);
	}

	@Test
	public void searchAddsOneSnippetPerHitAndPrunesWhatHasNone() throws Exception {
		// Three hits in different cases: one at 0, one after the 60 numbered characters, and one
		// at the very end.
		String text = "Patience first, " + PageTest.numbered(60) + " then patience, and at the end PATIENCE";
		String lower = text.toLowerCase();
		FileNode prayers = child(library("Prayers/hits.txt", text, "Prayers/none.txt", "nothing here",
				"Prayers/Sub/none.txt", "nor here"), "Prayers");
		tree.searchFileNodeForString(prayers, "PATIENCE");
		// Both hitless files and the subfolder holding only one are pruned; the file's label
		// carries its hit count.
		assertEquals("[hits.txt (3)]", names(prayers).toString());
		FileNode hits = (FileNode)prayers.getChildAt(0);
		int[] starts = { 0, lower.indexOf("patience", 1), lower.lastIndexOf("patience") };
		// Each snippet is lowercased and runs from 20 characters before the hit's end to 21 after,
		// clipped to the text. The first is 0 to 8 + 21 = 29; the last runs to the end.
		String[] snippets = { lower.substring(0, 8 + 21), lower.substring(starts[1] + 8 - 20, starts[1] + 8 + 21),
				lower.substring(starts[2] + 8 - 20) };
		for(int i = 0; i < 3; i++) {
			FileNode hit = (FileNode)hits.getChildAt(i);
			assertEquals(snippets[i], hit.toString());
			assertEquals(starts[i], hit.resultLocation);
			assertEquals(8, hit.resultWordLength);
			assertEquals(hits.location, hit.location);
		}
	}

	@Test
	public void exactAndRegExpReturnTheEndOfTheNextHitWithoutOverlap() {
		// The result is the end index of the match. Searching from 2 finds the second pair and
		// from 3 finds nothing, so matches never overlap.
		assertEquals(2, tree.findOneOccurenceString("aa", "aaaa", 0));
		assertEquals(4, tree.findOneOccurenceString("aa", "aaaa", 2));
		assertEquals(-1, tree.findOneOccurenceString("aa", "aaaa", 3));
		assertEquals(-1, tree.findOneOccurenceString("a.", "aaaa", 0));
		tree.searchMode = FileTree.SEARCH_MODE.REG_EXP;
		assertEquals(4, tree.findOneOccurenceString("a.", "aaaa", 2));
		assertEquals(-1, tree.findOneOccurenceString("b+", "aaaa", 0));
		// b* matches empty at 0, yet the result is 3, the end of the b at 2: empty matches are
		// passed over.
		assertEquals(3, tree.findOneOccurenceString("b*", "aaba", 0));
	}

	@Test
	public void regExpAndFlexibleHitsSpanTheMatchedText() throws Exception {
		String text = "we ask for patience and a kind heart";
		FileNode prayers = child(library("Prayers/a.txt", text), "Prayers");
		tree.searchMode = FileTree.SEARCH_MODE.REG_EXP;
		// The match "patience " includes the trailing space, so the length is 9, the matched
		// text's length rather than the pattern's.
		tree.searchFileNodeForString(prayers, "P\\w+E\\W");
		FileNode hit = (FileNode)prayers.getChildAt(0).getChildAt(0);
		assertEquals(text.indexOf("patience"), hit.resultLocation);
		assertEquals(9, hit.resultWordLength);
		tree.searchMode = FileTree.SEARCH_MODE.FLEXIBLE;
		tree.searchFileNodeForString(prayers, "kynd hart");
		hit = (FileNode)prayers.getChildAt(0).getChildAt(0);
		assertEquals(text.indexOf("kind"), hit.resultLocation);
		assertEquals(4, hit.resultWordLength);
	}

	@Test
	public void flexibleMatchesEachWordToTheNextWithinAQuarterOfItsLength() {
		tree.searchMode = FileTree.SEARCH_MODE.FLEXIBLE;
		String text = "we ask for patience and a kind heart";
		int patience = text.indexOf("patience"), kind = text.indexOf("kind");
		// pashence differs from patience in two letters, within 8 / 4 = 2; pashenze differs in
		// three and fails, as ark fails with 3 / 4 = 0.
		assertEquals(patience + 8, tree.findOneOccurenceString("pashence", text, 0));
		assertEquals(-1, tree.findOneOccurenceString("pashenze", text, 0));
		assertEquals(-1, tree.findOneOccurenceString("ark", text, 0));
		// Query words must match consecutive text words, so kind patience fails. The result is the
		// end of the first matched word, kind.
		assertEquals(kind + 4, tree.findOneOccurenceString("kind hart", text, 0));
		assertEquals(-1, tree.findOneOccurenceString("kind patience", text, 0));
		assertEquals(-1, tree.findOneOccurenceString("pashence", text, patience + 8));
	}
}
