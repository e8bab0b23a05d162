package ini.gui;

/**
 * File extensions that MailScreen refuses to attach to a mail (programs and scripts that mail
 * servers commonly block). Compared without the dot and ignoring case.
 */
public final class AttachmentFilter {
    /**
     * Entries are lower case and have no dot, so "setup.EXE" matches through "exe".
     */
    public static final String[] BLOCKED_EXTENSIONS = {"exe", "com", "bat", "cmd", "pif", "scr", "vbs", "vbe", "js", "jse", "wsf",
            "wsh", "msi", "msp", "cpl", "hta", "jar", "jad", "lnk", "reg", "inf", "ps1"};
}
