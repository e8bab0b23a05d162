package unnamed;

/**
 * Receives events from a list menu.
 */
public interface MessageListener {

	/**
	 * The reference for notifyEvent.
	 * @param aSource a reference to the source list
	 * @param anEventID the id of the event
	 */
	public void notifyEvent(ListMenu aSource, byte anEventID);
}
