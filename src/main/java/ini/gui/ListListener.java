/*
 * Callbacks to repaint a screen and receive a text input's result.
 */
package ini.gui;

import unnamed.InputField;

public interface ListListener {

    public abstract void refreshView();

    public abstract void onResult(InputField i, boolean cancelled);
}
