/*
 * Builds an LCDUI Form that edits the account of each of four protocol indices, 0 to 3: an Enable
 * check box, a username field and a password field. Each index is prefilled from the arrays passed
 * to the constructor. Only indices that pass Validators.isAlwaysValid are shown. If none pass, the
 * form holds just a message and a Back command. OK pushes each changed account to the ServerConfig
 * connection and then shows the listener's screen. Back shows the listener's screen without
 * saving.
 */
package ini.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ServerConfig;
import unnamed.ImageCache;
import unnamed.Validators;
import unnamed.Messages;

/** Represents the net contacts form */
public final class NetSetupForm implements AlertListener, CommandListener {

	private Command okCommand;
	private Command backCommand;
    private Form form;
    /**
     * These arrays and the constructor arrays are indexed by protocol 0 to 3. The constructor
     * arrays therefore need at least four entries.
     */
    private TextField[] userFields;
    private TextField[] passFields;
    private ChoiceGroup[] enableGroups;
	private AlertListener listener;
	private String[] userNames;
	private String[] passwords;
	private boolean[] enabled;
	/**
	 * Decides whether the field arrays exist at all. When it is false, userFields and passFields
	 * stay null.
	 */
	private boolean anyEnabled;
	
	/**
	 * Maps a protocol index to the id passed to setNetworkAccount. As filled here, each id equals
	 * its index.
	 */
	private byte [] optionIds = { 0, 1, 2, 3 };

	/** Constructor */
    public NetSetupForm( AlertListener listener,
    					 String [] userNames,
    				     String [] passwords,
    				     boolean [] enabled) {
		this.userNames = userNames;
		this.passwords = passwords;
		this.listener  = listener;
		this.enabled = enabled;
		buildForm();
		// This must follow buildForm, which sets anyEnabled and creates the fields that fillForm
		// writes into.
		fillForm();
	}


    private void buildForm() {
        okCommand   = new Command(Messages.getMessageText("Ok"), Command.OK, 0);
        backCommand = new Command(Messages.getMessageText("Back"), Command.BACK, 0);
        enableGroups = new ChoiceGroup[4];

		enableGroups[0] = new ChoiceGroup(Messages.getMessageText("MSN"), ChoiceGroup.MULTIPLE);
		enableGroups[0].append(Messages.getMessageText("Enable"), ImageCache.protocolIcon((byte) 0));

		enableGroups[1] = new ChoiceGroup(Messages.getMessageText("YAHOO"), ChoiceGroup.MULTIPLE);
		enableGroups[1].append(Messages.getMessageText("Enable"), ImageCache.protocolIcon((byte) 1));

		enableGroups[2] = new ChoiceGroup(Messages.getMessageText("AOL"), ChoiceGroup.MULTIPLE);
		enableGroups[2].append(Messages.getMessageText("Enable"), ImageCache.protocolIcon((byte) 2));

		enableGroups[3] = new ChoiceGroup(Messages.getMessageText("GTALK"), ChoiceGroup.MULTIPLE);
		enableGroups[3].append(Messages.getMessageText("Enable"), ImageCache.protocolIcon((byte) 3));

		// create the form itself
		form = new Form(Messages.getMessageText("NetowkrSetup"));
		
		anyEnabled = false;
		for(int i=0;i<4;i++){
			// With ||, isAlwaysValid is not called again for the remaining indices once one index
			// has passed.
			anyEnabled = anyEnabled || Validators.isAlwaysValid((byte) i) ;
		}
		
		// no protocols enabled
		if (!anyEnabled){
			StringItem text = new StringItem("", Messages.getMessageText("CantChange"));
			text.setLayout( Item.LAYOUT_CENTER |
							StringItem.PLAIN );
			form.append(text);
		} else {
			userFields = new TextField[4];
			passFields = new TextField[4];
			// All four field pairs are created, even for indices that are never appended. This
			// lets fillForm and commandAction loop over 0 to 3 without null checks. For example,
			// if only index 1 is valid, indices 0, 2 and 3 are still filled but are hidden and
			// cannot be edited, so they never count as changed.
			for (int i=0; i< 4;i++){
				userFields[i] = new TextField(Messages.getMessageText("Username"), "", 32, TextField.ANY );
				passFields[i] = new TextField(Messages.getMessageText("Password"), "", 32, TextField.PASSWORD );
				if (Validators.isAlwaysValid((byte) i)){
					form.append(enableGroups[i]);
					form.append(userFields[i]);
					form.append(passFields[i]);
				}
			}
	        // OK is added only when fields exist, so the OK branch of commandAction never meets
	        // null arrays.
	        form.addCommand(okCommand);
	        
		}
		
        form.addCommand(backCommand);

        form.setCommandListener(this);
    }

    /** To fill layout with contact */
    private void fillForm() {
		if (!anyEnabled) {
			// Without this return, the loop would dereference the null field arrays.
			return;
		}
		for (int i=0; i < 4; i++) {
			   userFields[i].setString(userNames[i]);
			   passFields[i].setString(passwords[i]);
			   // Each group has a single choice, at index 0, which mirrors the enabled flag.
			   enableGroups[i].setSelectedIndex(0, enabled[i]);
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == backCommand) {
			 listener.display();
		} else if (cmd == okCommand) {
			for (int i=0; i< 4;i++){
				// update the data if necessary
				boolean needUpdate = !userNames[i].equals(userFields[i].getString()) | 
								   !passwords[i].equals(passFields[i].getString()) |
								   enabled[i] != enableGroups[i].isSelected(0);
				if (needUpdate){
					ServerConfig cfg = ServerConfig.getInstance();
					// All three current values are sent, not just the one that changed. For
					// example, editing only the password still resends the unchanged username and
					// enabled flag.
					cfg.getConnection().setNetworkAccount(optionIds[i],
					userFields[i].getString(),
					passFields[i].getString(),
					enableGroups[i].isSelected(0));
				}
			}
			 listener.display();
		}
	}

    /** Shows this form to the user */
    public final void display() {
        // Hands the LCDUI form to the application as its current screen.
        ItMobile.getInstance().setScreen(form);
    }

	public final void handleCommand(byte eventID) {
		// no events for Net Contacts Form
	}
}
