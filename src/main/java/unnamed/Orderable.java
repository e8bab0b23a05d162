/*
 * Interface for objects that are ordered against one another through compareTo.
 */
package unnamed;

public interface Orderable {

    public int compareTo(Orderable proto);

}
