/*
 * A single shared holder, created lazily, of a byte state that also remembers the value before the
 * last change.
 */
package unnamed;

public final class StateHolder {

    public byte current = 0;
    public byte previous = 0;

    private StateHolder()
    {
    }

    public final void setValue(byte newValue)
    {
        // The old value is saved first, so setting 3 after 1 leaves previous at 1 and current at
        // 3.
        previous = current;
        current = newValue;
    }

    private static StateHolder instance = null;
    public static StateHolder getInstance()
    {
        if (instance == null) {
            instance = new StateHolder();
        }

        return instance;
    }



}
