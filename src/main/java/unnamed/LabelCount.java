/*
 * Pairs a name with a count, both fixed by the constructor and only read afterward.
 */
package unnamed;

public final class LabelCount {
  private String name;
  private int count;

  public LabelCount(String name, int count) {
    super();
    this.name = name;
    this.count = count;
  }

  public final String getName() {
    return name;
  }

  public final int getCount() {
    return count;
  }
}
