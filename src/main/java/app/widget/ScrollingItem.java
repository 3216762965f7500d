/*
 * Draws an icon frame from a sprite sheet followed by a text label, and scrolls the text sideways
 * while the item has focus if it is wider than the space beside the icon. layout measures the
 * overflow, update runs a pause, scroll and pause cycle and returns true when the picture changes,
 * and paint draws the text shifted by the current scroll inside a clip.
 */
package app.widget;

import java.util.Vector;

import app.game.SpriteSheet;
import app.layout.ScrollPanel;

import javax.microedition.lcdui.Graphics;

public final class ScrollingItem extends Label
{

  public ScrollingItem(ScrollPanel panel, String text, SpriteSheet sheet, int iconRow, int iconColumn, int w)
  {
    super(panel, text);
    icon = sheet;
    this.iconRow = iconRow;
    this.iconColumn = iconColumn;
    pauseTicks = 0;
    stepTicks = 0;
    selectedIndex = -1;
    previousIndex = -1;
    padding = 3;
    animated = false;
  }

  public final void layout()
  {
    height = Math.max(font.lineHeight, icon.frameHeight);
    int textWidth = font.stringWidth(text);
    // scrollMax is the overflow in pixels: text 120 wide, width 100, icon 16 and padding 3 give
    // 39, so scrolling is on.
    scrollMax = textWidth - width + icon.frameWidth + padding;
    scrolling = scrollMax > 0;
    // iconTop is the vertical offset that centres the icon, and textTop the one that centres the text.
    iconTop = height - icon.frameHeight >> 1;
    textTop = height - font.lineHeight >> 1;
    textOffset = icon.frameWidth + padding;
  }

  public final boolean update()
  {
    if(!scrolling) return false;
    if(isFocused())
    {
      // State 0 waits 16 ticks, state 1 moves one pixel every second tick up to scrollMax, and
      // state 2 counts pauseTicks back from 16 to zero before returning to the start.
      switch(scrollState)
      {
      case 0:
        pauseTicks++;
        if(pauseTicks == 16)
          scrollState = 1;
        return true;

      case 1:
        stepTicks++;
        if(stepTicks == 2)
        {
          scrollOffset++;
          if(scrollOffset >= scrollMax)
          {
            scrollOffset = scrollMax;
            scrollState = 2;
          }
          stepTicks = 0;
          return true;
        }
        break;

      case 2:
        pauseTicks--;
        if(pauseTicks == 0)
        {
          scrollState = 0;
          scrollOffset = 0;
          return true;
        }
        break;

      default:
        return false;
      }
      return false;
    } else
    {
      // Losing focus resets the cycle so scrolling restarts from the beginning.
      pauseTicks = stepTicks = 0;
      scrollOffset = 0;
      scrollState = 0;
    }
    
    return false;
  }

  public final void paint(Graphics g)
  {
    icon.drawFrame(g, iconRow, iconColumn, posX, posY + iconTop);
    
    int x = posX + textOffset;
    int y = posY + textTop;
    
    if(scrolling)
    {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // The clip keeps scrolled text right of the icon; the caller's clip is restored afterwards.
      g.setClip(x, y, width - textOffset, font.lineHeight);
      font.drawString(g, x - scrollOffset, y, text);
      g.setClip(clipX, clipY, clipW, clipH);
    } else
    {
      font.drawString(g, x, y, text);
    }
  }

  private byte scrollState;
  private byte pauseTicks;
  private byte stepTicks;
  private int scrollOffset;
  private int scrollMax;
  private boolean scrolling;
  private int iconTop;
  private int textTop;
  private int textOffset;
  private SpriteSheet icon;
  private int iconRow;
  public int iconColumn;
  public boolean selected;
  public byte selectedIndex;
  public byte previousIndex;
  private int padding;
  private boolean animated;
  public static Vector items;
}
