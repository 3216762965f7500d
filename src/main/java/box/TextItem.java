/*
 * Holds a text menu entry's id and text, as loadTree parses them.
 */
package box;

final class TextItem
{
	public String text;
	public int id;
}
