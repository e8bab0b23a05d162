package unnamed;

/**
 * Sleeps until woken, then keeps working while ticking is on, doing pending work first, then
 * queued work, and otherwise a tick, at about one step every 80 ms.
 */
final class PollThread implements Runnable {

	private final AppState session;

	PollThread(AppState session) {
		this.session = session;
	}

	public final void run() {
		do {
			synchronized (AppState.getTickLock(session)) {
				try {
					AppState.getTickLock(session).wait();
				} catch (InterruptedException interrupted) {
				}
			}
			while (AppState.isTicking(session)) {
				if (AppState.getPendingCount(session) > 0) {
					AppState.processPending(session);
				} else if (AppState.getQueuedCount(session) > 0) {
					AppState.processQueued(session);
				} else {
					session.tick(AppState.getTickValue(session));
					AppState.setTickState(session, 1);
				}
				synchronized (AppState.getTickLock(session)) {
					try {
						AppState.getTickLock(session).wait(80L);
					} catch (InterruptedException interrupted) {
					}
				}
			}
		} while (true);
	}
}
