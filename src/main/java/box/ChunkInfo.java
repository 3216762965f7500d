package box;

/**
 * Plain data holder with kind, count and timestamp; no behaviour.
 */
final class ChunkInfo {
   public byte kind;
   public int count;
   public long timestamp;
}
