/*
 * Holds notice text at priority 3; the constructor that takes an extra flag always marks the
 * notice urgent.
 */
package unnamed;

final class Notice {

	public String text;
	public int priority;

	public boolean urgent = false;

	public Notice(SoundPlayer window, int style, String text) {
		priority = 3;
		this.text = text;
	}

	public Notice(SoundPlayer window, int style, String text, boolean immediate) {
		priority = 3;
		this.text = text;
		urgent = true;
	}
}
