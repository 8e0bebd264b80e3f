/*
 * A tree node whose user object is its displayed name, with a filesystem location and a checked
 * flag used by the checkbox editor and renderer. For search hits it also holds the match offset
 * and length used when the file is opened. Its static reader returns a file's whole content
 * decoded as UTF-8.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileNode extends DefaultMutableTreeNode {
  public boolean checked = false;
  public boolean selected;
  String location;

  public boolean isSearchResult = false;
  /**
   * Offset of the match, passed to Page.loadAt and Page.boldText; resultWordLength is the length
   * passed with it to boldText.
   */
  public int resultLocation;
  public int resultWordLength;

  public FileNode(String node){
    super(node);
    resultLocation = 0;
    resultWordLength = 0;
  }

  public String getName() {
    return getUserObject().toString();
  }

  public boolean isFile = false;

  public static String getSpecifiedFileAsString(String filelocation){
    // A null location, a missing file or a read error all yield an empty string, and only a
    // missing file prints a message.
    if (filelocation == null) {
      return "";
    }    
    File file = new File(filelocation);
    String encoding = "UTF-8";
    BufferedReader reader = null;    
    try {
      // This reader only detects a missing file; the content is read by the second stream below
      // into a buffer sized to the file length.
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
    } catch (FileNotFoundException e) {
      System.out.println("File not found.");
      return "";
    } catch (UnsupportedEncodingException e) {
    }

    String output = "";

    try {
      FileInputStream inplain = new FileInputStream(file);
      byte btBuffer[] = new byte[(int)file.length()];
      inplain.read(btBuffer);
      inplain.close();
      output = new String(btBuffer,"UTF-8");


      reader.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }


    return output;
  }

  public String getFileAsString(){
    return getSpecifiedFileAsString(location);
  }
}
