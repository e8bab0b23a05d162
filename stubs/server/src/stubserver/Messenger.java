/*
 * Stand-in for the real messenger and mail server (not part of the MIDlet): the messenger part of
 * the stand-in server in stubs/server (contacts, presence, authorization, profile, chat relay,
 * file transfer relay, picture uploads).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import stubserver.Model.Account;
import stubserver.Model.Attachment;
import stubserver.Model.Chat;
import stubserver.Model.Contact;
import stubserver.Model.Session;
import stubserver.Model.Transfer;
import stubserver.Model.Upload;
import stubserver.Xml.El;

final class Messenger {

    static final int CHUNK = 1024;

    private Messenger() {
    }

    /** Handles one messenger request; false when the element is not a messenger request. */
    static boolean handle(Server s, Session ss, El e, StringBuilder out) {
        Account me = s.accounts.get(ss.usn);
        String n = e.name;
        if (n.equals("syncContacts") || n.equals("getContacts")) {
            out.append(Xml.open("groupSyncList", "syncId", String.valueOf(me.syncId)) + ">");
            for (Map.Entry<String, String> g : me.groups.entrySet()) {
                out.append(Xml.el("group", "id", g.getKey(), "nam", g.getValue()));
            }
            out.append("</groupSyncList>");
            StringBuilder all = new StringBuilder();
            for (Contact c : me.contacts.values()) {
                all.append(s.contactXml(me, c));
            }
            out.append(s.syncList(me, all.toString())).append("<syncContactsCompleted/>");
        } else if (n.equals("getContact")) {
            String id = e.s("id", "usn", "cti").toLowerCase();
            Contact c = me.contacts.get(id);
            Account t = s.accounts.get(id);
            if (c == null && !id.equals(me.usn)) {
                out.append(Xml.el("getContactFailed", "id", id, "reason", "3"));
            } else {
                if (c == null) {
                    c = new Contact();
                    c.id = me.usn;
                    c.usn = me.usn;
                }
                out.append(Xml.el("contactInfo", "id", id, "firstName", pick(c.first, t != null ? t.first : ""),
                        "lastName", pick(c.last, t != null ? t.last : ""), "location", pick(c.location, t != null ? t.location : ""),
                        "birthDate", pick(c.birth, t != null ? t.birth : ""), "phone", pick(c.phone, t != null ? t.phone : ""),
                        "email", pick(c.email, c.usn), "quickName", c.quick, "spaceurl", t != null ? s.spaceUrl(t) : "",
                        "spacegleam", String.valueOf(t != null && !t.space.isEmpty())));
            }
        } else if (n.equals("addContact") || n.equals("acceptAuthRequest") || n.equals("acceptRequest")) {
            addContact(s, me, e, n.equals("addContact"), out);
        } else if (n.equals("modifyContact") || n.equals("updateContact")) {
            Contact c = me.contacts.get(e.s("id", "cti").toLowerCase());
            if (c == null) {
                out.append(Xml.el("modifyContactFailed", "usn", e.s("id", "cti"), "reason", "3"));
            } else {
                fill(c, e);
                out.append(s.syncList(me, s.contactXml(me, c)));
            }
        } else if (n.equals("removeContact") || n.equals("deleteContact")) {
            String id = e.s("usn", "id", "cti").toLowerCase();
            Contact c = me.contacts.remove(id);
            if (c == null) {
                out.append(Xml.el("removeContactFailed", "usn", id, "reason", "3"));
            } else {
                out.append(Xml.el("removeContactSucceed", "usn", id));
                Account t = s.accounts.get(id);
                if (t != null) {
                    s.presence(me);
                }
            }
        } else if (n.equals("blockContact") || n.equals("unblockContact")) {
            String id = e.s("usn", "id", "cti").toLowerCase();
            Contact c = me.contacts.get(id);
            if (c == null) {
                c = new Contact();
                c.id = id;
                c.usn = id;
                me.contacts.put(id, c);
            }
            c.blocked = n.equals("blockContact");
            me.authRequests.remove(id);
            out.append(s.syncList(me, s.contactXml(me, c)));
            s.presence(me);
        } else if (n.equals("denyAuthRequest") || n.equals("rejectRequest")) {
            String id = e.s("usn", "id").toLowerCase();
            if (!me.authRequests.remove(id)) {
                out.append(Xml.el("denyAuthRequestFailed", "usn", id, "reason", "3"));
            }
        } else if (n.equals("setStatus")) {
            String sts = e.a("sts", "status");
            if (sts != null && !sts.matches("[0-6]")) {
                out.append("<setStatusFailed/>");
            } else {
                if (sts != null) {
                    me.sts = Integer.parseInt(sts);
                }
                if (e.a("stt", "personalStatus") != null) {
                    me.stt = e.a("stt", "personalStatus");
                }
                s.presence(me);
            }
        } else if (n.equals("setNetworkAccount")) {
            me.networks.put(e.s("ugid", "protocol"), new String[] {e.s("usn"), e.s("pwd"), e.s("enable")});
        } else if (n.equals("getProfile")) {
            out.append(Xml.el("profileInfo", "displayName", me.dsn, "personalStatus", me.stt, "spaceURL", s.spaceUrl(me)));
            if (me.picture != null) {
                out.append(Xml.el("profilePicture", "format", me.pictureFormat, "size", String.valueOf(me.picture.length)));
                for (String d : chunks(me.picture)) {
                    out.append(Xml.el("profilePictureData", "data", d));
                }
            }
        } else if (n.equals("modifyProfile")) {
            if (e.a("displayName") != null) {
                if (e.a("displayName").trim().length() == 0) {
                    out.append(Xml.el("modifyProfileFailed", "reason", "1"));
                    return true;
                }
                me.dsn = e.a("displayName");
            }
            if (e.a("personalStatus") != null) {
                me.stt = e.a("personalStatus");
            }
            out.append(Xml.el("profileInfo", "displayName", me.dsn, "personalStatus", me.stt, "spaceURL", s.spaceUrl(me)));
            s.presence(me);
        } else if (n.equals("removeProfilePicture")) {
            if (me.picture == null) {
                out.append(Xml.el("removeProfilePictureFailed", "reason", "1"));
            }
            me.picture = null;
            s.presence(me);
        } else if (n.equals("getContactPicture")) {
            Account t = s.accounts.get(e.s("id", "contactId", "usn").toLowerCase());
            if (t != null && t.picture != null && me.contacts.containsKey(t.usn)) {
                String tag = s.newId("p");
                out.append(Xml.el("contactPicture", "ID", tag, "contactId", t.usn, "type", e.a("type") != null ? e.a("type") : "CONTACT_LIST",
                        "format", t.pictureFormat, "size", String.valueOf(t.picture.length)));
                for (String d : chunks(t.picture)) {
                    out.append(Xml.el("contactPictureData", "ID", tag, "data", d));
                }
            }
        } else if (n.equals("newProfilePicture") || n.equals("uploadSpacesPicture") || n.equals("uploadMailAttachment")) {
            Upload u = new Upload();
            u.kind = n;
            u.name = e.s("fileName", "name");
            u.caption = e.a("caption");
            u.format = e.a("format");
            u.messageId = e.a("messageId", "uid");
            try {
                u.size = Integer.parseInt(e.s("size"));
            } catch (NumberFormatException x) {
                u.size = -1;
            }
            if (u.size < 0) {
                fail(u, "1", out);
            } else {
                ss.upload = u;
                if (u.size == 0) {
                    uploaded(s, ss, me, out);
                }
            }
        } else if (n.equals("profilePictureData") || n.equals("spacesPictureData") || n.equals("uploadMailAttachmentData")) {
            Upload u = ss.upload;
            if (u != null) {
                try {
                    byte[] b = Base64.getMimeDecoder().decode(e.s("data"));
                    u.buf.write(b, 0, b.length);
                } catch (IllegalArgumentException x) {
                    ss.upload = null;
                    fail(u, "1", out);
                    return true;
                }
                if (u.buf.size() >= u.size) {
                    uploaded(s, ss, me, out);
                }
            }
        } else {
            return chat(s, ss, me, e, out);
        }
        return true;
    }

    private static String pick(String a, String b) {
        return a != null && a.length() > 0 ? a : (b == null ? "" : b);
    }

    private static void fill(Contact c, El e) {
        c.first = e.a("firstName") != null ? e.a("firstName") : c.first;
        c.last = e.a("lastName") != null ? e.a("lastName") : c.last;
        c.quick = e.a("quickName", "nickname") != null ? e.a("quickName", "nickname") : c.quick;
        c.email = e.a("email") != null ? e.a("email") : c.email;
        c.phone = e.a("phone") != null ? e.a("phone") : c.phone;
        c.location = e.a("location") != null ? e.a("location") : c.location;
        c.birth = e.a("birthDate") != null ? e.a("birthDate") : c.birth;
        if (e.a("gid") != null) {
            c.gids = e.a("gid").length() == 0 ? new String[0] : e.a("gid").split(",");
        }
    }

    /** addContact (or accepting an authorization request, which adds the asker). */
    private static void addContact(Server s, Account me, El e, boolean add, StringBuilder out) {
        String usn = e.s("usn", "id", "cti").trim().toLowerCase();
        String email = e.s("email").trim();
        String id = usn.length() > 0 ? usn : email.toLowerCase();
        if (id.length() == 0 || id.indexOf('@') < 1 || id.equals(me.usn)) {
            out.append(Xml.el("addContactFailed", "usn", usn, "reason", "1"));
            return;
        }
        boolean asked = me.authRequests.remove(id);
        if (me.contacts.containsKey(id)) {
            if (add && !asked) {
                out.append(Xml.el("addContactFailed", "usn", usn, "reason", "1"));
            } else {
                out.append(s.syncList(me, s.contactXml(me, me.contacts.get(id))));
                s.presence(me);
            }
            return;
        }
        Contact c = new Contact();
        c.id = id;
        c.usn = usn;
        fill(c, e);
        me.contacts.put(id, c);
        out.append(s.syncList(me, s.contactXml(me, c)));
        Account t = s.accounts.get(usn);
        if (t != null) {
            if (!asked && !t.contacts.containsKey(me.usn) && t.authRequests.add(me.usn)) {
                s.push(t.usn, Xml.el("newAuthRequest", "usn", me.usn, "dsn", me.dsn));
            }
            s.presence(me);
        }
    }

    private static void fail(Upload u, String reason, StringBuilder out) {
        if (u.kind.equals("newProfilePicture")) {
            out.append(Xml.el("newProfilePictureFailed", "reason", reason));
        } else if (u.kind.equals("uploadSpacesPicture")) {
            out.append(Xml.el("uploadSpacesPictureFailed", "fileName", u.name, "reason", reason));
        }
    }

    private static void uploaded(Server s, Session ss, Account me, StringBuilder out) {
        Upload u = ss.upload;
        ss.upload = null;
        byte[] data = u.buf.toByteArray();
        if (u.kind.equals("newProfilePicture")) {
            me.picture = data;
            me.pictureFormat = u.format != null ? u.format : "png";
            out.append(Xml.el("profilePicture", "format", me.pictureFormat, "size", String.valueOf(data.length)));
            for (String d : chunks(data)) {
                out.append(Xml.el("profilePictureData", "data", d));
            }
            s.presence(me);
        } else if (u.kind.equals("uploadSpacesPicture")) {
            me.space.put(u.name, data);
            out.append(Xml.el("uploadSpacesPictureSucceed", "fileName", u.name));
        } else {
            Attachment a = new Attachment();
            a.name = u.name;
            a.data = data;
            a.type = MailBox.contentType(u.name);
            if (!ss.pendingAtts.containsKey(u.messageId)) {
                ss.pendingAtts.put(u.messageId, new ArrayList<Attachment>());
            }
            ss.pendingAtts.get(u.messageId).add(a);
        }
    }

    /** Base64 pieces, each valid on its own. */
    static java.util.List<String> chunks(byte[] data) {
        java.util.List<String> l = new ArrayList<String>();
        for (int i = 0; i < data.length; i += CHUNK) {
            int len = Math.min(CHUNK, data.length - i);
            byte[] b = new byte[len];
            System.arraycopy(data, i, b, 0, len);
            l.add(Base64.getEncoder().encodeToString(b));
        }
        return l;
    }

    private static boolean chat(Server s, Session ss, Account me, El e, StringBuilder out) {
        String n = e.name;
        if (n.equals("inviteContact")) {
            String cti = e.s("cti", "usn", "id").toLowerCase();
            String chatId = e.a("chatId", "csi");
            Chat c = chatId != null && chatId.length() > 0 ? s.chats.get(chatId) : null;
            Account t = s.accounts.get(cti);
            boolean reachable = t != null && s.visible(me.usn, t) && !blocked(t, me.usn);
            if (chatId != null && chatId.length() > 0) {
                if (c == null || !c.members.contains(me.usn) || !reachable) {
                    out.append(Xml.el("inviteContactFailed", "cti", cti, "reason", "1", "chatId", chatId));
                } else if (!c.members.contains(cti)) {
                    for (String m : c.members) {
                        s.push(m, Xml.el("newAttendee", "chatId", c.id, "syncId", c.syncId, "id", cti));
                    }
                    join(s, c, cti);
                }
            } else if (!reachable) {
                out.append(Xml.el("inviteContactFailed", "cti", cti, "reason", "1"));
            } else {
                c = new Chat();
                c.id = s.newId("c");
                c.syncId = s.newId("t");
                s.chats.put(c.id, c);
                c.members.add(me.usn);
                out.append(Xml.el("inviteContactSucceed", "cti", cti, "csi", c.id, "syncId", c.syncId));
                c.members.add(cti);
                s.push(cti, Xml.el("newChat", "id", c.id, "syncId", c.syncId, "from", me.usn));
            }
        } else if (n.equals("sendMessage")) {
            String csi = e.s("csi", "chatId");
            String txt = e.a("txt") != null ? e.a("txt") : e.text.toString();
            Chat c = s.chats.get(csi);
            if (c == null || !c.members.contains(me.usn)) {
                out.append(Xml.el("sendMessageFailed", "csi", csi, "txt", txt, "reason", "1"));
                return true;
            }
            for (String m : c.members) {
                if (!m.equals(me.usn)) {
                    s.push(m, Xml.el("newMessage", "csi", c.id, "syncId", c.syncId, "cti", me.usn, "txt", txt));
                }
            }
        } else if (n.equals("leaveChat") || n.equals("closeChat")) {
            Chat c = s.chats.get(e.s("csi", "chatId", "id"));
            if (c != null && c.members.contains(me.usn)) {
                leave(s, c, me.usn);
            }
        } else if (n.equals("newFileTransfer")) {
            String chatId = e.s("chatId", "csi");
            Chat c = s.chats.get(chatId);
            String fileName = e.s("fileName");
            int size = parse(e.s("size"));
            if (c == null || !c.members.contains(me.usn) || c.members.size() < 2 || size < 0) {
                out.append(Xml.el("newFileTransferFailed", "chatId", chatId, "fileName", fileName, "reason", "1"));
                return true;
            }
            Transfer t = new Transfer();
            t.id = s.newId("f");
            t.chatId = chatId;
            t.from = me.usn;
            t.fileName = fileName;
            t.size = size;
            s.transfers.put(t.id, t);
            for (String m : c.members) {
                if (!m.equals(me.usn)) {
                    s.push(m, Xml.el("newFileTransfer", "chatId", chatId, "syncId", c.syncId, "fromId", me.usn, "transferId", t.id,
                            "fileName", fileName, "size", String.valueOf(size)));
                }
            }
        } else if (n.equals("acceptFileTransfer")) {
            Transfer t = s.transfers.get(e.s("transferId"));
            Chat c = t != null ? s.chats.get(t.chatId) : null;
            if (t == null || t.to != null || c == null) {
                out.append(Xml.el("fileTransferCanceled", "chatId", e.s("chatId"), "syncId", c != null ? c.syncId : "", "transferId", e.s("transferId")));
            } else {
                t.to = me.usn;
                out.append(Xml.el("startFileTransfer", "chatId", t.chatId, "syncId", c.syncId, "transferId", t.id, "size", String.valueOf(t.size)));
                s.push(t.from, Xml.el("fileTransferAccepted", "chatId", t.chatId, "fileName", t.fileName, "transferId", t.id));
            }
        } else if (n.equals("denyFileTransfer")) {
            Transfer t = s.transfers.get(e.s("transferId"));
            if (t != null && t.to == null) {
                s.transfers.remove(t.id);
                s.push(t.from, Xml.el("fileTransferDenied", "chatId", t.chatId, "fileName", t.fileName));
            }
        } else if (n.equals("cancelFileTransfer")) {
            Transfer t = s.transfers.get(e.s("transferId"));
            if (t != null) {
                cancel(s, t, me.usn);
            }
        } else if (n.equals("fileTransferData")) {
            Transfer t = s.transfers.get(e.s("transferId"));
            if (t == null || !t.from.equals(me.usn) || t.to == null) {
                return true;
            }
            String data = e.s("data");
            try {
                t.sent += Base64.getMimeDecoder().decode(data).length;
            } catch (IllegalArgumentException x) {
                cancel(s, t, me.usn);
                return true;
            }
            s.push(t.to, Xml.el("fileTransferData", "chatId", t.chatId, "transferId", t.id, "data", data));
            if (t.sent >= t.size) {
                s.transfers.remove(t.id);
                s.push(t.from, Xml.el("fileTransferCompleted", "chatId", t.chatId, "transferStatus", "OK", "transferId", t.id));
            }
        } else {
            return false;
        }
        return true;
    }

    private static int parse(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException x) {
            return -1;
        }
    }

    private static boolean blocked(Account t, String usn) {
        Contact c = t.contacts.get(usn);
        return c != null && c.blocked;
    }

    /** Adds usn to the chat and tells it who is there. */
    private static void join(Server s, Chat c, String usn) {
        StringBuilder sb = new StringBuilder(Xml.open("chat", "id", c.id, "syncId", c.syncId) + ">");
        for (String m : c.members) {
            sb.append(Xml.el("attendee", "id", m));
        }
        c.members.add(usn);
        s.push(usn, sb.append("</chat>").toString());
    }

    /** usn leaves the chat; the last one left gets chatClosed and the chat ends. */
    static void leave(Server s, Chat c, String usn) {
        c.members.remove(usn);
        for (String m : c.members) {
            s.push(m, Xml.el("chatLeft", "csi", c.id, "cti", usn, "syncId", c.syncId));
        }
        if (c.members.size() == 1) {
            s.push(c.members.get(0), Xml.el("chatClosed", "chatId", c.id));
            c.members.clear();
        }
        if (c.members.isEmpty()) {
            s.chats.remove(c.id);
        }
    }

    /** Cancels a transfer on behalf of usn and tells the other side. */
    static void cancel(Server s, Transfer t, String usn) {
        s.transfers.remove(t.id);
        Chat c = s.chats.get(t.chatId);
        String other = usn.equals(t.from) ? t.to : t.from;
        String xml = Xml.el("fileTransferCanceled", "chatId", t.chatId, "syncId", c != null ? c.syncId : "", "transferId", t.id);
        if (other != null) {
            s.push(other, xml);
        } else if (c != null) {
            for (String m : c.members) {
                if (!m.equals(usn)) {
                    s.push(m, xml);
                }
            }
        }
    }
}
