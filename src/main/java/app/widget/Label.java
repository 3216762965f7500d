/*
 * Single-line text widget sized from its font in layout, so the font must be set before layout
 * runs; clippable lets the panel repaint its background alone.
 */
package app.widget;

import app.layout.ScrollPanel;
import app.layout.Widget;

import javax.microedition.lcdui.Graphics;

public class Label extends Widget
{
	public Label(ScrollPanel panel, String text)
	{
		super(panel);
		clippable = true;
		
		this.text = text;
	}

	public void paint(Graphics canvas)
	{
		font.drawString(canvas, posX, posY, text);
	}
	
	public void layout()
	{
	  height = font.lineHeight;
	  width = font.stringWidth(text);
	}
	
	public boolean update()
	{
		return false;
	}

	public final boolean handleKey(int keyState)
	{
		return false;
	}
	
	public String text;
}
