package unnamed;

/**
 * Callback receiving progress for a path and coded events about a contact.
 */
public abstract interface EventListener {

	public abstract void onProgress(String path, int progress);

	public abstract void onEvent(final String handle,
			final String screenName, final int eventCode, final Object attachment);
}
