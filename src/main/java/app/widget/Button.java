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
		
		frameColumn = frameNr;
		frameRow  = 0;
		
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
			// When focused with pressEffect, the frame from the next column is drawn.
			spriteSheet.drawFrame(canvas, frameRow, frameColumn + 1, posX, posY);
		}
		else
		{
			spriteSheet.drawFrame(canvas, frameRow, frameColumn, posX, posY);
		}
		
		if (this.label != null)
		{
			int w = this.width;
			int h = this.height;
			
			int labelWidth = this.font.stringWidth(this.label);
			
			// Centres the label, raised by 1 px. For example, height 20 and lineHeight 10 give a 4
			// px offset.
			font.drawString(canvas, posX + (w - labelWidth) / 2, posY + (h - font.lineHeight) / 2 - 1, this.label);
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
				// frameColumn advances every fifth update and resets at spriteSheet.columns, which
				// advances frameRow, which wraps at spriteSheet.rows. Returning true triggers a
				// repaint.
				frameColumn++;
				if (frameColumn >= spriteSheet.columns)
				{
					frameColumn = 0;
					frameRow++;
					
					if (frameRow >= spriteSheet.rows)
					{			
						//restart frames sequence
						frameRow = 0;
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
