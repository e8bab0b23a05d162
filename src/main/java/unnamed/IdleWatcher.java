/*
 * A background loop that waits to be woken on the idle lock and then gives the current worker
 * thread one minute. If the minute passes without a wake-up and the worker still has an entry in
 * the request table, it marks the timeout and flags that entry as selected. In connection mode 1
 * it also replaces the worker with a fresh thread, and it calls the timeout listener when
 * notifyOnTimeout is set.
 */
package unnamed;

final class IdleWatcher implements Runnable {

	private final ConnectionState co;

	private IdleWatcher(ConnectionState co, byte unused) {
		this.co = co;
	}

	public final void run() {
		do {
			try {
				synchronized (ConnectionState.getIdleLock()) {
					ConnectionState.getIdleLock().wait();
				}
				long mark = System.currentTimeMillis();
				// A notify on the timer lock within the minute ends this wait early, which cancels
				// the timeout.
				synchronized (ConnectionState.getTimerLock()) {
					ConnectionState.getTimerLock().wait(60000L);
				}
				// Only act when the full minute passed without being woken up
				if (System.currentTimeMillis() - mark < 60000L
						|| ConnectionState.getWorkerThread(co) == null) {
					continue;
				}
				MenuEntry target;
				synchronized (ConnectionState.getRequestTable(co)) {
					target = (MenuEntry) ConnectionState.getRequestTable(co).get(
							ConnectionState.getWorkerThread(co));
				}
				if (target == null) {
					continue;
				}
				ConnectionState.setTimedOut(co, true);
				target.selected = true;
				if (ConnectionState.getConnectionMode(co) == 1) {
					// The platform may refuse the interrupt; the replacement thread starts either
					// way.
					try {
						ConnectionState.getWorkerThread(co).interrupt();
					} catch (SecurityException ignore) {
					}
					ConnectionState.setWorkerThread(co, new Thread(ConnectionState.workerTask));
					ConnectionState.resetWorker(co);
					ConnectionState.getWorkerThread(co).start();
				}
				if (!co.notifyOnTimeout || ConnectionState.getTimeoutListener(co) == null) {
					continue;
				}
				ConnectionState.getTimeoutListener(co).onTimeout();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} while (true);
	}

	IdleWatcher(ConnectionState co) {
		this(co, (byte) 0);
	}
}
