/*
 * Four int mode constants, numbered 0 to 3.
 */
package unnamed;

public final class Mode {

    public static int MODE_NONE = 0;
    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    public static int MODE_THIRD = 3;
}
