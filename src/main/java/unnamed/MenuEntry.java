/*
 * Plain data holder for one menu entry's label, flags and nesting level.
 */
package unnamed;

class MenuEntry {
	public boolean selected = false;
	public String label;
	public boolean enabled = false;
	public boolean visible = false;
	public int level = 0;
}
