package app.layout;

import app.game.BitmapFont;
import app.game.GameScene;
import app.game.GameView;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Vertical scrolling list with one focused item. itemLists[0] scrolls, and itemLists[1] holds
 * overlays that never move.
 */
public abstract class ScrollPanel implements GameScene
{

	public ScrollPanel(GameView customGfxContext)
	{
		screen = customGfxContext;
		
		backgroundColor = -1;
		
		// screen is static, so each constructor replaces the GameView used by every panel and by
		// show().
		setViewport(0, 0, screen.getWidth(), screen.getHeight(), 0, 0, 0, 0);
		
		initState();
		
	}
	
	public static void show(MIDlet midlet)
	{
		Display.getDisplay(midlet).setCurrent(screen);
	}
	
	/**
	 * Resets layout so the next added item starts at the viewport top. All paddings and the anchor
	 * start at 0.
	 */
	public final void setViewport(int x, int y, int w, int h, int bufW, int bufH, int canvasView, int scrollView)
	{
		originX = 0;
		
		viewportStart  = y;
		viewportWidth  = w;
		viewportLength = h;		
		
		//only move focused item vertically ABOVE that height (measured from viewStart)
		focusAnchor  = 0;
		
		//viewport has to scroll as soon as the hightlighted item is that much below the viewEnd
		scrollPadding = 0;
		
		//at the end of the content, always keep that much distance from the bottom of the viewport
		bottomPadding = 0;
		
		contentStart = 0;
		
		layoutCursor = viewportStart + contentStart;
		
		wrapping = false;
		
	}
	
	
	//then list items can be added - list container and layout-related variables are initialized
	public final void initState()
	{
		// Index 0 is the scrolling list and index 1 holds the overlays.
		int i = 1;
		
		while (i >= 0)
		{
			itemLists[i] = new Vector();
			i--;
		}
		
		changedItems = new Vector();
		
		focusableItems  = new Vector();
		focusIndex      = 0;
		hasFocusable    = false;
		
		contentOverflows = false;
		
		// IDs passed to addItem and addOverlayItem must be 0 to 99.
		indexedItems = new Widget[100];
		
		// needsRepaint is static, so this forces a full repaint of whichever panel renders next.
		needsRepaint = true;
		inputEnabled = true;
	}
	
	//add item, advance the layout cursor, update focusable list and indexedItems
	public final void addItem(Widget item, boolean isFocusable, int ySpacing, boolean needsLayout, int index)
	{
		// Places the item at layoutCursor, below earlier content. With needsLayout the item takes
		// the panel's itemLeft, itemWidth and font. Otherwise it must already have them before
		// layout() runs.
		itemLists[0].addElement(item);
		
		if (needsLayout)
		{
			item.posX = originX + itemLeft;
			item.width = itemWidth;
			
			item.font = font;
		}
		
		item.posY = layoutCursor; 
		
		// layout() runs only after position, width and font are set, since TextBlock wraps to
		// width and Label measures with font.
		item.layout();
		
		if (ySpacing >= 0)
		{
			layoutCursor += item.height + ySpacing;
		}
		else //negative spacing moves the cursor back by (-ySpacing - 1)
		{
			// The cursor advances by -ySpacing-1, ignoring item height. For example, -1 leaves it
			// in place so the next item shares this top, and -5 moves it down 4.
			layoutCursor -= ySpacing + 1;
		}
		
		// Once set, this flag stays true. scrollBy does nothing until it is set.
		if ( ! contentOverflows && (layoutCursor > viewportStart + viewportLength - bottomPadding) )
		{
			contentOverflows = true;
			
		}
		
		if (isFocusable)
		{
			focusableItems.addElement(item);
			hasFocusable = true;
		}
		
		if (index >= 0)
		{
			// A later item with the same ID replaces the earlier one.
			indexedItems[index] = item;
		}
		
	}
	
	//widget in the second list gets drawn above the first list for the current screen, but is static (ignores scrolling)
	public final void addOverlayItem(Widget item, int index)
	{
		// Overlays get no position, do not advance layoutCursor and cannot take focus, so the
		// caller positions them.
		itemLists[1].addElement(item);
		
		item.layout();
		
		if (index >= 0)
		{
			indexedItems[index] = item;
		}
	}
	
	public final Widget getFocusedItem()
	{
		// Requires a non-empty focusableItems and focusIndex in range.
		return (Widget) focusableItems.elementAt(focusIndex);
	}
	
	/**
	 * Positive offset moves content down. The clamp keeps the first item's top from going below
	 * viewportStart+contentStart and the last item's bottom from rising above the viewport end
	 * minus bottomPadding. With wrapping, overshooting one end jumps to the other. For example,
	 * with the first item at -50, an offset of 80 becomes 50.
	 */
	private void scrollBy(int offset)
	{
		if (!contentOverflows)
		{
			return;
		}
		
		int index;
		Widget currentItem;
		int size;
		
		//can't scroll if list is empty
		if ( (size = itemLists[0].size()) > 0)
		{
			//don't allow first element to get under the top
			int maxHeight = (viewportStart + contentStart) - ((Widget)itemLists[0].elementAt(0)).posY;
			
			currentItem = (Widget)itemLists[0].elementAt(size - 1);
			// never above 0: a last item that already fits gives no room to scroll down
			int minHeight = Math.min(0, viewportStart + viewportLength - bottomPadding - (currentItem.posY + currentItem.height));
			
			if (offset > maxHeight)
			{
				if (!wrapping)
				{
					offset = maxHeight;
				}
				else
				{
					offset = minHeight;
				}
			}
			else if(offset < minHeight)
			{
				if (wrapping)
				{
					offset = maxHeight;
				}
				else
				{
					offset = minHeight;
				}
			}
			
			if (offset != 0)
			{
				scrollPosition += offset;
				
				//offset whole visible list vertically
				for (index = size - 1; index >= 0; index--)
				{
					((Widget)itemLists[0].elementAt(index)).posY += offset;
				}
				
				if (scrollBar != null)
				{
					// The bar offset moves opposite to the content.
					scrollBar.scrollOffset -= offset;
				}
				
				// Every item moved, so the whole screen is repainted.
				needsRepaint = true;
			}
		}
	}
	
	/**
	 * Out-of-range indices clamp, or wrap when wrapping is set. Content then scrolls so the new
	 * item sits at or below focusAnchor and its bottom is at least scrollPadding above the
	 * viewport end.
	 */
	public final void moveFocusTo(int index)
	{
		if (index < 0)
		{
			if (!wrapping)
			{
				index = 0;
			}
			else
			{
				index = focusableItems.size() - 1;
			}
		}
		else if (index > focusableItems.size() - 1)
		{
			if (wrapping)
			{
				index = 0;
			}
			else
			{
				index = focusableItems.size() - 1;
			}
		}
		
		//already in place?
		if (index != focusIndex)
		{
			Widget lastFocused, nextFocusable;
			int oldPosY;
			
			lastFocused = getFocusedItem();
			// Captured before scrollBy shifts the item, so the animation knows where focus left
			// from.
			oldPosY = lastFocused.posY;
			
			//move focus item ...
			focusIndex = index;
			nextFocusable = getFocusedItem();
			
			int offset;
			
			//new item is above the focus anchor: scroll content down
			if ( (offset = viewportStart + focusAnchor - nextFocusable.posY) > 0)
			{
				scrollBy(offset);
			}
			else if ( (offset = nextFocusable.posY + nextFocusable.height - viewportStart - viewportLength + scrollPadding) > 0 )
			{
				//new item is below the viewport end: scroll content up
				scrollBy(-offset);
			}
			
			animateFocusMove(lastFocused, nextFocusable, oldPosY);
			
			// render checks changedItems only for overlay items and discards the list after every
			// frame.
			changedItems.addElement(lastFocused);
			changedItems.addElement(nextFocusable);
		}
		
	} //moveTo
	
	//move focus without scrolling, wrap around
	private void focusWithoutScroll(int index)
	{
		// Same clamping as moveFocusTo, but focus changes only if the target's bottom fits within
		// the viewport. Otherwise focus stays. Changes are queued even when the index is
		// unchanged.
		if (index < 0)
		{
			if (!wrapping)
			{
				index = 0;
			}
			else
			{
				index = focusableItems.size() - 1;
			}
		}
		else if (index > focusableItems.size() - 1)
		{
			if (wrapping)
			{
				index = 0;
			}
			else
			{
				index = focusableItems.size() - 1;
			}
		}
		
		Widget lastFocused, nextFocusable;
		int oldPosY;
		
		lastFocused = getFocusedItem();
		
		nextFocusable = (Widget)focusableItems.elementAt(index);
		
		//forbid focus on item lying below view height
		if (nextFocusable.posY + nextFocusable.height <= viewportStart + viewportLength)
		{
			oldPosY = lastFocused.posY;
			
			focusIndex = index;
			
			animateFocusMove(lastFocused, nextFocusable, oldPosY);
			
			changedItems.addElement(lastFocused);
			changedItems.addElement(nextFocusable);
		}
		
	} //moveWithoutScroll
	
	//scroll a certain number of pixels, but also move over focusable items
	private void scrollFocusBy(int offset)
	{
		// Positive offset searches down for the first item whose bottom reaches the focused top
		// plus offset. Negative offset searches up from the focused bottom plus offset. From the
		// last or first item, the target becomes the opposite end.
		if (hasFocusable)
		{
			int index     = focusIndex;
			int lastIndex = focusableItems.size() - 1;
			int targetY;
			
			Widget pivot;
			
			if (offset > 0)
			{
				targetY = getFocusedItem().posY + offset;
				
				if (focusIndex == lastIndex)
				{
					index = 0;
				}
				else
				{
					// The search stops at lastIndex, so the last item is chosen when none reaches
					// targetY. For example, focused top 100 and offset 60 give a target of 160.
					for (index = focusIndex; index < lastIndex; index++)
					{
						pivot = (Widget) focusableItems.elementAt(index);
						if (pivot.posY + pivot.height >= targetY)
						{
							break;
						}
					}
				}
			}
			else //scroll up (by absolute number of pixels)
			{
				targetY = getFocusedItem().posY + getFocusedItem().height + offset;
				
				if (focusIndex == 0)
				{
					index = lastIndex;
				}
				else
				{
					for (index = focusIndex; index > 0; index--)
					{
						pivot = (Widget) focusableItems.elementAt(index);
						
						if (pivot.posY <= targetY)
						{
							break;
						}
					}
				}
				
			}
			
			if (index != focusIndex)
			{
				moveFocusTo(index);
			}
			else //no other item reached: just scroll
			{
				// The search starts at the focused item, so if it already spans targetY, content
				// just scrolls by the step.
				scrollBy(-offset);
			}
			
		} //if has focusable items
		
	}
	
	// ---------------------- GameScene impl ---------------------------
	public final void onShow()
	{
		needsRepaint = true;
		
		// In these controller modes the panel starts closed: update does nothing, and render waits
		// for transitionFrames to reach 0.
		if (box.AppController.Screen.mode == 1 ||
		    box.AppController.Screen.mode == 5 ||
		    box.AppController.Screen.mode == 21 ||
		    box.AppController.Screen.mode == 22 ||
		    box.AppController.Screen.mode == 23)
		{
			closed  = true;
			pendingItem = null;
		}
	}
	
	//react to key presses, update animations and dynamic content
	public final void update()
	{
		// A closed panel skips prepare() and all key handling.
		if (closed)
		{
			return;
		}
		
		this.prepare();
		
		int keyState = screen.getKeyStates();
		
		//block input while transition is taking place
		if (inputEnabled)
		{
			// The focused widget sees keys first. Selector consumes bits 0x40 and 0x80 here,
			// before the page branch below.
			if (hasFocusable && getFocusedItem().handleKey(keyState))
			{
				return;
			}
		
			// The four branches are exclusive and checked in order, so only the first matching key
			// pair acts.
			if (keyState > 0)
			{
				//check custom keys
				if (handleKey(keyState))
				{
					return;
				}
				
				if ((keyState & 0x10) != 0 || (keyState & 0x1000) != 0)
				{
					if ( hasFocusable && (wrapping || ! wrapping && focusIndex > 0) )
					{
						// In mode 24 the step keys scroll first and then move focus without
						// scrolling, which is refused for an item below the viewport end.
						if (box.AppController.Screen.mode != 24)
						{
							moveFocusTo(focusIndex - 1);
						}
						else
						{
							scrollBy(scrollStep);
							
							focusWithoutScroll(focusIndex - 1);
						}
					}
					else
					{
						scrollBy(scrollStep);
					}
				}
				else if ( (keyState & 0x20) != 0 ||  (keyState & 0x40000) != 0)
				{
					if ( hasFocusable && (wrapping || ! wrapping && focusIndex < focusableItems.size() - 1) )
					{
						if (box.AppController.Screen.mode != 24)
							{
							moveFocusTo(focusIndex + 1);
							}
							
							else
							{
								scrollBy(-scrollStep);
								
								focusWithoutScroll(focusIndex + 1);
							}
					}
					else
					{
						scrollBy(-scrollStep);
					}				
				}
				else if ( (keyState & 0x40) != 0 || (keyState & 0x4000) != 0)
				{
					if ( hasFocusable && (wrapping || ! wrapping && focusIndex > 0) )
					{
						if (box.AppController.Screen.mode != 24)
						{
							// In mode 24 the page keys move focus by one item instead of paging.
							scrollFocusBy(-pageStep);
						}
						else
						{
							moveFocusTo(focusIndex - 1);
						}
					}
					else
					{
						scrollBy(pageStep);
					}
					
				}
				else if ( (keyState & 0x80) != 0 || (keyState & 0x10000) != 0)
				{
					if ( hasFocusable && (wrapping || ! wrapping && focusIndex < focusableItems.size() - 1) )
					{
						if (box.AppController.Screen.mode != 24)
						{
							scrollFocusBy(pageStep);
						}
						else
						{
							moveFocusTo(focusIndex + 1);
						}
					}
					else
					{
						scrollBy(-pageStep);
					}			
				}
			}
		}
	}
	
	//decorative animation: enlarge selected element, etc.
	public abstract void animateFocusMove(Widget srcItem, Widget targetItem, int oldPosY);
	
	//optional background picture or clear screen with solid color
	private void paintBackground(Graphics canvas)
	{
		// A negative colour, such as the constructor's -1, selects backgroundImage. Nothing is
		// drawn when that image is null.
		if (backgroundColor >= 0)
		{
			canvas.setColor(backgroundColor);
			canvas.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		}
		else
		{
			if (backgroundImage != null)
			{
				canvas.drawImage(backgroundImage, 0, 0, 0);
			}
		}
	}
	
	public abstract void paintBackdrop(Graphics canvas);
	
	//called before painting an item whose update() reported a change
	public abstract void paintChanges(Graphics canvas);
	
	public abstract void paintSelection(Graphics canvas, Widget selectedItem);
	
	/**
	 * One frame. A full repaint draws everything. Otherwise only items whose update() returned
	 * true are redrawn, with clippable ones getting fresh background first.
	 */
	public final void render(Graphics canvas)
	{
		boolean hasChanged;
		int w = screen.getWidth();
		int h = screen.getHeight();
		
		if (closed)
		{
			//repaint everything only once no transition frames are left
			if (transitionFrames == 0)
			{
				needsRepaint = true;
			}
			else
			{
				needsRepaint = false;
			}
		}
		
		if (needsRepaint == true)
		{
			//reset whole screen area before re-drawing contents
			canvas.setClip(0, 0, w, h);
			
			paintBackground(canvas);
		}
		
		//draw shapes and misc-graphics to back buffer
		paintBackdrop(canvas);
		
		int i;
		Widget item;
		
		boolean focused;
		
		//walk items from bottom to top in order to have each successive widget
		//cover up the previous one in case they overlap (e.g. cursor selection)
		for (i = itemLists[0].size() - 1; i >= 0; i--)
		{
			item = (Widget)itemLists[0].elementAt(i);
			
			//don't draw item until it reaches the visible range
			if (item.posY < viewportStart + viewportLength)
			{
				//hide items that go above the view range
				if (item.posY + item.height <= viewportStart)
				{
					// Items were laid out top to bottom, so once one lies wholly above the
					// viewport all earlier ones do too.
					break;
				}
				
				focused = false;
				
				if (box.AppController.Screen.mode == 25)
				{
					focused = item.isFocused();					
				}
				//dynamic update only if item is inside drawing range
				hasChanged = item.update();
				
				if (item.visible && (needsRepaint || hasChanged))
				{
					if (!needsRepaint)
					{
						//redraw the background under this item only (if it is clippable)
						if (item.clippable)
						{
							canvas.setClip(item.posX, item.posY, item.width, item.height);
							
							//redraw background image
							paintBackground(canvas);
							
							// Restores the full clip so item painting and later items are not
							// confined to this rectangle.
							canvas.setClip(0, 0, w, h);
						}
						
					}
					
					if (hasChanged)
					{
						paintChanges(canvas);
					}
					
					if (box.AppController.Screen.mode == 25 && focused && selectionAbove)
					{
						paintSelection(canvas, item);
					}
					
					//draw text and other items on top of it
					item.paint(canvas);
					
					//draw selector over the item (works just like a cursor!)
					if (box.AppController.Screen.mode == 25 && focused && !selectionAbove)
					{
						paintSelection(canvas, item);
					}
					
				}//if item has changed
				
			}//if item inside draw-range
			
		}
		
		//-------------
		
		//paint overlay items (second list is static and ignores scrolling)
		for (i = itemLists[1].size() - 1; i >= 0; i--)
		{
			item = (Widget)itemLists[1].elementAt(i);
			
			hasChanged =  item.update();
			
			// An overlay also repaints when it was queued in changedItems since the last frame.
			if (!hasChanged && !changedItems.contains(item))
			{
				hasChanged = false;
			}
			else
			{
				hasChanged = true;
			}
			
			if (item.visible && (needsRepaint || hasChanged))
			{
				if (!needsRepaint)
				{
					//redraw the background under this item only (if it is clippable)
					if (item.clippable)
					{
						canvas.setClip(item.posX, item.posY, item.width, item.height);
						
						//redraw background image
						paintBackground(canvas);
						
						canvas.setClip(0, 0, w, h);
					}
				}
				
				//draw text and other items on top of it
				item.paint(canvas);
				
			}//if item has changed
			
		}//foreach second-list item
		
		changedItems = new Vector();
		
		// Clears the controller's dirty flag after every frame.
		box.AppController.Screen.dirty = false;
		
		needsRepaint       = false;
	}
	
	public void onStop()
	{
	}
	
	public abstract void prepare(); //display info, etc.

	//additional user input processing
	public abstract boolean handleKey(int keyState);

	ScrollBar scrollBar;
	
	public int scrollStep;                   //scroll amplitude (in px / keypress)
	
	public int pageStep;                     //page scroll amplitude (in px / keypress)
	
	public boolean wrapping;
	
	private Vector[] itemLists = new Vector[2];
	public int layoutCursor;                 //current vertical offset in world coordinates
	
	private int contentStart;                //vertical offset of content start

	public int bottomPadding;
	
	public Vector changedItems;              //items which changed for the current frame
	
	public boolean closed;                   //input is ignored while set
	
	public int transitionStart;
	public int transitionFrames;
	
	private boolean contentOverflows;        //has the list overflown the in-view height?
	
	public int viewportStart;                //top of the viewport in screen coordinates
	public int viewportWidth;
	public int viewportLength;
	
	private int originX; //always 0
	
	private int focusAnchor; //allow focused item to travel to a certain point on the y-axis
	
	private int scrollPadding;
	
	public int itemWidth, itemLeft;
	
	public BitmapFont font;
	
	private int backgroundColor;		//if not negative - clear the screen with this color instead of the background image
	public Image backgroundImage;
	
	public int paddingLeft, paddingTop;
	
	/**
	 * Shared by every panel. The most recent constructor sets it.
	 */
	public static GameView screen;
	
	public Vector focusableItems;             //selectable children items
	public int focusIndex;
	private boolean hasFocusable;             //if no focusable item - scroll content unless current viewport range covers it all
	
	//forces the whole screen to be repainted
	public static boolean needsRepaint;
	
	public Widget pendingItem; 

	public boolean inputEnabled;           //disable while transition is taking place
	
	/**
	 * Running sum of offsets applied by scrollBy. Positive means content moved down.
	 */
	private int scrollPosition;  		     //current scroll offset

	public boolean selectionAbove; //paint focus selection before the item's bitmap?
	public Widget[] indexedItems;	 			//reference to widgets by integer ID

	public  Widget highlightedItem;
	
} //ScrollPanel
