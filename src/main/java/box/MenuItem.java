package box;

/**
 * Plain data holder for name, path, level, index and enabled flag.
 */
final class MenuItem {
   public String name;
   public String path;
   public int level;
   public int index;
   public boolean enabled;
}
