/*
 * Callbacks fired for changes to a ChatRoom view, its Buddy elements and its FileTransfer options.
 * They cover visibility, selection, focus, renaming, adding and removing, value, index and level
 * changes, opening, closing and configuring a page, and a general update with no arguments.
 */
package unnamed;

public interface Listener {

    public void onVisibilityChanged(ChatRoom ent_impl, boolean visible);

    public void onElementChanged(ChatRoom view, Buddy con, boolean isInUI);

    public void onElementSelected(ChatRoom view, Buddy ent);

    public void onElementRenamed(ChatRoom ent_impl, Buddy con, String oldValue);

    public void onOptionSelected(ChatRoom view, FileTransfer opt_impl);

    public void onOptionDeselected(ChatRoom view, FileTransfer opt_impl);

    public void onPageClosed(ChatRoom view);

    public void onOptionFocused(ChatRoom view, FileTransfer opt);

    public void onOptionRemoved(ChatRoom view, FileTransfer opt1);

    public void onOptionAdded(ChatRoom view, FileTransfer opt);

    public void onOptionRenamed(ChatRoom view, FileTransfer opt, String value);

    public void onOptionValueChanged(ChatRoom view, FileTransfer opt, String value);

    /**
     * These three option callbacks receive the FileTransfer without the view it belongs to.
     */
    public void onOptionActivated(FileTransfer ref);

    public void onOptionIndexChanged(FileTransfer ref, int index);

    public void onOptionLevelChanged(FileTransfer ref, int level);

    public void onPageConfigured(ChatRoom ref, String value, boolean ascending, boolean editable, boolean reverse,
                                 boolean sortable);

    public void onUpdate();

    public void onPageOpened(ChatRoom view);
}
