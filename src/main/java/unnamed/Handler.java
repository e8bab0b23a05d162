package unnamed;

/**
 * A handler made by HandlerFactory; it keeps the factory's shared instance it was given.
 */
public final class Handler {
	public final HandlerFactory factory;

	/**
	 * Package-private, so only classes in this package can create a Handler.
	 */
	Handler(HandlerFactory factory) {
		this.factory = factory;
	}
}
