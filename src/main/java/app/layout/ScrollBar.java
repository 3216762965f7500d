/*
 * Scroll bar widget that registers itself with its panel, which shifts its scrollOffset while
 * scrolling; layout sizes the thumb from the panel's content and viewport heights, and it paints
 * nothing.
 */
package app.layout;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget
{
	
	public ScrollBar(ScrollPanel container)
	{
		super(container);
		container.scrollBar = this;
		
	}
	
	public void paint(Graphics canvas)
	{
		
	}
	
	public final boolean update()
	{
		return false;
	}
	
	public final void layout()
	{
		int viewHeight = parent.layoutCursor + parent.bottomPadding - parent.viewportStart;
		
		// Viewport 100, bar 80, content 200 give thumb 40, smaller than the bar, so it shows.
		thumbSize =  (parent.viewportLength * height)/viewHeight;
		
		if (thumbSize < this.height)
		{
			visible = true;
		}
		else
		{
			visible = false;
		}
		
		scrollRange = viewHeight - parent.viewportLength;
		
		scrollOffset = 0;
	}
	
	public final boolean handleKey(int keyState) 
	{
		return false;
	}
	
	protected int scrollRange; //content height minus viewport height
	protected int scrollOffset;  
	
	protected int thumbSize;                 
	
}
