/*
 * Repeats a held key: the thread waits on AppState's key lock until notified, then steps every 80
 * ms, or sooner when notified, while a key is pending, counting down the hold delay, then the
 * repeat delay, before delivering the key.
 */
package unnamed;

final class KeyRepeatThread implements Runnable {

	private final AppState canvas;

	KeyRepeatThread(AppState canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		do {
			synchronized (AppState.keyLockOf(canvas)) {
				try {
					AppState.keyLockOf(canvas).wait();
				} catch (InterruptedException interrupted) {
				}
			}
			while (AppState.keyPendingOf(canvas)) {
				if (AppState.holdTicksOf(canvas) > 0) {
					AppState.decHoldTicks(canvas);
				} else if (AppState.repeatTicksOf(canvas) > 0) {
					AppState.decRepeatTicks(canvas);
				} else {
					canvas.acceptsKey(AppState.pendingKeyOf(canvas));
					// One repeat tick follows each delivery, so a held key fires every second
					// step.
					AppState.resetRepeatTicks(canvas, 1);
				}
				synchronized (AppState.keyLockOf(canvas)) {
					try {
						AppState.keyLockOf(canvas).wait(80L);
					} catch (InterruptedException interrupted) {
					}
				}
			}
		} while (true);
	}
}
