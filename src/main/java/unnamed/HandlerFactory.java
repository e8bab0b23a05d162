/*
 * Each call returns a new Handler built on the single factory instance held in the static field.
 */
package unnamed;

public final class HandlerFactory {
	
	public static volatile HandlerFactory instance = new HandlerFactory();
	
	private HandlerFactory() {}

	public static Handler createHandler() {
		HandlerFactory f = HandlerFactory.instance;
		return new Handler(f);
	}
	
}
