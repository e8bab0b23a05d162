package ini.gui;

/**
 * Switches for optional screen behaviour, looked up by id (6: contact views follow live contact
 * updates). Every feature is on.
 */
public final class Features {

    public static boolean isEnabled(byte id) {
        // The id is not read, so any id, known or not, counts as enabled.
        return true;
    }
}
