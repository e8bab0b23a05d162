/*
 * Stand-in for the real messenger and mail server (not part of the MIDlet): the mail part of the
 * stand-in server in stubs/server (folders, lists, bodies, recipients, attachments, send, move,
 * delete, mark read, new-mail notice).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Model.Account;
import stubserver.Model.Attachment;
import stubserver.Model.Folder;
import stubserver.Model.Mail;
import stubserver.Model.Session;
import stubserver.Xml.El;

/**
 * Answers a signed-in session's mail requests by element name: handle looks up the account, folder
 * and mail that the element names, appends the XML reply to out, and returns false for a request
 * it does not handle. F1 receives delivered mail, F2 keeps sent copies and F3 takes deleted mail.
 * Moves, deletes outside F3, deliveries and sent copies each store a copy under a new id from
 * s.mailIds. The session remembers the ids it was listed and its body offsets, so a later list
 * answers only changes and a repeated body request answers the next chunk.
 */
final class MailBox {

    private MailBox() {
    }

    static boolean handle(Server s, Session ss, El e, StringBuilder out) {
        Account me = s.accounts.get(ss.usn);
        String n = e.name;
        String folderId = e.s("folderId");
        Folder f = me.folders.get(folderId);
        String id = e.s("id", "messageId");
        Mail m = f != null ? find(f, id) : null;
        if (n.equals("syncMailFolders")) {
            out.append("<mailFolderList>");
            for (Folder x : me.folders.values()) {
                out.append(Xml.el("mailFolder", "syncId", "0", "id", x.id, "displayName", x.name));
            }
            out.append("</mailFolderList>");
        } else if (n.equals("syncMailMessages")) {
            if (f == null) {
                out.append(Xml.el("syncMailMessagesFailed", "folderId", folderId, "reason", "1"));
                return true;
            }
            // A known earlier version gets the changes since; anything else the whole list.
            int since = 0;
            try {
                since = Integer.parseInt(e.s("syncId"));
            } catch (NumberFormatException x) {
                since = 0;
            }
            if (since > f.syncId) {
                since = 0;
            }
            out.append(Xml.open("mailMessageList", "syncId", String.valueOf(f.syncId), "folderId", f.id)).append('>');
            // Gone: removed since that version, or listed to this session before and no longer here.
            Set<String> gone = new LinkedHashSet<String>();
            for (Map.Entry<String, Integer> r : f.removed.entrySet()) {
                if (since > 0 && r.getValue() > since) {
                    gone.add(r.getKey());
                }
            }
            Set<String> listed = ss.listed.get(f.id);
            if (listed != null) {
                gone.addAll(listed);
            }
            listed = new LinkedHashSet<String>();
            for (Mail x : f.mails) {
                listed.add(x.id);
                gone.remove(x.id);
            }
            ss.listed.put(f.id, listed);
            for (String g : gone) {
                out.append(Xml.el("mailMessage", "id", g, "objectStatus", "DLT"));
            }
            for (Mail x : f.mails) {
                if (x.version <= since) {
                    continue;
                }
                out.append(Xml.el("mailMessage", "id", x.id, "dateSent", x.date, "read", String.valueOf(x.read),
                        "size", String.valueOf(x.size()), "hasAttachments", String.valueOf(!x.atts.isEmpty()),
                        "subject", x.subject, "fromName", x.fromName, "fromEmail", x.from));
            }
            out.append("</mailMessageList>");
        } else if (n.equals("getMailMessage")) {
            if (m == null) {
                out.append(Xml.el("getMailMessageFailed", "reason", "1", "folderId", folderId, "messageId", id));
                return true;
            }
            int size = 10240;
            try {
                size = Math.max(1, Integer.parseInt(e.s("size")));
            } catch (NumberFormatException x) {
                // default chunk
            }
            // truncated='true' asks for the rest; without the attribute a repeated request for a
            // mail whose body was cut continues where the last chunk ended.
            String key = f.id + "/" + m.id;
            Integer from = ss.bodyOffsets.get(key);
            boolean rest = e.a("truncated", "more") != null ? e.flag("truncated", e.flag("more", false)) : from != null && from < m.body.length();
            int start = rest && from != null ? from : 0;
            int end = Math.min(m.body.length(), start + size);
            ss.bodyOffsets.put(key, end);
            out.append(Xml.el("mailMessageBody", "folderId", f.id, "id", m.id, "text", m.body.substring(start, end),
                    "more", String.valueOf(end < m.body.length())));
            if (start == 0) {
                out.append(Xml.el("mailMessageRecipient", "folderId", f.id, "id", m.id, "type", "TO", "isTruncated", "false", "emailList", join(m.to)));
                if (!m.cc.isEmpty()) {
                    out.append(Xml.el("mailMessageRecipient", "folderId", f.id, "id", m.id, "type", "CC", "isTruncated", "false", "emailList", join(m.cc)));
                }
                if (!m.atts.isEmpty()) {
                    out.append(Xml.open("mailAttachmentList", "folderId", f.id, "messageId", m.id)).append('>');
                    for (Attachment a : m.atts) {
                        out.append(Xml.el("mailAttachment", "attId", a.id, "filename", a.name, "size", String.valueOf(a.data.length),
                                "contentType", a.type, "canDownload", "true"));
                    }
                    out.append("</mailAttachmentList>");
                }
            }
        } else if (n.equals("getMailAttachment")) {
            Attachment a = null;
            if (m != null) {
                for (Attachment x : m.atts) {
                    if (x.id.equals(e.s("attId"))) {
                        a = x;
                    }
                }
            }
            if (a == null) {
                out.append(Xml.el("getMailAttachmentFailed", "folderId", folderId, "messageId", id, "attId", e.s("attId"), "reason", "1"));
                return true;
            }
            out.append(Xml.el("newMailAttachment", "folderId", f.id, "messageId", m.id, "attId", a.id, "size", String.valueOf(a.data.length)));
            for (String d : Messenger.chunks(a.data)) {
                out.append(Xml.el("mailAttachmentData", "folderId", f.id, "messageId", m.id, "attId", a.id, "data", d));
            }
        } else if (n.equals("sendMailMessage")) {
            send(s, ss, me, e, out);
        } else if (n.equals("markMessageAsRead")) {
            if (m == null) {
                out.append(Xml.el("markMessageAsReadFailed", "folderId", folderId, "id", id, "reason", "1"));
            } else {
                m.read = e.flag("read", true);
                out.append(Xml.el("markMessageAsReadSucceed", "folderId", folderId, "id", id));
            }
        } else if (n.equals("moveMailToFolder")) {
            String to = e.s("newFolderId");
            Folder t = me.folders.get(to);
            if (m == null || t == null) {
                out.append(Xml.el("moveMailToFolderFailed", "folderId", folderId, "id", id, "newFolderId", to, "reason", "1"));
            } else {
                f.remove(m);
                t.add(moved(s, m));
                out.append(Xml.el("moveMailToFolderSucceeded", "folderId", folderId, "id", id, "newFolderId", to));
            }
        } else if (n.equals("deleteMailMessage")) {
            if (m == null) {
                out.append(Xml.el("deleteMailMessageFailed", "folderId", folderId, "id", id, "reason", "1"));
            } else {
                f.remove(m);
                if (!f.id.equals("F3")) {
                    me.folders.get("F3").add(moved(s, m));
                }
                out.append(Xml.el("deleteMailMessageSucceed", "folderId", folderId, "id", id));
            }
        } else if (n.equals("setMailNotifications")) {
            me.mailNotify = e.flag("enable", true);
        } else if (n.equals("setSmsNotifications")) {
            if (e.s("type").equals("im")) {
                me.imSms = e.flag("enable", false);
            } else {
                me.mailSms = e.flag("enable", false);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The copy a move puts in the target folder: mail ids are unique across folders. */
    private static Mail moved(Server s, Mail m) {
        Mail c = m.copy("m" + (++s.mailIds[0]));
        c.read = m.read;
        return c;
    }

    private static Mail find(Folder f, String id) {
        for (Mail x : f.mails) {
            if (x.id.equals(id)) {
                return x;
            }
        }
        return null;
    }

    private static Mail findAnywhere(Account a, String id) {
        for (Folder f : a.folders.values()) {
            Mail m = find(f, id);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static String join(List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String x : l) {
            sb.append(sb.length() > 0 ? "," : "").append(x);
        }
        return sb.toString();
    }

    /** Sends a mail: copies go to the inbox of each recipient that is an account, and to sent items. */
    private static void send(Server s, Session ss, Account me, El e, StringBuilder out) {
        String uid = e.s("messageId", "uid", "id");
        String mode = e.s("mode").toUpperCase();
        Mail orig = findAnywhere(me, e.s("originalId", "originalUid", "originalMessageId"));
        List<String> to = new ArrayList<String>(), cc = new ArrayList<String>(), bcc = new ArrayList<String>();
        for (String part : e.s("recipients", "to").split("[,;]")) {
            String p = part.trim();
            String head = "TO";
            int sp = p.indexOf(' ');
            if (sp > 0 && p.substring(0, sp).matches("TO|CC|BC|BCC")) {
                head = p.substring(0, sp);
                p = p.substring(sp + 1).trim();
            }
            int lt = p.indexOf('<');
            int gt = p.indexOf('>', lt + 1);
            String addr = (lt >= 0 && gt > lt ? p.substring(lt + 1, gt) : p).trim().toLowerCase();
            if (addr.indexOf('@') > 0) {
                (head.equals("CC") ? cc : head.startsWith("BC") ? bcc : to).add(addr);
            }
        }
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty() && orig != null && mode.startsWith("REPLY")) {
            to.add(orig.from);
            if (mode.equals("REPLYALL")) {
                for (String x : orig.to) {
                    if (!x.equals(me.usn) && !to.contains(x)) {
                        to.add(x);
                    }
                }
                for (String x : orig.cc) {
                    if (!x.equals(me.usn)) {
                        cc.add(x);
                    }
                }
            }
        }
        if (uid.length() == 0 || (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())) {
            out.append(Xml.el("sendMailMessageFailed", "messageId", uid, "reason", "1"));
            return;
        }
        Mail m = new Mail();
        m.from = me.usn;
        m.fromName = me.dsn;
        m.subject = e.s("subject");
        m.body = e.a("body", "text") != null ? e.a("body", "text") : e.text.toString();
        m.date = Model.mailDate(new Date());
        m.to = to;
        m.cc = cc;
        List<Attachment> atts = ss.pendingAtts.remove(uid);
        if (atts != null) {
            m.atts.addAll(atts);
        }
        if (orig != null && mode.equals("FORWARD")) {
            m.atts.addAll(orig.atts);
        }
        for (int i = 0; i < m.atts.size(); i++) {
            Attachment a = m.atts.get(i);
            Attachment c = new Attachment();
            c.id = "a" + (i + 1);
            c.name = a.name;
            c.type = a.type;
            c.data = a.data;
            m.atts.set(i, c);
        }
        Set<String> all = new LinkedHashSet<String>(to);
        all.addAll(cc);
        all.addAll(bcc);
        for (String r : all) {
            Account ra = s.accounts.get(r);
            if (ra != null) {
                Folder inbox = ra.folders.get("F1");
                inbox.add(m.copy("m" + (++s.mailIds[0])));
                if (ra.mailNotify) {
                    s.push(ra.usn, Xml.el("newMailArrived", "fromEmail", me.usn, "subject", m.subject));
                }
            }
        }
        if (e.flag("saveSent", e.flag("saveSentCopy", true))) {
            Mail sent = m.copy("m" + (++s.mailIds[0]));
            sent.read = true;
            me.folders.get("F2").add(sent);
        }
        out.append(Xml.el("sendMailMessageSucceed", "messageId", uid));
    }

    static String contentType(String name) {
        String l = name == null ? "" : name.toLowerCase();
        if (l.endsWith(".png")) {
            return "image/png";
        }
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (l.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }
}
