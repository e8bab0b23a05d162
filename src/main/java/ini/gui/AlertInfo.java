/*
 * Holds the settings of one alert exactly as given to the constructor: title, text, type, three
 * button labels, a flags byte, attached data and a listener. Only the listener and a separate
 * state byte can change after construction. The three labels have no instance getters and are read
 * through the static accessors at the bottom.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;

final class AlertInfo {

	private String title;
	private String text;
	private AlertType type;
	private String okLabel;
	private String cancelLabel;
	private String helpLabel;
	/**
	 * Kept as a raw byte with no bits interpreted here; getFlags returns it unchanged.
	 */
	private byte flags;
	private Object data;
	private AlertListener listener;
	
	/**
	 * Not set by the constructor, so it stays 0 until setState is called.
	 */
	private byte state;
	
	/** Constructor */
	public AlertInfo( AlertManager manager,
							String title,
							String text,
							AlertType type,
							String okLabel,
							String cancelLabel,
							String helpLabel,
							byte flags,
							Object data,
							AlertListener listener ) {
		this.title = title;
		this.text = text;
		this.type = type;
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
		this.helpLabel = helpLabel;
		this.flags = flags;
		this.data = data;
		this.listener = listener;
	}

    /** Returns the title */
	public String getTitle() {
		return title;
	}

    /** Returns the text within alert */
	public String getText() {
		return text;
	}

    /** Returns the alert type */
	public AlertType getType() {
		return type;
	}

    /** Returns the flags bin-field */
	public byte getFlags() {
		return flags;
	}

    /** Return the attached data */
	public Object getData() {
		return data;
	}

    /** Returns the listener */
	public AlertListener getListener() {
		return listener;
	}
	
	/** Re-sets the listener */
	public void setListener(AlertListener l){
		// Replaces the listener passed to the constructor, so getListener returns this one
		// afterwards.
		listener = l;
	}

    /** Sets the state */
	public void setState( byte state ) {
		this.state = state;
	}

    /** Returns the state */
	public byte getState() {
		return state;
	}
	
	
	/**
	 * This and the next three static helpers read the fields of the given alert directly. They are
	 * the only way to reach the three labels.
	 */
	static String okLabelOf(AlertInfo alert){
		return alert.okLabel;
	}
	
	static String cancelLabelOf(AlertInfo alert){
		return alert.cancelLabel;
	}

	static String helpLabelOf(AlertInfo alert){
		return alert.helpLabel;
	}
	
	static Object dataOf(AlertInfo alert){
		return alert.data;
	}
}
