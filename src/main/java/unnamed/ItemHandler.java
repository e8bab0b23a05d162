/*
 * Callback that receives a single UI component to handle.
 */
package unnamed;

public interface ItemHandler {
	
	void handleItem(UiComponent item);

}
