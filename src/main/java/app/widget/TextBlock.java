package app.widget;

import app.layout.ScrollPanel;
import app.layout.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Widget //vertical text box with word wrapping
{
	public TextBlock(ScrollPanel panel, String text)
	{
		super(panel);
		
		this.clippable = true;
		
		this.text = text;
	}
	
	public final boolean update(){ return false; }
	
	//long text can be vertically partitioned into lines that fit inside the scrollable container
	public final void layout()
	{
		// Builds lineBreaks as start offsets, beginning with 0 and ending with text.length(). Line
		// i spans entries i-1 to i. Height is (entries-1)*lineHeight, so empty text gives height
		// 0.
		int width  = 0;
		int height = 0;
		
		int  current = 0;
		char ch;
		int  end     = text.length();
		
		lineBreaks = new Vector();
		
		int lastEndOfLine;
		int lineLength;
		int lineWidth;
		boolean softBreak;
		
		//push first line
		lineBreaks.addElement(new Integer(current));
		
		//remember the viewport top for painting
		viewportTop = parent.viewportStart;
		
		while (current < end)
		{
			softBreak   = false;
			lastEndOfLine = 0;
			
			//walk string, stop at max line width
			lineLength = 0;
			lineWidth  = 0;
			// Width is checked before each character is added.
			while (lineWidth < super.width)
			{
				if (current + lineLength >= end)
				{
					//end of text reached: close the last line
					lineBreaks.addElement(new Integer(text.length()));
					
					super.height = (lineBreaks.size() - 1) * font.lineHeight;
					return;
				}
				else
				{
					ch = text.charAt(current + lineLength);
					
					// A newline ends the line at once. A following '\r' is skipped too, so the
					// next line starts after both.
					if (ch == '\n')
					{
						//explicit line feed (NL), always as EOL - start next line from this point
						lastEndOfLine = current + lineLength + 1;
						
						//skip CR
						if (lastEndOfLine < end)
						{
							ch = text.charAt(lastEndOfLine);
						}
						
						if (ch == '\r')
						{
							lastEndOfLine++;
						}
							
						softBreak = true;
						break;
					}
					else if (ch == ' ' || ch == '/')
					{
						//next line may start after this character
						lastEndOfLine = current + lineLength + 1;
						
						//a soft break point has been met
						softBreak   = true;
					}
					
					lineWidth += this.font.charWidth(ch);
					
				}
				
				//next character in line
				lineLength++;
			}
			
			if (softBreak == false)
			{
				//no break point in this line: cut the string without line breaking
				lastEndOfLine = current + lineLength - 2;
			}
			
			//push this line's end as next line start
			lineBreaks.addElement(new Integer(lastEndOfLine));
			
			current = lastEndOfLine;
		}
		
		height = (lineBreaks.size() - 1) * font.lineHeight;
		
		super.height = height;
		
	}
	
	
	private int viewportTop;
	
	//paint visible lines
	public final void paint(Graphics canvas)
	{
		String fragment;
		
		int pos     = posY;
		int viewTop = parent.viewportStart;
		int viewEnd = parent.viewportStart + parent.viewportLength;
		
		int breaksCount = lineBreaks.size();
		int i = 1;
		
		for (; i < breaksCount; i++)
		{
			//paint in view range
			pos += font.lineHeight;
			
			if (!drawAll)
			{
				// Skips lines ending above viewTop and stops at the first line ending below
				// viewEnd.
				if(pos < viewTop)
				{
					continue;
				}
				else if (pos > viewEnd)
				{
					break;
				}
			}
			
			//markers are absolute (start from 0): don't need to adjust anything
			int lastEndOfLine = ((Integer)lineBreaks.elementAt(i - 1)).intValue();
			int endOfLine = ((Integer)lineBreaks.elementAt(i)).intValue();
			
			fragment = text.substring(lastEndOfLine, endOfLine);
			
			// Trailing line-break characters are dropped, but at least the first character is
			// kept.
			int j = endOfLine - lastEndOfLine - 1;
			//skip line breaks
			if (j > 0)
			{
				while (j > 0 && (fragment.charAt(j) == '\n' || fragment.charAt(j) == '\r'))
				{
					j--;
				}
			}
			
			fragment = fragment.substring(0, j + 1);
			
			int lineX = posX;
			
			switch (alignment)
			{
				case 1: //center text horizontally
					fragment = fragment.trim();
					// For example, width 100 and text 60 give posX+20.
					lineX += (width - font.stringWidth(fragment))>>1;
					break;
					
				case 0: //left align
					break;
			}
			
			// Unless drawAll is set, lines whose top is above the viewport top recorded at layout
			// are not drawn.
			if (drawAll || (pos - font.lineHeight >= viewportTop && !drawAll) )
			{
				font.drawString(canvas, lineX, pos - font.lineHeight, fragment);
			}
			
		}
		
	}
	
	private Vector lineBreaks;
	private String text;
	
	public byte alignment = 0; //align left
	
	public boolean drawAll; //always repaint everything (during transitions)

	public final boolean handleKey(int keyState)
	{
		return false;
	}
	
}
