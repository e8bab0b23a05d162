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
			synchronized (AppState.keyLockOf(session)) {
				try {
					AppState.keyLockOf(session).wait();
				} catch (InterruptedException interrupted) {
				}
			}
			while (AppState.keyPendingOf(session)) {
				if (AppState.holdTicksOf(session) > 0) {
					AppState.decHoldTicks(session);
				} else if (AppState.repeatTicksOf(session) > 0) {
					AppState.decRepeatTicks(session);
				} else {
					session.acceptsKey(AppState.pendingKeyOf(session));
					AppState.resetRepeatTicks(session, 1);
				}
				synchronized (AppState.keyLockOf(session)) {
					try {
						AppState.keyLockOf(session).wait(80L);
					} catch (InterruptedException interrupted) {
					}
				}
			}
		} while (true);
	}
}
