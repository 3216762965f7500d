package app.layout;

import app.game.BitmapFont;

import javax.microedition.lcdui.Graphics;

/**
 * Base for everything a ScrollPanel lays out. The panel rewrites posY when the item is added and
 * again on every scroll.
 */
public abstract class Widget
{
	public ScrollPanel parent; //container panel (layout manager)
	
	public int posX;      //absolute position
	public int posY;      //in canvas coordinates
	public int width;
	public int height;
	
	public boolean visible;
	
	public boolean clippable; //background is redrawn under the widget when it is repainted alone
	
	public BitmapFont font;
	
	
	//C'tor - a widget can be added to any panel
	public Widget (ScrollPanel container)
	{
		this.parent = container;
		visible     = true; 
	}
	
	/**
	 * Needs at least one focusable item in parent, because getFocusedItem reads focusableItems by
	 * index.
	 */
	public final boolean isFocused()
	{
		if (parent.getFocusedItem() == this)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public abstract void paint(Graphics canvas);
	
	public abstract void layout();
	
	public abstract boolean handleKey (int keyState);
	
	public abstract boolean update();
	
}
