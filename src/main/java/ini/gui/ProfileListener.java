/*
 * Callbacks for data with its sender, general events and file-preview requests.
 */
package ini.gui;

public interface ProfileListener {

    public abstract void onData(String from, Object data);

    public abstract void onEvent(Object event);

    public abstract void loadPreviewFile(String filename, int size);
}
