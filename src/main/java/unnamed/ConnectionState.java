package unnamed;

import java.util.Hashtable;

/**
 * State of the connection to the server, kept apart from its requests: online or not, the worker
 * thread that runs the HTTP exchanges and the request it serves, the timeout flags the IdleWatcher
 * uses, and upload progress (an upload reports to its session through EventListener). The
 * connection itself, ClientListener, extends it; state is the newest one.
 */
public abstract class ConnectionState implements EventListener {

	public static ConnectionState state;

	/** The roster of the signed-in account, dropped when the session goes offline. */
	public static ContactRoster roster;

	public static Runnable workerTask;

	private static final Object idleLock = new Object();
	private static final Object timerLock = new Object();
	private static ListMenu menu;

	/** Presence value of an account that is not connected (Buddy presence 6). */
	public final byte offline = 6;

	public boolean notifyOnTimeout = true;
	public boolean idle = true;

	/**
	 * Volatile because the worker thread and the IdleWatcher read these flags apart from the
	 * thread that sets them.
	 */
	protected volatile boolean online;
	protected volatile boolean busy;
	protected volatile boolean timedOut;
	protected int mode;
	protected int phase;
	protected Thread workerThread;
	protected final Hashtable requests = new Hashtable();

	protected ConnectionState(int mode) {
		this.mode = mode;
		// Each new connection replaces the static state, so state always refers to the newest one.
		state = this;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public final boolean isOnline() {
		return online;
	}

	static Object getIdleLock() {
		return idleLock;
	}

	static Object getTimerLock() {
		return timerLock;
	}

	static Thread getWorkerThread(ConnectionState cs) {
		return cs.workerThread;
	}

	static void setWorkerThread(ConnectionState cs, Thread thread) {
		cs.workerThread = thread;
	}

	/** Worker thread -> MenuEntry of the request it is serving. */
	static Hashtable getRequestTable(ConnectionState cs) {
		return cs.requests;
	}

	static void setTimedOut(ConnectionState cs, boolean timedOut) {
		cs.timedOut = timedOut;
	}

	static int getConnectionMode(ConnectionState cs) {
		return cs.mode;
	}

	/**
	 * Clears the timeout flag and forgets every worker-to-request mapping, under the table's own
	 * lock.
	 */
	static void resetWorker(ConnectionState cs) {
		cs.timedOut = false;
		synchronized (cs.requests) {
			cs.requests.clear();
		}
	}

	static ServerConnection getTimeoutListener(ConnectionState cs) {
		// Returns null when this connection is not a ServerConnection.
		return cs instanceof ServerConnection ? (ServerConnection) cs : null;
	}

	static void tick(ConnectionState cs) {
		cs.phase++;
	}

	static int getState(ConnectionState cs) {
		return cs.phase;
	}

	static boolean isBusy(ConnectionState cs) {
		return cs.busy;
	}

	/**
	 * The roster argument is ignored; every caller gets the one shared static menu.
	 */
	static ListMenu getMenu(ContactRoster r) {
		return menu;
	}

	static Object getActiveMenu(ContactRoster r) {
		return menu;
	}
}
