/*
 * Plain holder of a record's name, url, size, id and kind, with no behavior.
 */
package box;

final class SmsRecord
{
  public String name;
  public String url;
  public int size;
  public int id;
  public byte kind;
}
