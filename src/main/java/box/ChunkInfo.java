package box;

/**
 * Plain data holder with kind, itemId and timestamp; no behaviour.
 */
final class ChunkInfo {
   public byte kind;
   public int itemId;
   public long timestamp;
}
