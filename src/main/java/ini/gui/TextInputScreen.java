/*
 * Edits an InputField's text in a native TextBox with Ok and Back commands. Ok copies the text
 * back to the field and, when a listener is set, reports the field and whether the text differs
 * from the original; after either command the listener is asked to refresh. source and title must
 * be non-null, as the constructor reads both.
 */
package ini.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import unnamed.InputField;
import unnamed.MixedTextItem;
import unnamed.Messages;

public final class TextInputScreen implements CommandListener {
   private TextBox textBox;
   private Command okCommand;
   private Command backCommand;
   private InputField source = null;
   private MixedTextItem sourceHelper = null;
   private Displayable returnDisplay = null;
   private ListListener listener;
   private Object[] listenerArgs;
   private boolean changed;
   private String original;

   public TextInputScreen(String title, InputField source, int constraints, int maxSize, Displayable returnDisplay, ListListener listener, Object[] listenerArgs) {
      this.listener = listener;
      this.listenerArgs = listenerArgs;
      this.okCommand = new Command(Messages.getMessageText("Ok"), Command.OK, 1);
      this.backCommand = new Command(Messages.getMessageText("Back"), Command.BACK, 1);
      this.returnDisplay = returnDisplay;
      this.source = source;
      this.original = source.getText();
      // Text longer than maxSize is cut to maxSize - 1 characters; with maxSize 10, a 12-character
      // text keeps its first 9.
      String initialText = this.original.length() > maxSize ? this.original.substring(0, maxSize - 1) : this.original;
      // Titles over 15 characters with no space (char 32) are cut to 15; a title containing a
      // space is kept whole.
      this.textBox = new TextBox(title.length() > 15 && title.indexOf(32) == -1 ? title.substring(0, 15) : title, initialText, maxSize, constraints);
      this.textBox.addCommand(this.okCommand);
      this.textBox.addCommand(this.backCommand);
      this.textBox.setCommandListener(this);
   }

   public final void commandAction(Command c, Displayable s) {
      if(c == this.okCommand)
      {
         if(this.source != null)
         {
            this.source.setText(this.textBox.getString());
            // changed is only ever set to true, so once an edit is reported it stays true for
            // later Ok presses on this screen.
            if(this.original == null || !this.original.equals(this.textBox.getString()))
            {
               changed = true;
            }

            if(this.listener != null)
            {
               this.listener.onResult(this.source, this.changed);
            }
         }
         else
         {
            this.sourceHelper.clearItems();
            this.sourceHelper.addItem(this.textBox.getString());
         }
      }

      // Both Ok and Back return to the previous screen, with or without a listener.
      ItMobile.getInstance().setScreen(this.returnDisplay);
      if(this.listener != null)
      {
         this.listener.refreshView();
      }
   }

   public final Displayable getTextBox() {
      return this.textBox;
   }
}
