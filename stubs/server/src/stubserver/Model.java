/*
 * Stand-in for the real messenger and mail server (not part of the MIDlet): the in-memory data of
 * the stand-in server in stubs/server (accounts, contacts, chats, transfers, mail) and the
 * reader of its accounts file.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

    private Model() {
    }

    static final class Account {
        String usn, pwd, dsn, stt = "", first = "", last = "", location = "", phone = "", birth = "";
        /** Presence chosen by the user while signed in (0 online .. 6 appear offline). */
        int sts = 0;
        byte[] picture;
        String pictureFormat = "png";
        boolean mailNotify = true, mailSms, imSms;
        boolean autoSubscription = true;
        int syncId = 1;
        final Map<String, String> groups = new LinkedHashMap<String, String>();
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        /** Addresses waiting for this account's authorization. */
        final Set<String> authRequests = new LinkedHashSet<String>();
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final Map<String, byte[]> space = new LinkedHashMap<String, byte[]>();
        /** Accounts on other networks by protocol id: {user, password, enabled}. */
        final Map<String, String[]> networks = new LinkedHashMap<String, String[]>();

        Account() {
            folders.put("F1", new Folder("F1", "inbox"));
            folders.put("F2", new Folder("F2", "sentitems"));
            folders.put("F3", new Folder("F3", "deleteditems"));
            folders.put("F4", new Folder("F4", "Junk E-Mail"));
        }
    }

    /** A roster entry: a messenger address (usn) and/or an address-book e-mail with details. */
    static final class Contact {
        String id, usn = "", email = "", first = "", last = "", quick = "", phone = "", location = "", birth = "";
        String[] gids = new String[0];
        boolean blocked;
    }

    /**
     * A mail folder with a version (its syncId) that every change raises: a list request that
     * names an earlier version gets only the mails changed since, and the removed ones as DLT.
     */
    static final class Folder {
        final String id, name;
        final List<Mail> mails = new ArrayList<Mail>();
        /** Removed mail ids with the version of their removal. */
        final Map<String, Integer> removed = new LinkedHashMap<String, Integer>();
        int syncId = 1;

        Folder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void add(Mail m) {
            removed.remove(m.id);
            m.version = ++syncId;
            mails.add(m);
        }

        void remove(Mail m) {
            mails.remove(m);
            removed.put(m.id, ++syncId);
        }
    }

    static final class Mail {
        String id, from, fromName, subject, body, date;
        int version;
        List<String> to = new ArrayList<String>(), cc = new ArrayList<String>();
        boolean read;
        List<Attachment> atts = new ArrayList<Attachment>();

        Mail copy(String newId) {
            Mail m = new Mail();
            m.id = newId;
            m.from = from;
            m.fromName = fromName;
            m.subject = subject;
            m.body = body;
            m.date = date;
            m.to = new ArrayList<String>(to);
            m.cc = new ArrayList<String>(cc);
            m.atts = new ArrayList<Attachment>(atts);
            return m;
        }

        int size() {
            int n = body.length();
            for (Attachment a : atts) {
                n += a.data.length;
            }
            return n;
        }
    }

    static final class Attachment {
        String id, name, type;
        byte[] data;
    }

    static final class Chat {
        String id, syncId;
        final List<String> members = new ArrayList<String>();
    }

    static final class Transfer {
        String id, chatId, from, to, fileName;
        int size, sent;
    }

    /** An upload in progress (profile picture, space picture or mail attachment). */
    static final class Upload {
        String kind, name, caption, messageId, format;
        int size;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    }

    static final class Session {
        String sid, usn;
        final List<String> queue = new ArrayList<String>();
        long lastSeen;
        final Map<String, Integer> bodyOffsets = new LinkedHashMap<String, Integer>();
        Upload upload;
        final Map<String, List<Attachment>> pendingAtts = new LinkedHashMap<String, List<Attachment>>();
        /** Mail ids last listed to this session, by folder id. */
        final Map<String, Set<String>> listed = new LinkedHashMap<String, Set<String>>();
    }

    static String mailDate(Date d) {
        return new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss").format(d);
    }

    /**
     * Reads the accounts file: lines of '|'-separated fields, '#' starts a comment.
     * account|address|password|display name|personal message|first name|last name
     * group|owner|group id|name
     * contact|owner|messenger address|group ids (comma list)|e-mail|first name|last name
     * request|from|to   (a pending authorization request)
     * mail|to|from|subject|body   (\n in the body is a line break)
     */
    static Map<String, Account> load(String file, int[] mailIds) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<String, Account>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                String kind = f[0];
                if (kind.equals("account")) {
                    Account a = new Account();
                    a.usn = f[1].toLowerCase();
                    a.pwd = f[2];
                    a.dsn = field(f, 3, a.usn);
                    a.stt = field(f, 4, "");
                    a.first = field(f, 5, "");
                    a.last = field(f, 6, "");
                    accounts.put(a.usn, a);
                } else if (kind.equals("group")) {
                    accounts.get(f[1].toLowerCase()).groups.put(f[2], f[3]);
                } else if (kind.equals("contact")) {
                    Contact c = new Contact();
                    c.usn = f[2].toLowerCase();
                    c.gids = field(f, 3, "").length() == 0 ? new String[0] : field(f, 3, "").split(",");
                    c.email = field(f, 4, c.usn);
                    c.first = field(f, 5, "");
                    c.last = field(f, 6, "");
                    c.id = c.usn.length() > 0 ? c.usn : c.email;
                    accounts.get(f[1].toLowerCase()).contacts.put(c.id, c);
                } else if (kind.equals("request")) {
                    accounts.get(f[2].toLowerCase()).authRequests.add(f[1].toLowerCase());
                } else if (kind.equals("mail")) {
                    Account to = accounts.get(f[1].toLowerCase());
                    Account from = accounts.get(f[2].toLowerCase());
                    Mail m = new Mail();
                    m.id = "m" + (++mailIds[0]);
                    m.from = f[2].toLowerCase();
                    m.fromName = from != null ? from.dsn : m.from;
                    m.subject = f[3];
                    m.body = field(f, 4, "").replace("\\n", "\n");
                    m.date = mailDate(new Date());
                    m.to.add(to.usn);
                    to.folders.get("F1").add(m);
                }
            }
        } finally {
            r.close();
        }
        return accounts;
    }

    private static String field(String[] f, int i, String dflt) {
        return i < f.length && f[i].length() > 0 ? f[i] : dflt;
    }
}
