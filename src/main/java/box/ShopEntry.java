package box;

/**
 * Plain data holder for one shop release: its id and its name.
 */
final class ShopEntry {
   public String releaseId;
   public String name;
}
