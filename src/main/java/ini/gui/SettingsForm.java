/*
 * Builds and runs a three-tab settings screen: a General tab that picks the start-up service, and
 * Messenger and Hotmail tabs of check items for sound, vibrate and notification options. The
 * constructor builds every page, loads each check state and the saved service from RecordStorage,
 * and opens the requested tab; display() then puts the form and its soft-key menu on the canvas.
 * Command 0 in onMessage toggles the selected item through onAdded, using currentTab (kept by
 * onTabSelected) to choose the page. Command 1 writes all states to storage, the sound player, the
 * notification queue, the server connection and the mail screen, then returns to the parent
 * listener; command 2 returns without saving.
 */
package ini.gui;

import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.ImageCache;
import unnamed.ItemHandler;
import unnamed.IconButton;
import unnamed.HorizontalMenu;
import unnamed.TabListener;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.MessageListener;
import unnamed.Messages;
import unnamed.NotificationQueue;
import unnamed.OptionList;
import unnamed.PlatformInfo;
import unnamed.RecordStorage;
import unnamed.ScrollList;
import unnamed.SelectableItem;
import unnamed.SelectionListener;
import unnamed.SeparatorItem;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.TagItem;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.UiComponent;

/**
 * Serves as listener for its own soft-key menu, check items, service list and tab form; each role
 * is wired up in the constructor through setListener, addListener or the ListMenu argument.
 */
public final class SettingsForm implements MessageListener, ItemHandler, SelectionListener, TabListener, AlertListener {
    private ScrollList messengerPage;
    private ScrollList generalPage;
    private ScrollList hotmailPage;
    private TagItem enableVibrateItem;
    private TagItem enableSoundItem;
    private TagItem notifyOnlineItem;
    private TagItem notifyImSmsItem;
    private TagItem saveSentMessagesItem;
    private TagItem hotmailVibrateItem;
    private TagItem hotmailSoundItem;
    private TagItem notifyEmailSmsItem;
    private TagItem turnOnNotificationsItem;
    /**
     * Receives display() after either save or back, which hands control to the screen that opened
     * this form.
     */
    private AlertListener parentListener;
    /**
     * Canvas the form is added to; assigned only in display().
     */
    private AppState mainDisplay;
    private ListMenu menu;
    private AppState display;
    private SeparatorItem separator;
    private ListItem saveCommand;
    private ListItem backCommand;
    private HorizontalMenu form;
    private OptionList serviceChoice;
    /**
     * Index of the tab in view (0 General, 1 Messenger, 2 Hotmail); onMessage and onRemoved read
     * the selection only from the page of this tab.
     */
    private int currentTab = 0;
    /**
     * Stored values captured in the constructor; the save branch of onMessage compares against
     * them so that a server call goes out only for a flag whose state differs.
     */
    private boolean initialNotifyImSms;
    private boolean initialTurnOnNotifications;
    private boolean initialNotifyEmailSms;
    private int initialTab;
    /**
     * Set once the matching page has all its items added; onRemoved reads the page selection
     * only after this is true.
     */
    private boolean messengerBuilt = false;
    /**
     * Same rule as messengerBuilt, applied to the Hotmail page.
     */
    private boolean hotmailBuilt = false;

    public SettingsForm(AlertListener parentListener, int initialTab) {
        this.parentListener = parentListener;
        // The three pages are built with identical arguments, filled below, and attached to the
        // form as tabs near the end of the constructor.
        this.messengerPage = new ScrollList(null, false, true, (byte)1, true, false);
        this.generalPage = new ScrollList(null, false, true, (byte)1, true, false);
        this.hotmailPage = new ScrollList(null, false, true, (byte)1, true, false);
        this.initialTab = initialTab;
        // The form opens on the tab passed in; currentTab then follows the tab shown
        // (onTabSelected).
        this.currentTab = this.initialTab;
        this.display = ItMobile.getCanvas();
        // Integer arithmetic, truncating: a 240-pixel canvas gives 240*3/4 = 180, and a 175-pixel
        // one gives 525/4 = 131.
        int itemWidth = this.display.getWidth() * 3 / 4;
        // All form building sits between this beginUpdate and the endUpdate that ends the
        // constructor, so new construction steps belong inside that pair.
        this.display.beginUpdate();
        this.form = new HorizontalMenu();
        this.form.itemIcon = ImageCache.loadImage("/setupScreenHeader.png");
        String title = Messages.getMessageText("Configuration");
        this.form.setPrimaryText(title);
        this.form.addListener(this);
        ItMobile.applyTabTheme(this.form);
        // The m7600 model gets the "Full3" header images; every other device gets the "Full2" set.
        if (PlatformInfo.getInstance().isModel("m7600")) {
            this.form.setTopImage(ImageCache.loadImage("/topFull3.png"));
            this.form.topLeftImage = ImageCache.loadImage("/topLeftFull3.png");
        } else {
            this.form.setTopImage(ImageCache.loadImage("/topFull2.png"));
            this.form.topLeftImage = ImageCache.loadImage("/topLeftFull2.png");
        }

        this.form.arrowImage = ImageCache.loadImage("/arrow_tab.png");
        this.form.arrowBlinkImage = ImageCache.loadImage("/arrow_tab.png");
        this.form.badgeImage = null;
        // The menu is given this form, and onMessage takes a ListMenu as its source, so the menu's
        // commands are handled there.
        this.menu = new ListMenu(this);
        // The trailing byte 1 here and 2 on the back item equal the command values that onMessage
        // treats as save and back.
        this.saveCommand = new ListItem(null, Messages.getMessageText("SaveSettings"), new Slot(ImageCache.commonIconPalette, 12), null, (byte)-1, (byte)1);
        this.backCommand = new ListItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), null, (byte)-1, (byte)2);
        this.menu.leftItem = this.saveCommand;
        this.menu.rightItem = this.backCommand;
        // These are class-wide images set through the class name, so they apply to every
        // SelectableItem, not just this form's items.
        SelectableItem.checkedImage = ImageCache.loadImage("/selected.png");
        SelectableItem.uncheckedImage = ImageCache.loadImage("/notSelected.png");
        Image generalImage = ImageCache.loadImage("/wlBig.png");
        Integer font = TextRenderer.FONT_SMALL;
        // Each entry pairs a translated label with a fixed key; onMessage maps the selected key
        // back to a stored service byte, so labels can change but keys must not.
        this.serviceChoice = new OptionList(0, itemWidth, false, font);
        this.serviceChoice.setListener(this);
        this.serviceChoice.addItem(Messages.getMessageText("Messenger"), "Messenger");
        this.serviceChoice.addItem(Messages.getMessageText("Hotmail"), "Hotmail");
        this.serviceChoice.addItem(Messages.getMessageText("Spaces"), "Spaces");
        this.serviceChoice.addItem(Messages.getMessageText("SelectService"), "Service");
        byte savedService;
        // Stored byte to list index: 1→0 (Messenger), 2→1 (Hotmail), 3→2 (Spaces), anything else→3
        // ("Service"). For example, a stored 0 shows the SelectService entry and is saved back as
        // 0.
        if ((savedService = RecordStorage.getService()) == 1) {
            this.serviceChoice.setSelected(0);
        } else if (savedService == 2) {
            this.serviceChoice.setSelected(1);
        } else if (savedService == 3) {
            this.serviceChoice.setSelected(2);
        } else {
            this.serviceChoice.setSelected(3);
        }

        // General page: spacer, large icon, two spacers, the "IniciarEn" label, then the service
        // list as the only selectable item.
        this.generalPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.generalPage.addItem(new IconButton(null, generalImage, 0, false, false), true, false, 0, 0);
        this.generalPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.generalPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.generalPage.addItem(new TextItem(Messages.getMessageText("IniciarEn"), 0, -1, font, false), true, false, 0, 0, 1);
        this.generalPage.addItem(this.serviceChoice, true, true, 0, 0);
        // Each page calls normalizeSelection once, after its last item is added.
        this.generalPage.normalizeSelection();
        Image messengerImage = ImageCache.loadImage("/wlmBig.png");
        this.messengerPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.messengerPage.addItem(new IconButton(null, messengerImage, 0, false, false), true, false, 0, 0);
        this.messengerPage.addItem(new SpacerItem(), true, false, 0, 0);
        // All four Messenger items share the same style and width and report to this form.
        this.enableSoundItem = new TagItem(Messages.getMessageText("EnableSound"), 1, itemWidth, font);
        this.enableVibrateItem = new TagItem(Messages.getMessageText("EnableVibrate"), 1, itemWidth, font);
        this.notifyOnlineItem = new TagItem(Messages.getMessageText("NotifyOnline"), 1, itemWidth, font);
        this.notifyImSmsItem = new TagItem(Messages.getMessageText("NotifyImSMS"), 1, itemWidth, font);
        this.enableSoundItem.highlightColor = 16777215;
        this.enableVibrateItem.highlightColor = 16777215;
        this.notifyOnlineItem.highlightColor = 16777215;
        this.notifyImSmsItem.highlightColor = 16777215;
        this.enableSoundItem.setListener(this);
        this.enableVibrateItem.setListener(this);
        this.notifyOnlineItem.setListener(this);
        this.notifyImSmsItem.setListener(this);
        // Heading and spacer come first; only the four check items after them are added as
        // selectable.
        this.messengerPage.addItem(new TextItem(Messages.getMessageText("Notifications"), 1, -1, font, false), true, false, 0, 26);
        this.messengerPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.messengerPage.addItem(this.enableSoundItem, true, true, 0, 8);
        this.messengerPage.addItem(this.enableVibrateItem, true, true, 0, 8);
        this.messengerPage.addItem(this.notifyOnlineItem, true, true, 0, 8);
        this.messengerPage.addItem(this.notifyImSmsItem, true, true, 0, 8);
        // Set after the last Messenger item is added and before any selection is normalized.
        this.messengerBuilt = true;
        this.messengerPage.normalizeSelection();
        StringBuffer soundFlag = new StringBuffer();
        StringBuffer vibrateFlag = new StringBuffer();
        StringBuffer imSmsFlag = new StringBuffer();
        StringBuffer onlineFlag = new StringBuffer();
        // Fills four buffers as output parameters in the order sound, vibrate, IM SMS, online;
        // saveMessengerSetup in onMessage takes its flags in the same order.
        RecordStorage.loadMessengerSetup(soundFlag, vibrateFlag, imSmsFlag, onlineFlag);
        this.enableVibrateItem.setChecked(RecordStorage.parseFlag(vibrateFlag.toString()));
        this.enableSoundItem.setChecked(RecordStorage.parseFlag(soundFlag.toString()));
        this.notifyImSmsItem.setChecked(RecordStorage.parseFlag(imSmsFlag.toString()));
        this.notifyOnlineItem.setChecked(RecordStorage.parseFlag(onlineFlag.toString()));
        // Snapshot used by the save branch to decide whether the IM SMS server flag must be sent.
        this.initialNotifyImSms = RecordStorage.parseFlag(imSmsFlag.toString());
        Image hotmailImage = ImageCache.loadImage("/wlhBig.png");
        this.hotmailPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.hotmailPage.addItem(new IconButton(null, hotmailImage, 0, false, false), true, false, 0, 0);
        this.hotmailPage.addItem(new SpacerItem(), true, false, 0, 0);
        // Hotmail items use the longer TagItem constructor, with two null arguments, unlike the
        // Messenger items.
        this.saveSentMessagesItem = new TagItem(Messages.getMessageText("SaveSentMessages"), 1, itemWidth, null, null, font);
        this.hotmailSoundItem = new TagItem(Messages.getMessageText("EnableSound"), 1, itemWidth, null, null, font);
        this.hotmailVibrateItem = new TagItem(Messages.getMessageText("EnableVibrate"), 1, itemWidth, null, null, font);
        this.notifyEmailSmsItem = new TagItem(Messages.getMessageText("NotifyEmailSMS"), 1, itemWidth, null, null, font);
        this.turnOnNotificationsItem = new TagItem(Messages.getMessageText("TurnOnNotifications"), 1, itemWidth, null, null, font);
        this.saveSentMessagesItem.highlightColor = 16777215;
        this.hotmailSoundItem.highlightColor = 16777215;
        this.hotmailVibrateItem.highlightColor = 16777215;
        this.notifyEmailSmsItem.highlightColor = 16777215;
        this.turnOnNotificationsItem.highlightColor = 16777215;
        this.saveSentMessagesItem.setListener(this);
        this.hotmailSoundItem.setListener(this);
        this.hotmailVibrateItem.setListener(this);
        this.notifyEmailSmsItem.setListener(this);
        this.turnOnNotificationsItem.setListener(this);
        this.separator = new SeparatorItem();
        // Hotmail layout: save-sent item, separator block, Notifications heading, then the master
        // notifications item placed ahead of the three items it controls in onAdded.
        this.hotmailPage.addItem(this.saveSentMessagesItem, true, true, 0, 8);
        this.hotmailPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.hotmailPage.addItem(this.separator, true, false, 0, 0);
        this.hotmailPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.hotmailPage.addItem(new TextItem(Messages.getMessageText("Notifications"), 1, -1, font, false), true, false, 0, 26);
        this.hotmailPage.addItem(new SpacerItem(), true, false, 0, 0);
        this.hotmailPage.addItem(this.turnOnNotificationsItem, true, true, 0, 8);
        this.hotmailPage.addItem(this.hotmailSoundItem, true, true, 0, 8);
        this.hotmailPage.addItem(this.hotmailVibrateItem, true, true, 0, 8);
        this.hotmailPage.addItem(this.notifyEmailSmsItem, true, true, 0, 8);
        this.hotmailBuilt = true;
        this.hotmailPage.normalizeSelection();
        StringBuffer mailSoundFlag = new StringBuffer();
        StringBuffer mailVibrateFlag = new StringBuffer();
        StringBuffer saveSentFlag = new StringBuffer();
        StringBuffer emailSmsFlag = new StringBuffer();
        StringBuffer notificationsFlag = new StringBuffer();
        // Buffer order here (sound, vibrate, save-sent, email SMS, notifications) matches the
        // argument order of saveHotmailSetup in onMessage.
        RecordStorage.loadHotmailSetup(mailSoundFlag, mailVibrateFlag, saveSentFlag, emailSmsFlag, notificationsFlag);
        this.saveSentMessagesItem.setChecked(RecordStorage.parseFlag(saveSentFlag.toString()));
        this.hotmailSoundItem.setChecked(RecordStorage.parseFlag(mailSoundFlag.toString()));
        this.hotmailVibrateItem.setChecked(RecordStorage.parseFlag(mailVibrateFlag.toString()));
        this.notifyEmailSmsItem.setChecked(RecordStorage.parseFlag(emailSmsFlag.toString()));
        this.turnOnNotificationsItem.setChecked(RecordStorage.parseFlag(notificationsFlag.toString()));
        // Snapshots for the two Hotmail server flags compared in the save branch.
        this.initialTurnOnNotifications = RecordStorage.parseFlag(notificationsFlag.toString());
        this.initialNotifyEmailSms = RecordStorage.parseFlag(emailSmsFlag.toString());
        // Tab positions 0, 1 and 2 must match the currentTab checks in onMessage and
        // onRemoved.
        this.form.insertItemWithFlag(0, Messages.getMessageText("General"), ImageCache.loadImage("/configurationIcon.png"), this.generalPage, false);
        this.form.insertItemWithFlag(1, Messages.getMessageText("Messenger"), ImageCache.loadImage("/msnlive.png"), this.messengerPage, false);
        this.form.insertItemWithFlag(2, Messages.getMessageText("Hotmail"), ImageCache.loadImage("/iconoMail.png"), this.hotmailPage, false);
        // Opens on the tab given to the constructor; an index outside 0 to 2 is passed through to
        // the form unchecked.
        this.form.select(this.currentTab);
        this.display.endUpdate();
    }

    /**
     * Shows the form and installs its menu on the canvas; the constructor must have run, since it
     * builds both.
     */
    public final void display() {
        this.mainDisplay = ItMobile.getCanvas();
        this.mainDisplay.addChild(this.form);
        this.mainDisplay.menu = this.menu;
    }

    /**
     * Inverts the check of the given item in memory only; nothing is stored until the save command
     * in onMessage.
     */
    public final void onAdded(SelectableItem item) {
        if (item == this.enableVibrateItem) {
            this.enableVibrateItem.setChecked(!this.enableVibrateItem.isChecked());
        } else if (item == this.enableSoundItem) {
            this.enableSoundItem.setChecked(!this.enableSoundItem.isChecked());
        } else if (item == this.notifyOnlineItem) {
            this.notifyOnlineItem.setChecked(!this.notifyOnlineItem.isChecked());
        } else if (item == this.notifyImSmsItem) {
            this.notifyImSmsItem.setChecked(!this.notifyImSmsItem.isChecked());
        } else if (item == this.saveSentMessagesItem) {
            this.saveSentMessagesItem.setChecked(!this.saveSentMessagesItem.isChecked());
        } else if (item == this.turnOnNotificationsItem) {
            this.turnOnNotificationsItem.setChecked(!this.turnOnNotificationsItem.isChecked());
            // Switching the master item off also clears the three dependent Hotmail items;
            // switching it on again leaves them off.
            if (!this.turnOnNotificationsItem.isChecked()) {
                this.hotmailSoundItem.setChecked(false);
                this.hotmailVibrateItem.setChecked(false);
                this.notifyEmailSmsItem.setChecked(false);
            }
        } else if (item == this.hotmailSoundItem) {
            // Each dependent Hotmail item can change only while the master notifications item is
            // checked; otherwise the press is ignored but the screen is still repainted.
            if (this.turnOnNotificationsItem.isChecked()) {
                this.hotmailSoundItem.setChecked(!this.hotmailSoundItem.isChecked());
            }
        } else if (item == this.hotmailVibrateItem) {
            if (this.turnOnNotificationsItem.isChecked()) {
                this.hotmailVibrateItem.setChecked(!this.hotmailVibrateItem.isChecked());
            }
        } else if (item == this.notifyEmailSmsItem) {
            if (this.turnOnNotificationsItem.isChecked()) {
                this.notifyEmailSmsItem.setChecked(!this.notifyEmailSmsItem.isChecked());
            }
        } else if (item == (SelectableItem)null) {
            ((SelectableItem)null).setChecked(!((SelectableItem)null).isChecked());
        }

        // Repaints after every call, whether or not an item changed.
        this.display.repaint();
    }

    /**
     * Commands: 0 toggles the selected item, 1 saves and leaves, 2 leaves without saving; any
     * other value does nothing.
     */
    public final void onMessage(ListMenu source, byte command) {
        if (command == 0) {
            UiComponent selected = null;
            // On tab 0, selected stays null, so command 0 does nothing there.
            if (this.currentTab == 1) {
                selected = this.messengerPage.getItem(this.messengerPage.getSelectedIndex());
            } else if (this.currentTab == 2) {
                selected = this.hotmailPage.getItem(this.hotmailPage.getSelectedIndex());
            }

            // Spacers, labels, icons and the separator are not SelectableItem and are ignored.
            if (selected instanceof SelectableItem) {
                this.onAdded((SelectableItem)selected);
                return;
            }
        } else {
            if (command == 1) {
                // Storage is written first; the sound, notification, server and mail-screen
                // settings below are applied from the same item states.
                RecordStorage.saveMessengerSetup(this.enableSoundItem.isChecked(), this.enableVibrateItem.isChecked(), this.notifyImSmsItem.isChecked(), this.notifyOnlineItem.isChecked());
                RecordStorage.saveHotmailSetup(this.hotmailSoundItem.isChecked(), this.hotmailVibrateItem.isChecked(), this.saveSentMessagesItem.isChecked(), this.notifyEmailSmsItem.isChecked(), this.turnOnNotificationsItem.isChecked());
                // Alert mode bits: 2 = sound, 1 = vibrate
                int idleMode = 0;
                if (this.enableSoundItem.isChecked()) {
                    idleMode = 2;
                }

                if (this.enableVibrateItem.isChecked()) {
                    idleMode |= 1;
                }

                // Sound and vibrate both checked give 2|1 = 3; vibrate alone gives 1; neither
                // gives 0.
                SoundPlayer.instance.setIdleVolume(idleMode);
                int activeMode = 0;
                // The Hotmail mode stays 0 while the master item is off, whatever the sound and
                // vibrate items show.
                if (this.turnOnNotificationsItem.isChecked()) {
                    if (this.hotmailSoundItem.isChecked()) {
                        activeMode = 2;
                    }

                    if (this.hotmailVibrateItem.isChecked()) {
                        activeMode |= 1;
                    }
                }

                SoundPlayer.instance.setActiveVolume(activeMode);
                // Follows the Messenger "NotifyOnline" item.
                NotificationQueue.instance.notifyEnabled = this.notifyOnlineItem.isChecked();
                // Server flags are only sent for flags whose state differs from the value loaded at
                // construction.
                if (this.initialTurnOnNotifications != this.turnOnNotificationsItem.isChecked()) {
                    ServerConfig.getInstance().getConnection().setMailNotifications(this.turnOnNotificationsItem.isChecked());
                }

                if (this.initialNotifyEmailSms != this.notifyEmailSmsItem.isChecked()) {
                    ServerConfig.getInstance().getConnection().setSmsNotifications("mail", this.notifyEmailSmsItem.isChecked());
                }

                if (this.initialNotifyImSms != this.notifyImSmsItem.isChecked()) {
                    ServerConfig.getInstance().getConnection().setSmsNotifications("im", this.notifyImSmsItem.isChecked());
                }

                // Pushes the save-sent choice straight to the mail screen in addition to storage.
                ItMobile.getInstance().mailScreen.setSaveSentCopy(this.saveSentMessagesItem.isChecked());
                // Selected key to stored byte: "Messenger"→1, "Hotmail"→2, "Spaces"→3, and
                // "Service" or any other key→0, the inverse of the constructor's mapping.
                String service = (String)this.serviceChoice.getSelectedValue();
                if (service.equals("Messenger")) {
                    RecordStorage.saveService((byte)1);
                } else if (service.equals("Hotmail")) {
                    RecordStorage.saveService((byte)2);
                } else if (service.equals("Spaces")) {
                    RecordStorage.saveService((byte)3);
                } else {
                    RecordStorage.saveService((byte)0);
                }

                this.parentListener.display();
                return;
            }

            // Back leaves without writing; toggles made on this form reach neither storage nor the
            // other settings.
            if (command == 2) {
                this.parentListener.display();
            }
        }

    }

    public final void handleCommand(byte command) {
    }

    /**
     * Repaints only when tab 1 or 2 is in view and that page is fully built; on tab 0 nothing
     * happens.
     */
    public final void onRemoved(SelectableItem item) {
        if (this.currentTab != 0) {
            if (this.currentTab == 1 && this.messengerBuilt) {
                this.messengerPage.getItem(this.messengerPage.getSelectedIndex());
            } else if (this.currentTab == 2 && this.hotmailBuilt) {
                this.hotmailPage.getItem(this.hotmailPage.getSelectedIndex());
            }

            this.display.repaint();
        }

    }

    public final void handleItem(UiComponent component) {
    }

    /**
     * Keeps currentTab in step with the tab shown so that commands act on the visible page.
     */
    public final void onTabSelected(int index) {
        this.currentTab = index;
    }

    public final void onTabShown(int index) {
    }
}
