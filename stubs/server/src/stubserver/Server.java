/*
 * Stand-in for the real messenger and mail server (not part of the MIDlet). A small JDK-only
 * HTTP server bound to 127.0.0.1: each POST body holds request elements, the answer holds the
 * elements unnamed.MessengerClient parses. All data is in memory, loaded from accounts.txt.
 * Usage: java -cp <classes> stubserver.Server <port> [accountsFile]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.Model.Account;
import stubserver.Model.Chat;
import stubserver.Model.Contact;
import stubserver.Model.Session;
import stubserver.Model.Transfer;
import stubserver.Xml.El;

public final class Server {

    /** Accounts a test has marked paid; every other account is unpaid. */
    private static final Set<String> PAID = Collections.synchronizedSet(new HashSet<String>());

    /** A session not seen for this long is signed out. */
    static long sessionTimeoutMillis = 120000L;

    static final boolean LOG = Boolean.getBoolean("stubserver.log");

    final Map<String, Account> accounts;
    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
    final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
    final int[] mailIds = new int[1];
    private int ids;
    /** Offered after each successful login when set: {newBuild, mandatory}. */
    private String[] update;
    /** Every login is sent to this "host:port" when set. */
    private String redirect;
    private HttpServer http;
    private ExecutorService pool;

    private Server(String accountsFile) throws IOException {
        accounts = Model.load(accountsFile, mailIds);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : defaultAccounts();
        Server s = start(port, file);
        String u = System.getProperty("stubserver.update");
        if (u != null) {
            s.offerBuildUpdate(u.split(",")[0], u.endsWith(",true"));
        }
        System.out.println("Server stand-in listening on 127.0.0.1:" + s.getPort() + " with " + s.accounts.size() + " accounts");
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port); accountsFile null means stubs/server/accounts.txt. */
    public static Server start(int port, String accountsFile) throws IOException {
        final Server s = new Server(accountsFile != null ? accountsFile : defaultAccounts());
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s.exchange(ex);
            }
        });
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Later logins are told that build newBuild is out (a mandatory one stops the client). */
    public synchronized void offerBuildUpdate(String newBuild, boolean mandatory) {
        update = newBuild == null ? null : new String[] {newBuild, String.valueOf(mandatory)};
    }

    /** Later logins are answered with redirectLogin to host:port (null: logins are served here). */
    public synchronized void redirectLoginsTo(String host, int port) {
        redirect = host == null ? null : host + ":" + port;
    }

    /** Ends the account's session as a lost connection would; its next request gets connectionLost. */
    public synchronized void dropSession(String account) {
        Session ss = online(account.toLowerCase());
        if (ss != null) {
            endSession(ss);
        }
    }

    /** Only a test calls this: the account's billing answers become those of a paid account. */
    public static void markPaid(String account) {
        PAID.add(account.toLowerCase());
    }

    private static String defaultAccounts() {
        String f = "stubs/server/accounts.txt";
        return new File(f).exists() ? f : "accounts.txt";
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] answer;
        String type = "text/xml; charset=UTF-8";
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            String sid = query(ex.getRequestURI().getRawQuery(), "sid");
            if (sid == null) {
                sid = ex.getRequestHeaders().getFirst("X-Session");
            }
            if (sid == null) {
                sid = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            }
            String[] session = {sid};
            String out = handle(session, body);
            if (session[0] != null && !session[0].equals(sid)) {
                ex.getResponseHeaders().set("X-Session", session[0]);
            }
            if (LOG) {
                System.err.println("[stubserver] sid=" + sid + " >> " + body + "\n[stubserver] << " + out);
            }
            answer = out.getBytes("UTF-8");
        } else {
            answer = spacePage(ex.getRequestURI().getPath()).getBytes("UTF-8");
            type = "text/html; charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream os = ex.getResponseBody();
        os.write(answer);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            bo.write(b, 0, n);
        }
        return bo.toByteArray();
    }

    private static String query(String q, String name) throws IOException {
        if (q == null) {
            return null;
        }
        for (String p : q.split("&")) {
            if (p.startsWith(name + "=")) {
                return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String cookie(String c) {
        if (c == null) {
            return null;
        }
        for (String p : c.split(";")) {
            p = p.trim();
            if (p.startsWith("sid=")) {
                return p.substring(4);
            }
        }
        return null;
    }

    /**
     * Handles one request body for the session session[0] (may be null) and returns the answer
     * body; a login leaves its new session id in session[0]. The session's queued pushes end the
     * answer.
     */
    synchronized String handle(String[] session, String body) {
        reap();
        String sid = session[0];
        List<El> els = Xml.parse(body);
        if (sid == null && !els.isEmpty()) {
            sid = els.get(0).a("sid");
        }
        Session ss = sid != null ? sessions.get(sid) : null;
        StringBuilder out = new StringBuilder();
        for (El e : els) {
            String n = e.name;
            if (n.equals("login") || n.equalsIgnoreCase("signIn") || n.equals("logon") || n.equals("connect")) {
                ss = login(e, out);
                session[0] = ss != null ? ss.sid : null;
                continue;
            }
            if (ss == null) {
                out.append(Xml.el("connectionLost", "reason", "0"));
                break;
            }
            ss.lastSeen = System.currentTimeMillis();
            if (n.equals("ping")) {
                drain(ss, out);
                out.append("<pong/>");
            } else if (n.equals("logout") || n.equals("signOut") || n.equals("disconnect")) {
                endSession(ss);
                ss = null;
            } else if (!billing(ss, e, out) && !Messenger.handle(this, ss, e, out) && !MailBox.handle(this, ss, e, out)) {
                if (LOG) {
                    System.err.println("[stubserver] unknown request " + n);
                }
            }
        }
        if (ss != null && sessions.containsKey(ss.sid)) {
            drain(ss, out);
        }
        return out.toString();
    }

    private static void drain(Session ss, StringBuilder out) {
        for (String q : ss.queue) {
            out.append(q);
        }
        ss.queue.clear();
    }

    private Session login(El e, StringBuilder out) {
        if (redirect != null) {
            out.append(Xml.el("redirectLogin", "url", redirect.substring(0, redirect.lastIndexOf(':')), "port", redirect.substring(redirect.lastIndexOf(':') + 1)));
            return null;
        }
        String usn = e.s("usn", "user", "username", "email", "account", "login").trim().toLowerCase();
        String pwd = e.s("pwd", "password", "pass");
        if (usn.length() == 0 || usn.startsWith("@") || pwd.length() == 0) {
            out.append(Xml.el("connectionFailed", "reason", "2"));
            return null;
        }
        Account a = accounts.get(usn);
        if (a == null && usn.indexOf('@') < 0) {
            for (Account x : accounts.values()) {
                if (x.usn.startsWith(usn + "@")) {
                    a = x;
                    break;
                }
            }
        }
        if (a == null || !a.pwd.equals(pwd)) {
            out.append(Xml.el("connectionFailed", "reason", "2"));
            return null;
        }
        Session old = online(a.usn);
        if (old != null) {
            endSession(old);
        }
        Session ss = new Session();
        ss.sid = "s" + (++ids) + "x" + Long.toHexString(System.nanoTime() & 0xffffffL);
        ss.usn = a.usn;
        ss.lastSeen = System.currentTimeMillis();
        String sts = e.a("sts", "status");
        if (sts != null && sts.matches("[0-6]")) {
            a.sts = Integer.parseInt(sts);
        } else {
            a.sts = 0;
        }
        sessions.put(ss.sid, ss);
        out.append(Xml.el("connected", "pwd", ss.sid, "serverTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())));
        if (update != null) {
            out.append(Xml.el("buildUpdate", "newBuild", update[0], "title", "New version", "text", "Version " + update[0] + " is available.",
                    "url", "http://127.0.0.1:" + getPort() + "/update/" + update[0], "urlText", "Download", "cancelText", "Later", "mandatory", update[1]));
        }
        for (String asker : a.authRequests) {
            Account b = accounts.get(asker);
            ss.queue.add(Xml.el("newAuthRequest", "usn", asker, "dsn", b != null ? b.dsn : asker));
        }
        presence(a);
        return ss;
    }

    /** Signs the session out: leaves its chats, cancels its transfers, shows it offline. */
    void endSession(Session ss) {
        sessions.remove(ss.sid);
        for (Chat c : new ArrayList<Chat>(chats.values())) {
            if (c.members.contains(ss.usn)) {
                Messenger.leave(this, c, ss.usn);
            }
        }
        for (Transfer t : new ArrayList<Transfer>(transfers.values())) {
            if (t.from.equals(ss.usn) || ss.usn.equals(t.to)) {
                Messenger.cancel(this, t, ss.usn);
            }
        }
        presence(accounts.get(ss.usn));
    }

    private void reap() {
        long now = System.currentTimeMillis();
        for (Session ss : new ArrayList<Session>(sessions.values())) {
            if (now - ss.lastSeen > sessionTimeoutMillis) {
                endSession(ss);
            }
        }
    }

    String newId(String prefix) {
        return prefix + (++ids);
    }

    Session online(String usn) {
        for (Session ss : sessions.values()) {
            if (ss.usn.equals(usn)) {
                return ss;
            }
        }
        return null;
    }

    /** Queues an element for the account's session (dropped when it is signed out). */
    void push(String usn, String xml) {
        Session ss = online(usn);
        if (ss != null) {
            ss.queue.add(xml);
        }
    }

    /** True when watcher may see target's presence: target signed in, not hiding, and authorized watcher. */
    boolean visible(String watcher, Account target) {
        if (target == null || online(target.usn) == null || target.sts == 6) {
            return false;
        }
        Contact c = target.contacts.get(watcher);
        return c != null && !c.blocked;
    }

    /** The contact element as viewer's roster shows it, with presence. */
    String contactXml(Account viewer, Contact c) {
        Account t = c.usn.length() > 0 ? accounts.get(c.usn) : null;
        boolean vis = visible(viewer.usn, t);
        String dsn = t != null ? t.dsn : (c.quick.length() > 0 ? c.quick : (c.first + " " + c.last).trim());
        if (dsn.length() == 0) {
            dsn = c.id;
        }
        StringBuilder gid = new StringBuilder();
        for (String g : c.gids) {
            gid.append(gid.length() > 0 ? "," : "").append(g);
        }
        return Xml.el("contact", "id", c.id, "usn", c.usn, "dsn", dsn, "gid", gid.toString(), "stt", vis ? t.stt : "",
                "bld", String.valueOf(c.blocked), "mbl", "false", "isMessengerUser", String.valueOf(c.usn.length() > 0),
                "hasPicture", String.valueOf(t != null && t.picture != null), "sts", vis ? String.valueOf(t.sts) : "6",
                "firstname", c.first.length() > 0 || t == null ? c.first : t.first,
                "lastname", c.last.length() > 0 || t == null ? c.last : t.last,
                "email", c.email.length() > 0 ? c.email : c.usn);
    }

    String syncList(Account viewer, String inner) {
        return Xml.open("contactSyncList", "syncId", String.valueOf(++viewer.syncId)) + ">" + inner + "</contactSyncList>";
    }

    /** Pushes a's current presence and details to every signed-in account that lists a. */
    void presence(Account a) {
        for (Session ss : sessions.values()) {
            Account w = accounts.get(ss.usn);
            Contact c = w.contacts.get(a.usn);
            if (c != null) {
                ss.queue.add(syncList(w, contactXml(w, c)));
            }
        }
    }

    private boolean billing(Session ss, El e, StringBuilder out) {
        boolean paid = PAID.contains(ss.usn);
        Account a = accounts.get(ss.usn);
        if (e.name.equals("getBalance")) {
            out.append(paid ? Xml.el("balanceResponse", "minutes", "600", "expiration", "2027,12,31", "renewable", String.valueOf(a.autoSubscription), "brandId", "1")
                    : Xml.el("getBalanceFailed", "reason", "1", "message", "This account has no paid plan.", "title", "Balance"));
        } else if (e.name.equals("getContract")) {
            out.append(paid ? Xml.el("getContractSucceed", "id", "1", "since", "2026,01,01", "expiration", "2027,12,31", "text", "Monthly plan", "title", "Contract", "renewable", String.valueOf(a.autoSubscription))
                    : Xml.el("getContractFailed", "id", "0", "reason", "1", "message", "This account has no contract.", "title", "Contract"));
        } else if (e.name.equals("cancelAutoSuscription") || e.name.equals("cancelAutoSubscription")) {
            String reason = paid && a.autoSubscription ? "0" : "1";
            if (paid) {
                a.autoSubscription = false;
            }
            out.append(Xml.el("cancelAutoSuscriptionResponse", "reason", reason));
        } else {
            return false;
        }
        return true;
    }

    /** GET /space/<account>: the pictures uploaded to that account's space; GET /update/<build>: the update page. */
    private synchronized String spacePage(String path) {
        Account a = accounts.get(path.startsWith("/space/") ? path.substring(7).toLowerCase() : "");
        StringBuilder sb = new StringBuilder("<html><body>");
        if (path.startsWith("/update/")) {
            sb.append("Build ").append(Xml.esc(path.substring(8))).append(" (stand-in: no download).");
        } else if (a == null) {
            sb.append("No such space.");
        } else {
            sb.append("<h1>").append(Xml.esc(a.dsn)).append("</h1><ul>");
            for (Map.Entry<String, byte[]> p : a.space.entrySet()) {
                sb.append("<li>").append(Xml.esc(p.getKey())).append(" (").append(p.getValue().length).append(" bytes)</li>");
            }
            sb.append("</ul>");
        }
        return sb.append("</body></html>").toString();
    }

    String spaceUrl(Account a) {
        return "http://127.0.0.1:" + getPort() + "/space/" + a.usn;
    }
}
