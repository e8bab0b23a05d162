package unnamed;

/**
 * Receives events from a list menu.
 */
public interface MessageListener {

	/**
	 * The reference for onMessage.
	 * @param aSource a reference to the source list
	 * @param anEventID the id of the event
	 */
	public void onMessage(ListMenu aSource, byte anEventID);
}
