/*
 * Shows an ItemGrid of symbols or emoticons in a scrolling panel inside a titled frame on the
 * shared AppState canvas, with Insert on the left soft key and Cancel on the right. The
 * constructor builds and shows the frame at once; show() puts the same frame and menu back later.
 * onMessage receives the menu codes: 1 hides the grid, 2 restores the previous widget and
 * messenger menu and returns to the TextBox, and 100 or 101 resize the canvas.
 */
package ini.gui;

import javax.microedition.lcdui.TextBox;

import unnamed.AppState;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.ItemGrid;
import unnamed.MessageFrame;
import unnamed.MessageListener;
import unnamed.Messages;
import unnamed.ScrollList;
import unnamed.SpacerItem;
import unnamed.StateHolder;
import unnamed.Widget;

public final class SymbolPicker implements MessageListener
{
   private AppState display;
   private Widget previousDisplay;
   private TextBox textBox;
   private MessageFrame symbolPanel;
   private ItemGrid grid;
   private ScrollList panel;
   private ListMenu menu;
   private ListItem insertCommand;
   private ListItem cancelCommand;

   public SymbolPicker(ItemGrid grid, TextBox textBox, Widget previousDisplay)
   {
      this.previousDisplay = previousDisplay;
      this.grid = grid;
      this.textBox = textBox;
      this.display = ItMobile.getCanvas();
      this.panel = new ScrollList(null, false, true, (byte)1, false, false);
      this.panel.addItem(new SpacerItem(2), true, false, 0, 0);
      // Detaches the grid from its old container before it is added to this panel.
      grid.onDetach();
      this.panel.addItem(grid, true, true, 0, 0);
      this.panel.normalizeSelection();
      // Mode 2 selects the emoticon title and icon; any other mode shows symbols.
      if(grid.getMode() == 2)
      {
         this.symbolPanel = new MessageFrame(Messages.getMessageText("Emoticons"), null, this.panel);
      }
      else
      {
         this.symbolPanel = new MessageFrame(Messages.getMessageText("Symbols"), null, this.panel);
      }

      if(grid.getMode() == 2)
      {
         this.symbolPanel.rightIcon = ImageCache.loadImage("/emoticons.png");
      }
      else
      {
         this.symbolPanel.rightIcon = ImageCache.loadImage("/symbols.png");
      }

      this.display.addChild(this.symbolPanel);
      this.menu = new ListMenu(this);
      this.insertCommand = new ListItem(null, Messages.getMessageText("InsertEmoticon1"), null, null, (byte)-1, (byte)1);
      this.cancelCommand = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte)-1, (byte)2);
      this.menu.leftItem = this.insertCommand;
      this.menu.rightItem = this.cancelCommand;
      this.display.menu = this.menu;
      this.display.refresh();
   }

   public final void show()
   {
      // The frame and menu are set again because Cancel puts the previous widget and the messenger
      // menu on the same canvas.
      this.display.addChild(this.symbolPanel);
      ItMobile.getInstance().setScreen(this.display);
      this.menu.leftItem = this.insertCommand;
      this.menu.rightItem = this.cancelCommand;
      this.display.menu = this.menu;
   }

   public final void onMessage(ListMenu source, byte code)
   {
      if(code == 1)
      {
         // For code 1 the grid is only hidden; no screen change or menu restore happens here.
         this.grid.onHide();
      }
      else if(code == 2)
      {
         // Cancel puts back the widget and menu that were on the canvas before, then shows the
         // native TextBox again.
         this.display.addChild(this.previousDisplay);
         this.display.menu = ItMobile.getInstance().messengerScreen.menu;
         StateHolder.getInstance().current = 4;
         ItMobile.getInstance().setScreen(this.textBox);
      }
      else
      {
         if(code == 100)
         {
            // Codes 100 and 101 force the fixed sizes 176x220 and the swapped 220x176, and stop
            // there.
            ItMobile.getCanvas().sizeChanged(176, 220);
            return;
         }

         if(code == 101)
         {
            ItMobile.getCanvas().sizeChanged(220, 176);
            return;
         }
      }

   }
}
