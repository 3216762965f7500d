package box;

/**
 * Plain data holder for name, path, size, index and bundled flag.
 */
final class MenuItem {
   public String name;
   public String path;
   public int size;
   public int index;
   public boolean bundled;
}
