/*
 * Option picker that draws the current string centered between left and right arrow frames inside
 * an outlined box. Keys with bits 0x40 and 0x80 step the index back or forward, wrapping at both
 * ends, and set a flag that update reports once so the panel repaints it.
 */
package app.widget;

import app.game.SpriteSheet;
import app.layout.ScrollPanel;
import app.layout.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Selector extends Widget
{
	public Selector(ScrollPanel panel, Vector options, SpriteSheet arrow)
	{
		super(panel);
		
		this.clippable = true;
		
		this.options = options;
		this.sprite = arrow;
	}
	
	public final void paint (Graphics canvas)
	{
		this.sprite.drawFrame(canvas, 0, 0, this.posX, this.posY + this.textOffsetY);
		
		canvas.setColor(0xf4c376);
		// The outline sits between the arrows, inset by arrowPadding on each side, minus 1 because
		// drawRect covers width + 1 pixels.
		canvas.drawRect(this.posX + this.arrowPadding, this.posY, this.width - (this.arrowPadding<<1) - 1,  this.height - 1);
		
		//right arrow
		this.sprite.drawFrame(canvas, 0, 1, this.posX + this.width - sprite.frameWidth, this.posY + this.textOffsetY);
		
		String option = (String)options.elementAt(this.selectedIndex);
		
		int optionWidth = this.font.stringWidth(option);
		
		this.font.drawString(canvas, posX + ((width - optionWidth) >> 1), posY, option);
	}
	
	
	public final void layout()
	{
		this.height = this.font.lineHeight;
		this.arrowPadding = this.sprite.frameWidth + 2;
		
		// Centers the arrows on the text line: lineHeight 12 and arrow height 8 give offset 2.
		this.textOffsetY = (height - this.sprite.frameHeight)>>1;
	}
	
	public final boolean handleKey(int keyState)
	{
		if ((keyState & 0x40) != 0)
		{
			this.selectedIndex--;
			
			if (selectedIndex < 0)
			{
				selectedIndex = options.size() - 1;
			}
			
			this.changed = true;
			
			// Returning true makes the panel's update stop before its own navigation handling.
			return true;
		}
		else if ((keyState & 0x80) != 0)
		{
			this.selectedIndex++;
			
			if (selectedIndex > options.size() - 1)
			{
				selectedIndex = 0;
			}
			
			this.changed = true;
			
			return true;
		}
		
		return false;
	}
	
	public final boolean update()
	{
		if (changed)
		{
			this.changed = false;
			
			return true;
		}
		
		return false;
	}
	
	private SpriteSheet sprite;    //<,>
	private int arrowPadding;

	public int selectedIndex;
	private Vector options;
	
	private boolean changed;
	
	private int textOffsetY;
}
