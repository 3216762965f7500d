/*
 * Vertically tiled frame widget that draws a top cap, then repeats a fill sprite once per pixel
 * row across the content height, then a bottom cap. Its height is fixed at construction, and it
 * never reports changes or takes keys.
 */
package app.widget;

import app.game.SpriteSheet;
import app.layout.ScrollPanel;
import app.layout.Widget;

import javax.microedition.lcdui.Graphics;

public final class Frame extends Widget
{
	public final void layout()
	{
	}
	
	public final boolean handleKey(int keyState)
	{
		return false;
	}
	
	//tile vertically w/ already known total height
	public Frame(ScrollPanel parent, SpriteSheet topFrame, SpriteSheet bottomFrame, SpriteSheet fillTile, int contentHeight)
	{
		super(parent);
		
		this.topSprite    = topFrame;
		this.bottomSprite = bottomFrame;
		this.fillSprite   = fillTile;
		
		// Content height plus both cap heights, e.g. 50 + 8 + 6 = 64; paint derives the fill span
		// back from this total.
		super.height = contentHeight + topFrame.frameHeight + bottomFrame.frameHeight;
		
	}
	
	public final void paint (Graphics canvas)
	{
		this.topSprite.drawFrame(canvas, 0, 0, this.posX, this.posY);
		
		// One fill draw per pixel row, so content 50 means 50 draws.
		for (int i = 0; i < height - this.bottomSprite.frameHeight - this.topSprite.frameHeight; i++)
		{
			this.fillSprite.drawFrame(canvas, 0, 0, this.posX, this.posY + this.topSprite.frameHeight + i);
		}
		
		this.bottomSprite.drawFrame(canvas, 0, 0, this.posX, this.posY + height - this.bottomSprite.frameHeight);
	}
	
	public final boolean update()
	{
		return false;
	}
	
	private SpriteSheet topSprite;   
	private SpriteSheet bottomSprite;
	private SpriteSheet fillSprite;  
}
