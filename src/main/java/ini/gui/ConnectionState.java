package ini.gui;

/**
 * Byte codes for connection progress. The fields are static but not final.
 */
public final class ConnectionState {

    public static byte STATE_IDLE = 0;
    public static byte STATE_BUSY = 1;
    public static byte STATE_DONE = 2;
    // ItMobile.displayMode values: 0 is the messenger; mail and upload share the busy and done codes.
    public static byte MAIL = 1;
    public static byte CONNECTED = 1;
    public static byte UPLOAD = 2;
}
