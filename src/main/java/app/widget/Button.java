package app.widget;

import app.game.SpriteSheet;
import app.layout.ScrollPanel;
import app.layout.Widget;

import javax.microedition.lcdui.Graphics;

//static images/changing animation (toggle)
public final class Button extends Widget
{
	public Button(ScrollPanel panel, SpriteSheet imgSheet, int animFreq, int frameNr, boolean changeWhenFocused, String text)
	{
		super( panel );
		
		spriteSheet = imgSheet;
		
		frameRow = frameNr;
		frameColumn  = 0;
		
		// Size comes from the sprite frame because layout() is empty.
		super.width  = spriteSheet.frameWidth;
		super.height = spriteSheet.frameHeight;
		
		pressEffect = changeWhenFocused;
		
		this.label = text;
	}
		
	public final void layout()
	{
		
	}
	
	public final void paint (Graphics canvas)
	{
		if (pressEffect && isFocused())
		{
			// When focused with pressEffect, the frame from the next row is drawn.
			spriteSheet.drawFrame(canvas, frameColumn, frameRow + 1, posX, posY);
		}
		else
		{
			spriteSheet.drawFrame(canvas, frameColumn, frameRow, posX, posY);
		}
		
		if (this.label != null)
		{
			int w = this.width;
			int h = this.height;
			
			int padding = this.font.stringWidth(this.label);
			
			// Centres the label, raised by 1 px. For example, height 20 and lineHeight 10 give a 4
			// px offset.
			font.drawString(canvas, posX + (w - padding) / 2, posY + (h - font.lineHeight) / 2 - 1, this.label);
		}
		
	}
	
	public final boolean update()
	{
		if (animating)
		{
			//advance one frame every 5 updates
			frameTick = (frameTick + 1) % 5;
			
			if (frameTick == 0)
			{
				// frameRow advances every fifth update and resets at spriteSheet.columns, which
				// advances frameColumn, which wraps at spriteSheet.rows. Returning true triggers a
				// repaint.
				frameRow++;
				if (frameRow >= spriteSheet.columns)
				{
					frameRow = 0;
					frameColumn++;
					
					if (frameColumn >= spriteSheet.rows)
					{			
						//restart frames sequence
						frameColumn = 0;
					}
				}
				
				return true;
				
			}
		}
		
		return false;
			
	}
	
	public final boolean handleKey(int keyState)
	{
		return false;
	}

	public boolean animating;
	
	private SpriteSheet spriteSheet;
	
	private int frameColumn, frameRow; //on sprite sheet
	
	private int frameTick;
	
	private boolean pressEffect; 
	
	private String label;
}
