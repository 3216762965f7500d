/*
 * Loads a text resource through Localizer.readText and splits it on '~' into alternating keys and
 * values held in two parallel vectors; an IOException leaves both empty.
 */
package box;

import java.io.IOException;
import java.util.Vector;

import app.game.Localizer;

final class PairTable
{
  private Vector keys = new Vector();
  private Vector values = new Vector();

  public final String getKey(int idx)
  {
    return (String)keys.elementAt(idx);
  }

  public final String getValue(int idx) {
    return (String)values.elementAt(idx);
  }

  public PairTable(String name) {
    try {
      String src = Localizer.readText(name).toString();
      int ofs = 0;
      boolean isKey = true;

      // Entries are separated by '~' and alternate between key and value
      int srcLen = src.length();
      // Each '~' closes the current field. For a~1~b~2~ the keys are a, b and the values 1, 2;
      // text after the last '~' is dropped, and an odd number of separators leaves one more key
      // than values.
      for (int idx = 0; idx < srcLen; idx++) {
        if (src.charAt(idx) != '~') continue;
        if (isKey) {
          keys.addElement(src.substring(ofs, idx));
          ofs = idx + 1;
          isKey = false;
        } else {
          values.addElement(src.substring(ofs, idx));
          ofs = idx + 1;
          isKey = true;
        }
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Counts keys, which can exceed values by one, so getValue(getCount() - 1) can throw.
   */
  public final int getCount() {
    return keys.size();
  }
}
