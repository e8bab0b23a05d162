/*
 * Lets an alert return control: show the screen again or pass a command.
 */
package ini.gui;

public interface AlertListener {

    public abstract void display();

    public abstract void handleCommand(byte b);
}
