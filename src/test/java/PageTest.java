/*
 * Tests Page on a JTextPane in a scroll pane that is never shown. open writes bytes to a temporary
 * file and loads its path. The tests then call loadMore, loadAt, loadMoreUp and boldText and
 * compare the pane with slices of the numbered text. Chunks are 5 * 1024 characters, and a hit's
 * window spans 1000 characters on each side, clipped at the file's start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The chunk bounds, the hit's window and the readers' encodings of Page. */
public class PageTest {
	/**
	 * 12000 characters, more than two 5120-character chunks, so the third load reaches the end.
	 */
	static final String TEXT = numbered(12000);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Appends lines "line N" until the length is reached, then cuts to exactly that many
	 * characters.
	 */
	static String numbered(int length) {
		StringBuilder text = new StringBuilder();
		for(int line = 0; text.length() < length; line++) {
			text.append("line ").append(line).append('\n');
		}
		return text.substring(0, length);
	}

	Page open(String name, byte[] content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content);
		JTextPane ta = new JTextPane();
		Page page = new Page(ta, new JScrollPane(ta));
		page.loadPath(file.getPath());
		return page;
	}

	static boolean bold(JTextPane ta, int at) {
		// Reads the bold attribute of the character element at this pane offset.
		return StyleConstants.isBold(ta.getStyledDocument().getCharacterElement(at).getAttributes());
	}

	/** Opens the text at a hit, as a click on a search result does: only the hit is bold. */
	Page openAt(String name, int hit, int from) throws Exception {
		Page page = open(name, TEXT.getBytes(StandardCharsets.ISO_8859_1));
		page.loadAt(hit);
		// The window runs from its start to hit + 1000, and pane offsets are file offsets minus
		// from.
		assertEquals(TEXT.substring(from, hit + 1000), page.ta.getText());
		page.boldText(hit, 4);
		assertTrue(bold(page.ta, hit - from));
		assertFalse(bold(page.ta, hit - from - 1));
		return page;
	}

	@Test
	public void hitNearTheStartLoadsFromTheStartOfTheFileAndBoldsTheHit() throws Exception {
		// 400 - 1000 falls below 0, so the window starts at the file's start.
		openAt("near.txt", 400, 0);
	}

	@Test
	public void chunksBeforeADeepHitAreInsertedAboveItUpToTheStart() throws Exception {
		Page page = openAt("deep.txt", 7000, 6000);
		page.loadMoreUp();
		// One chunk goes above, from 6000 - 5120 = 880; the next stops at 0.
		assertEquals(TEXT.substring(6000 - 5 * 1024, 8000), page.ta.getText());
		page.loadMoreUp();
		assertEquals(TEXT.substring(0, 8000), page.ta.getText());
	}

	@Test
	public void chunksFromTheStartFollowEachOtherAndStopAtTheEnd() throws Exception {
		Page page = open("long.txt", TEXT.getBytes(StandardCharsets.ISO_8859_1));
		// The reader loadPath opened; reading it throws after the first loadMore, so it has been
		// closed.
		Reader opened = page.reader;
		page.loadMore();
		assertThrows(IOException.class, opened::read);
		int first = page.ta.getText().length();
		assertTrue(first > 5000 && first <= 5 * 1024);
		page.loadMore();
		// Each later chunk appends 5120 characters. The third reaches 12000, and a fourth adds
		// nothing.
		assertEquals(TEXT.substring(0, first + 5 * 1024), page.ta.getText());
		page.loadMore();
		assertEquals(TEXT, page.ta.getText());
		page.loadMore();
		assertEquals(TEXT, page.ta.getText());
	}

	@Test
	public void aPathThatCannotBeOpenedLoadsNothing() throws Exception {
		JTextPane ta = new JTextPane();
		Page page = new Page(ta, new JScrollPane(ta));
		// a folder, as a click on a folder's row opens it
		page.loadPath(tmp.getRoot().getPath());
		page.loadMore();
		page = open("long.txt", TEXT.getBytes(StandardCharsets.ISO_8859_1));
		page.loadMore();
		// Loading a folder after a file leaves no file open and the pane empty, and loadMore does
		// not throw.
		page.loadPath(tmp.getRoot().getPath());
		page.loadMore();
		assertFalse(page.fileOpen);
		assertEquals("", page.ta.getText());
	}

	@Test
	public void onlyALostHistoryIsReadAsUtf8() throws Exception {
		byte[] bytes = "Am\u00e9lie and J\u00f6rg\n".getBytes(StandardCharsets.UTF_8);
		Page history = open("a-lost-history.txt", bytes);
		history.loadMore();
		assertEquals("Am\u00e9lie and J\u00f6rg\n", history.ta.getText());
		// The same bytes under another name decode as ISO-8859-1, one character per byte, so only
		// the file name selects UTF-8.
		Page other = open("other.txt", bytes);
		other.loadMore();
		assertEquals(new String(bytes, StandardCharsets.ISO_8859_1), other.ta.getText());
	}
}
