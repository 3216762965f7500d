package box;

/**
 * Plain public field holder with no validation.
 */
final class SmsRecord
{
  public String key;
  public String value;
  public int count;
  public int score;
  public byte kind;
}
