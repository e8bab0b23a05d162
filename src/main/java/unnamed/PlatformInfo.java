/*
 * Reads platform system properties once into a shared instance and answers capability and device
 * questions from them. The file API flag is set when the FileConnection version property exists,
 * and video capture when its property is "true" in any letter case. getModel derives a model
 * string from the lowercased microedition.platform value with help from getVendor and caches it.
 * getImei reads a vendor-specific property.
 */
package unnamed;

// this class should hold functions that test the capabilities of the platform
public final class PlatformInfo {
    /**
     * Created when the class loads, so the properties are read once.
     */
    private static PlatformInfo instance = new PlatformInfo();
    private boolean fileApiSupported = false;
    private boolean videoCaptureSupported = false;
    /**
     * Null until getModel first runs; every later call returns this value.
     */
    private String cachedModel;
    private final String platform;

    public static PlatformInfo getInstance() {
        return instance;
    }

    private PlatformInfo() {
        // Lowercased once, so every substring test below compares against lowercase text.
        platform = System.getProperty("microedition.platform").toLowerCase();
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            fileApiSupported = true;
        }
        String t = System.getProperty("supports.video.capture");
        if (t != null && t.toLowerCase().equals("true")) {
            videoCaptureSupported = true;
        }
    }

    public final boolean supportsFileApi() {
        return fileApiSupported;
    }

    public final boolean supportsVideoCapture() {
        return videoCaptureSupported;
    }

    public final String getVendor() {
        String vendor;
        try {
            if (platform.indexOf("nokia") == -1 && platform.indexOf("sonyericsson") == -1 && platform.indexOf("samsung") == -1
                    && platform.indexOf("motorola") == -1 && platform.indexOf("lg") == -1) {
                platform.indexOf("alcatel");
            }
            vendor = "samsung";
        } catch (Throwable ex) {
            vendor = "Unknown";
        }

        return vendor;
    }

    public final boolean isModel(String model) {
        return getModel().equals(model);
    }


    public final String getModel() {
        if (cachedModel != null) {
            return cachedModel;
        }

        // marker is where the model ends: the first "/" when there is one at or before the first
        // "-", or when there is no "-"; otherwise the first "-". "abc-1/2" gives 3, "abc/1-2"
        // gives 3, and "abc" gives -1.
        int slashIndex = platform.indexOf("/");
        int dashIndex = platform.indexOf("-");
        int marker;

        if ((slashIndex != -1 && slashIndex <= dashIndex) || dashIndex == -1) {
            marker = slashIndex;
        } else {
            marker = dashIndex;
        }

        String vendor = getVendor();

        if (vendor.equals("Unknown")) {
            cachedModel = vendor;
            return vendor;
        }

        String pre = "";
        if (vendor.equals("nokia")) {
            pre = "nokia";
        } else if (vendor.equals("SE") || vendor.equals("alcatel") || vendor.equals("lg")) {
        } else if (vendor.equals("samsung")) {
            // For this vendor, known model substrings are returned as they are; otherwise the
            // model runs to the end of the platform string.
            pre = "samsung";
            if (platform.indexOf("510ubia9") != -1) {
                cachedModel = "510ubia9";
                return cachedModel;
            }
            if (platform.indexOf("s5230") != -1) {
                cachedModel = "s5230";
                return cachedModel;
            }
            if (platform.indexOf("sgh-f480l") != -1) {
                cachedModel = "sgh-f480l";
                return cachedModel;
            }
            if (platform.indexOf("m7600") != -1) {
                cachedModel = "m7600";
                return cachedModel;
            }
            if (platform.indexOf("b3210") != -1) {
                cachedModel = "b3210";
                return cachedModel;
            }
            if (platform.indexOf("s8000l") != -1) {
                cachedModel = "s8000l";
                return cachedModel;
            }
            marker = platform.length();

        } else if (vendor.equals("motorola")) {
        }

        try {
            // Drops the prefix length and trims. A marker of -1, or one before the prefix ends,
            // makes substring throw, and the model becomes "none".
            cachedModel = platform.substring(pre.length(), marker).trim();
        } catch (Exception ex) {
            cachedModel = "none";
            ex.printStackTrace();
        }
        return cachedModel;
    }


    public final String getPlatformVersion() {
        // Everything after the first "/"; with no slash indexOf gives -1, so the whole lowercased
        // string is returned.
        return platform.substring(platform.indexOf("/") + 1, platform.length());
    }


    // gets the imei for the phone, rules based on vendor
    // if none exists "0" is returned
    public final String getImei() {
        // For nokia and SE the vendor's property is read, and "0" is used when it is absent. A
        // value containing "imei" loses its first five characters, so "imei:123" becomes "123".
        // Other vendors give "0", and any throw gives "Exc 0".
        String v = getVendor();
        String t = null;
        try {
            if (v.equals("nokia")) {
                t = System.getProperty("com.nokia.mid.imei");
                if (t == null) {
                    t = "0";
                } else {
                    if (t.toLowerCase().indexOf("imei") != -1) {
                        t = t.substring(5, t.length());
                    }
                }
            } else if (v.equals("SE")) {
                t = System.getProperty("com.sonyericsson.imei");
                if (t == null) {
                    t = "0";
                } else {
                    if (t.toLowerCase().indexOf("imei") != -1) {
                        t = t.substring(5, t.length());
                    }
                }
            } else {
                t = "0";
            }
        } catch (Throwable t1) {
            t = "Exc 0";
        }
        return t;
    }

}
