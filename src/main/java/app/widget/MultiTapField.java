/*
 * Implements a one-line text field driven by phone-keypad bit masks. handleKey turns each mask
 * into a cursor move, a deletion or an inserted character, which charForKey picks by multi-tap
 * cycling or as a plain digit depending on inputMode. moveCursor keeps cursorPos inside the text
 * and shifts scrollX so the cursor stays within the border. update blinks the cursor and clears
 * needsRepaint, returning true once for each request that handleKey or the blink raised, and paint
 * draws the clipped text and cursor.
 */
package app.widget;

import box.AppController;
import app.layout.ScrollPanel;
import app.layout.Widget;

import javax.microedition.lcdui.Graphics;

public final class MultiTapField extends Widget
{

  public MultiTapField(ScrollPanel parent)
  {
    super(parent);
    clippable = true;
    text = "";
    maxLength = 300;
    cursorColor = 0xf4c376;
    borderColor = 0xf4c376;
    anchor = 0;
  }

  public final void layout()
  {
    height = font.lineHeight;
    cursorX = scrollX = posX + 2;
  }

  public final boolean handleKey(int keys)
  {
    // While input is locked no key is handled and pending repaint requests are dropped, so the
    // caller sees the key as unconsumed.
    if(AppController.Screen.inputLocked)
    {
      ScrollPanel.needsRepaint = false;
      needsRepaint = false;
      return false;
    }
    int key;
    key = -1;
    if((keys & 0x40) != 0)
    {
      moveCursor(-1);
      needsRepaint = true;
      return true;
    }
    if((keys & 0x80) != 0)
    {
      moveCursor(1);
      needsRepaint = true;
      return true;
    }
    // Bits 0x400 through 0x80000 map in order to keys 0 to 9, and 0x200 to key 10, which
    // charForKey turns into a space outside digit mode.
    if((keys & 0x400) != 0)
    {
      key = 0;
    } else
    if((keys & 0x800) != 0)
    {
      key = 1;
    } else
    if((keys & 0x1000) != 0)
    {
      key = 2;
    } else
    if((keys & 0x2000) != 0)
    {
      key = 3;
    } else
    if((keys & 0x4000) != 0)
    {
      key = 4;
    } else
    if((keys & 0x8000) != 0)
    {
      key = 5;
    } else
    if((keys & 0x10000) != 0)
    {
      key = 6;
    } else
    if((keys & 0x20000) != 0)
    {
      key = 7;
    } else
    if((keys & 0x40000) != 0)
    {
      key = 8;
    } else
    if((keys & 0x80000) != 0)
    {
      key = 9;
    } else
    if((keys & 0x200) != 0)
    {
      key = 10;
    } else
    if((keys & 8) != 0 || (keys & 0x100) != 0)
    {
      // With empty text the delete bits fall through with key still -1, so the method returns
      // false.
      if(text.length() != 0)
      {
        // Resetting pressCount makes the next press start its cycle at the first character.
        pressCount = 0;
        if(cursorPos > 0)
        {
          text = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(text.substring(cursorPos)).toString();
          moveCursor(-1);
        }
        needsRepaint = true;
        return true;
      }
    } else
    if((keys & 0x200) != 0)
    {
      needsRepaint = true;
      return true;
    }
    if(key >= 0)
    {
      if(inputMode == 1)
      {
        pressCount = 1;
        // At maxLength nothing is inserted, but moveCursor(1) still runs, moving the cursor right
        // as far as the text end.
        if(text.length() < maxLength)
          text = new StringBuffer().append(text.substring(0, cursorPos)).append(charForKey(key)).append(text.substring(cursorPos)).toString();
        moveCursor(1);
      } else
      {
        // pressCount cycles 1 to 5; three presses of key 2 within a second on empty text insert
        // its first character, then replace it with the second and third.
        if(pressCount == 5)
          pressCount = 1;
        else
          pressCount++;
        if(text.length() < maxLength)
        {
          long now;
          now = System.currentTimeMillis();
          // a new key, a pause or the start of the text inserts a character; otherwise the one before the cursor cycles
          if(now - lastKeyTime > 1000L || cursorPos == 0 || key != lastKey && text.length() != 0)
          {
            pressCount = 1;
            text = new StringBuffer().append(text.substring(0, cursorPos)).append(charForKey(key)).append(text.substring(cursorPos)).toString();
            moveCursor(1);
          } else
          {
            text = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(charForKey(key)).append(text.substring(cursorPos)).toString();
          }
          lastKeyTime = now;
          lastKey = key;
        }
        // A zero move recomputes cursorX and scrolling after a replaced character changes width.
        moveCursor(0);
      }
      needsRepaint = true;
      return true;
    }
    return false;
  }

  public final boolean update()
  {
    long now;
    if(isFocused())
    {
      // The cursor toggles every tenth call; cursorHold, set by moveCursor, keeps it shown until
      // more than a second after the last move, and stays set while input is locked.
      blinkCounter = (blinkCounter + 1) % 10;
      if(blinkCounter == 0)
      {
        now = System.currentTimeMillis();
        if(now - blinkTime > 1000L)
          cursorHold = false;
        if(AppController.Screen.inputLocked)
          cursorHold = true;
        if(!cursorHold)
        {
          cursorVisible = !cursorVisible;
          needsRepaint = true;
        }
      }
      if(needsRepaint)
      {
        needsRepaint = false;
        return true;
      }
    } else
    {
      // Losing focus hides the cursor and returns cursor and scroll to the start of the text.
      cursorVisible = false;
      cursorX = scrollX = posX + 2;
      cursorPos = 0;
    }
    return false;
  }

  public final void paint(Graphics g)
  {
    int clipX, clipY, clipW, clipH;

    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
    if(isFocused())
    {
      g.setColor(0);
      g.fillRect(posX, posY, width - 1, height - 1);
    }
    g.setColor(borderColor);
    g.drawRect(posX, posY, width - 1, height - 1);
    // Text and cursor are clipped to the area 2 pixels in from each side, and the caller's clip is
    // restored at the end.
    g.setClip(posX + 2, posY, width - 4, font.lineHeight);
    if(text.length() == 0)
      text = "";
    font.drawString(g, scrollX, posY, text);
    if(cursorVisible)
    {
      g.setColor(cursorColor);
      g.fillRect(cursorX, posY + 2, 2, height - 4);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  private String charForKey(int i)
  {
    char ch = ' ';
    // caseOffset 32 selects lower case; for key 2 with pressCount 1 the code is 1031 + 8 + 1 + 32
    // = 1072, or 1040 when upperCase is set.
    int caseOffset = upperCase ? 0 : 32;
    if(inputMode == 1)
    {
      // The key plus 48 is its digit character, so key 7 gives '7'.
      ch = (char)(i + 48);
    } else
    {
      switch(i)
      {
      case 1:
        switch(pressCount)
        {
        case 1: // '\001'
          ch = '.';
          break;

        case 2: // '\002'
          ch = ',';
          break;

        case 3: // '\003'
          ch = '?';
          break;

        case 4: // '\004'
          ch = '!';
          break;

        case 5: // '\005'
          ch = '1';
          break;
        }
        break;

      case 10: // '\n'
        ch = ' ';
        break;

      case 0: // '\0'
        ch = '0';
        break;

      default:
        // The fifth press on keys 2 to 9 gives the key's digit.
        if(pressCount == 5)
          ch = (char)(i + 48);
        else
          // Cyrillic letter, four per key, lower case unless upperCase is set
          ch = (char)(1031 + (i << 2) + pressCount + caseOffset);
        break;
      }
    }
    return String.valueOf(ch);
  }

  private void moveCursor(int i)
  {
    cursorVisible = true;
    cursorHold = true;
    blinkTime = System.currentTimeMillis();
    cursorPos += i;
    if(cursorPos < 0)
      cursorPos = 0;
    else
    if(cursorPos > text.length())
      cursorPos = text.length();
    cursorX = scrollX + font.stringWidth(text.substring(0, cursorPos));
    int shift = 0;
    // Moving forward or by zero scrolls left just enough to put the cursor at posX + width - 4;
    // with posX 0, width 100 and cursorX 110, shift is 14, scrollX drops by 14 and cursorX becomes
    // 96.
    if(i >= 0)
    {
      if(cursorX > (posX + width - 2) - 2) 
      {
        shift = (cursorX - posX - width + 2) + 2;
        scrollX -= shift;
      }
    } else
    {
      int minX = posX + 2;
      if(cursorX < minX)
      {
        shift = cursorX - minX;
        // Moving back past the left margin scrolls right by the overshoot plus 15 pixels when the
        // text start still stays at or left of the margin; with margin 2, scrollX -50 and cursorX
        // -3, shift becomes -20, giving scrollX -30 and cursorX 17.
        if(scrollX - shift + 15 <= minX)
          shift -= 15;
        scrollX -= shift;
      }
    }
    cursorX -= shift;
  }

  private int cursorX;
  private int scrollX;
  private boolean cursorVisible;
  private boolean cursorHold;
  private long blinkTime;
  private int blinkCounter;
  private boolean upperCase;
  private int pressCount;
  private int lastKey;
  private long lastKeyTime;
  private boolean needsRepaint;
  private int cursorColor;
  private int borderColor;
  /**
   * Value 1 enters digits directly; any other value uses multi-tap cycling.
   */
  public byte inputMode;
  public int maxLength;
  private int anchor;
  private int cursorPos;
  public String text;
}
