/*
 * Shows a text file in a text pane in pieces of characters, loaded on demand. loadPath opens the
 * file and clears the tracked range. loadAt, loadMore and loadMoreUp then go through loadBetween,
 * which reopens the file, reads from its first character, keeps the characters between start and
 * goal, and inserts them at the top or bottom of the document. earliestPosition and latestPosition
 * hold the span of the file now shown, so file offsets convert to document offsets by subtracting
 * earliestPosition. The loading flag is set while text is added and cleared afterwards, sometimes
 * after a delay.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Page {
	Reader reader;
	boolean loading = false;
	boolean isHtml = false;
	JTextPane ta;
	JScrollPane scrollPane;
	boolean doneLoading;
	DefaultCaret caret;
	final Logger logger = LoggerFactory.getLogger(Page.class);
	/**
	 * Character offsets in the file of the first and last loaded text; -1 means nothing is loaded
	 * yet.
	 */
	int earliestPosition = -1, latestPosition = -1;
	boolean fileOpen;
	String path, encoding;

	public Page(JTextPane textPane, JScrollPane scrollPane) {
		logger.debug("Page constructor");
		this.ta = textPane;
		this.scrollPane = scrollPane;
		reader = null;
		caret = (DefaultCaret)ta.getCaret();
		// The caret is never updated, so inserting text does not scroll the view; scrolling is
		// left to this class.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		setTabSize(4);
	}

	public void setTabSize(int width) {
	    int spaceWidth = ta.getFontMetrics( ta.getFont() ).charWidth( ' ' );
		// Five stops, each width spaces apart: with width 4 and a 7-pixel space they fall at 28,
		// 56, 84, 112 and 140 pixels.
		TabStop[] stops = new TabStop[5];
		
		for(int i = 0; i < stops.length; i++) {
			stops[i] = new TabStop((i+1) * (spaceWidth * width));
		}
		
		TabSet tabs = new TabSet(stops);
		
		SimpleAttributeSet attributeSet = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributeSet, tabs);
		
	    int length = ta.getDocument().getLength(); // Get the length of the text pane's document
	    ta.getStyledDocument().setParagraphAttributes(0, length, attributeSet, false); // Set the attribute set for every paragraph
	}
	
	public void boldText(int at, int length) {
	    StyledDocument doc = ta.getStyledDocument(); // Get the text pane's document
	    SimpleAttributeSet attributeSet = new SimpleAttributeSet();
	    StyleConstants.setBold(attributeSet, true);
	    // The argument is a file offset: with text loaded from 4000, a hit at 4100 is bolded from
	    // document position 100.
	    doc.setCharacterAttributes(at - earliestPosition, length, attributeSet, false); // Set the attribute set for each character

	}
	
	public void underlineText(int at, int length) {
	    StyledDocument doc = ta.getStyledDocument(); // Get the text pane's document
	    SimpleAttributeSet attributeSet = new SimpleAttributeSet();
	    StyleConstants.setUnderline(attributeSet, true);
	    
	    doc.setCharacterAttributes(at - earliestPosition, length, attributeSet, false); // Set the attribute set for each character

	}
	
	/**
	 * Resets the shown range and opens the file, but loads no text; loadAt, loadMore or loadHtml
	 * must follow.
	 */
	public void loadPath(String path) {
		loading = true;
		earliestPosition = -1;
		latestPosition = -1;
		this.path = path;
		scrollPane.getVerticalScrollBar().setValue(0);
		doneLoading = false;
		caret.setVisible(false);
		ta.setText("");

		File f = new File(path);
		this.encoding = "ISO-8859-1";
		if(path.contains("a-lost-history")) { 
			this.encoding = "UTF-8";
		}

		// The file counts as open only once its reader has opened; the previous reader is closed.
		fileOpen = false;
		try
		{
			if(reader != null) {
				reader.close();
			}
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), this.encoding));
			fileOpen = true;
		}
		catch(FileNotFoundException e)
		{
			System.out.println("File not found." );
		} catch (UnsupportedEncodingException e) {
			logger.warn("Unsupported Encoding Exception");
		} catch (IOException e) {
			logger.warn("IOException");
		}

		this.loading = false;
	}

	/**
	 * Reopens the file at its start with the encoding chosen in loadPath; loadBetween needs this
	 * because it always counts characters from zero.
	 */
	public void loadReader() {
		File f = new File(path);
		try
		{
			if(reader != null) {
				reader.close();
			}
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), this.encoding));
		}
		catch(FileNotFoundException e)
		{
			System.out.println("File not found." );
		} catch (UnsupportedEncodingException e) {
			logger.warn("Unsupported Encoding Exception");
		} catch (IOException e) {
			logger.warn("IOException");
		}
	}

	public boolean canLoadMore() {
		if(reader == null) {
			return false;
		}
		if(doneLoading) {
			return false;
		}
		return true;
	}

	public void loadMore() {
		logger.debug("loadMore running...");
		loading = true;
		// Appends up to the next 5120 characters after the last loaded position.
		loadBetween(latestPosition, latestPosition + 5 * 1024, false);
		loading = false;
	}

	public void loadHtml() {
		loading = true;
		// Loads the whole file at once, so the shown range becomes 0 to its length.
		String s = FileNode.getSpecifiedFileAsString(path);
		ta.setText(s);
		updateExtremes(0, s.length());
		loading = false;
	}

	public void centerScrollbar() {
		Rectangle viewRect = scrollPane.getViewport().getViewRect();
		Dimension viewSize = scrollPane.getViewport().getViewSize();
		// Scrolls to the middle: a view 3000 high in a 600-high viewport puts the top at 1200.
		int centerX = (viewSize.width - viewRect.width) / 2;
		int centerY = (viewSize.height - viewRect.height) / 2;
		scrollPane.getViewport().setViewPosition(new Point(centerX, centerY));
	}

	public void loadMoreUp() {
		logger.debug("loadMoreUp running...");
		loading = true;

		JScrollBar vbar = scrollPane.getVerticalScrollBar();

		// distance from the bottom, kept so the view stays put after inserting text above
		int dif = vbar.getMaximum() - vbar.getValue();
		logger.debug("Earliest position: " + Integer.toString(earliestPosition));
		// The start may fall below zero: from 3000 this asks for -2120 to 3000, and the skip loop
		// then keeps characters 0 to 2999.
		loadBetween(earliestPosition - 5 * 1024, earliestPosition, true);
		Runnable doScroll = new Runnable() {
		    public void run() {
		        // Runs later on the event thread, once the inserted text has raised the maximum,
		        // so the same distance from the bottom is restored.
		        vbar.setValue(vbar.getMaximum() - dif);
				logger.debug("Get maximum(invokeLater): " + Integer.toString(vbar.getMaximum()));
				loading = false;
		    }
		};

		SwingUtilities.invokeLater(doScroll);
	}

	/**
	 * The range only grows, and a negative start is clamped to 0.
	 */
	void updateExtremes(int start, int end) {
		if(start < 0) {
			start = 0;
		}
		if(earliestPosition == -1 || start < earliestPosition) {
			earliestPosition = start;
		}
		if(latestPosition == -1 || end > latestPosition) {
			latestPosition = end;
		}
	}

	public void loadBetween(int start, int goal, boolean insertAtBeginning) {
		// nothing loads from a path that could not be opened
		if(!fileOpen) {
			return;
		}
		loading = true;
		int nextChar;
		String s = "";
		int i = 0;
		logger.debug("Load between " + Integer.toString(start) + " and " + Integer.toString(goal));
		// reopen the file and skip ahead to the start position
		this.loadReader();
		try
		{
			// read() runs before the goal test, so one character past goal is consumed. nextChar
			// is -1 only when the file ended at or before goal, which marks the file as fully
			// loaded.
			while((nextChar = reader.read()) != -1 && i < goal) {
				if(i >= start) {
					s += (char)nextChar;
				}
				i++;
			}

			if(nextChar == -1) {
				this.doneLoading = true;
			}
		} catch(IOException e) {
			logger.warn("IOException");
		}

		StyledDocument doc = ta.getStyledDocument();
		
		// Earlier text is inserted at the top; later text is appended at the end.
		if(insertAtBeginning) {
			try {
				doc.insertString(0, s, null);
			} catch (BadLocationException e) {
				logger.warn("Bad location exception");
			}
		} else {
			try {
				doc.insertString(doc.getLength(), s, null);
			} catch (BadLocationException e) {
				logger.warn("Bad location exception");
			}
		}
		logger.debug("expected len: " + Integer.toString(goal - start));
		logger.debug("actual len: " + Integer.toString(doc.getLength()));
		
		// i counts the characters actually read, so for a 3000-character file, loading from 2048
		// sets latestPosition to 3000, not the goal.
		updateExtremes(start, i);
		// loading stays set until this one-shot timer fires half a second after the insert.
		Timer t = new Timer(500, new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
				loading = false; 
           }
        });
		t.setRepeats(false);
        t.start();
	}

	public void loadAt(int start) {
		// This aims for 1000 characters on each side of the position. When that would go below
		// zero the start clamps to the beginning of the file: a start of 400 loads 0 to 1400.
		int goal = start + 1000;
		start -= 1000;
		if(start < 0) {
			start = 0;
		}

		this.loadBetween(start, goal, false);
		// Centres the view once, 100 milliseconds later on the event thread, after the inserted
		// text.
		Timer t = new Timer(100, new ActionListener() {
	           @Override
	           public void actionPerformed(ActionEvent evt) {
					centerScrollbar();
					
	           }
	        });
		t.setRepeats(false);
        t.start();
	}

	public void loadString(String text) {
		// Replaces the text only; the reader and tracked positions stay unchanged.
		this.ta.setText(text);
	}
}
