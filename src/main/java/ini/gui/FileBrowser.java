package ini.gui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import unnamed.AppState;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.ListRow;
import unnamed.ListMenu;
import unnamed.MessageFrame;
import unnamed.MessageListener;
import unnamed.Messages;
import unnamed.PlatformInfo;
import unnamed.RecordStorage;
import unnamed.ResultListener;
import unnamed.ScrollList;
import unnamed.Slot;
import unnamed.StateHolder;
import unnamed.ListPanel;

// the filesystem browser
public final class FileBrowser implements MessageListener, ResultListener, AlertListener, Runnable {

    // the form that will host the list of files and folders
    private MessageFrame browser;

    // the UI state that displays the file browser screen
    private AppState display;

    // the file/folder list control
    private ListPanel fileList;

    // the paths illustrated by each item in the list
    private Hashtable itemPaths = new Hashtable();

    // the name of the clicked (or selected by hardware key) list item
    private String selectedName = null;

    // objects representing the ".." (parent directory) fileItem on the list
    private ListRow upItem = null;

    // 'frame' commands
    private ListMenu menu;

    // cleared when the browser stops
    private boolean running = true;

    // the profile listener that will receive callbacks from the file browser
    private ProfileListener callback;

    // an opaque object given to us by the ProfileListener that must be returned to it
    private Object callbackArg;

    // set to true when the user has confirmed the selection of a folder
    private boolean confirmed = false;

    // true while the browser thread waits for the next choice; a choice hands itself over only
    // then (and clears it), so none is lost or changes the path while the thread lists
    private boolean idle = false;

    // the listener handed to the alerts shown by the file browser
    private AlertListener exitListener;

    // the listener that is shown again when the file browser is left
    private AlertListener listener;

    /** Roots reported by FileSystemRegistry */
    private Vector roots = new Vector();

    /** The directories of the current path */
    private Vector pathSegments = new Vector();

    // 0: all files, 1: images only, 2: roots
    private int mode;

    private ScrollList screen;

    private boolean withChooseCommand;

    // free space on the listed volume
    private int availableSpace;
    
    private MailScreen mailScreen;


    /** Constructs a new FileBrowser
     * @param nextAction the action that the file browser will take once a file or a folder has been selected
     */
    public FileBrowser( AlertListener nextAction, boolean chooseFolder, int fileType, boolean withChooseCommand) {

        // In profile mode a Choose command (id 4) is added; it is hidden at the top level and
        // shown once inside a directory.
        this.withChooseCommand = withChooseCommand;

        // obtain a reference to the UI state API and suspend UI updates
        this.display = ItMobile.getCanvas();
        display.beginUpdate();

        // give parameters to class variables where useful
        this.mode = fileType;
        this.listener = nextAction;
        
        // make some controls
        fileList = new ListPanel(new Slot(ImageCache.fileBrowserPalette, 1), new Slot(ImageCache.fileBrowserPalette, 2), true, false);
        fileList.showDisabled = false;
        fileList.setListener(this);

        // put the controls together
        screen = new ScrollList(null, false, true, (byte) 1, false, false);
        screen.addItem(fileList, true, true, 0, 0);
        screen.normalizeSelection();
        // make the menu
        menu = new ListMenu(this);
        if (withChooseCommand) {
            menu.addItem(null, Messages.getMessageText("ChooseFolder"), new Slot(ImageCache.commonIconPalette, 12), (byte)4	 );
            menu.addItem(null, Messages.getMessageText("Cancel"), new Slot(ImageCache.commonIconPalette, 2), (byte)1 );
            menu.hideItem(0);
        } else {
        	ListItem cancel = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte)0, (byte)1);
	        menu.rightItem = cancel;
        }
        // give the menu to the UI state
        display.menu = menu;

        String browseLevel = RecordStorage.getPath();
        // A saved path below the top level starts the browser there, and Choose becomes available
        // at once.
        if (browseLevel != null && !browseLevel.equals("file:///")) {
        	browser = new MessageFrame(Messages.getMessageText("FileManager"), "file:///"+browseLevel, screen);
        	if (this.withChooseCommand) {
            	// This is the second level. Show the Choose command
        		this.menu.showItem(0);
	        }
        } else {
            // create a basic form
        	browser = new MessageFrame(Messages.getMessageText("FileManager"), "file:///", screen);
        }
        browser.rightIcon = ImageCache.loadImage("/fileSystem.png");
        browser.hintIcon = ImageCache.loadImage("/openfolder.png");

        // set the form as the current displayable
        display.addChild(browser);

        // create the parent directory item
        upItem = new ListRow(new Slot(ImageCache.fileBrowserPalette, 0), false, 2);

        // create thread that will update the form
        Thread t = new Thread(this);
        t.start();
        
        // and let the UI state resume it's activity
        display.endUpdate();

    }

    /** Loads and displays a list of roots.
     */
    private final void loadRoots() {
		// we start with filling the root list and item containers
		// this operation is executed only once
		if (roots.size() == 0) {
			// fill required list with roots
			if (mode == 2) {
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					roots.addElement(e.nextElement());
				}
			} else {
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					roots.addElement(e.nextElement());
				}
			}
		}

		// clear the list
		display.beginUpdate();
		fileList.clear();
        fileList.rangeEnd = new Slot(ImageCache.fileBrowserPalette, 2);
        fileList.rangeStart = new Slot(ImageCache.fileBrowserPalette, 1);
        fileList.addItem("root", "root", true);
		display.endUpdate();
		
		// add the roots
		for (int i=0;i<roots.size();i++)
			try {
			    // create the item
				ListRow item = new ListRow(fileList.rangeEnd, false, 2);

				item.items = new Vector();
				String rootPath = (String)roots.elementAt(i);
				item.items.addElement(rootPath);

				// add the item into the list
				display.beginUpdate();
				fileList.appendRow("root", item);
				display.endUpdate();

				// save the path
				itemPaths.put(item, rootPath);
			} catch (IndexOutOfBoundsException e){
				throw e;
			} 
	}

    /** This method lists the contents of the given directory.
     * If append is true, <c>dir</c> is added to the current path and moved into.
     * If append is false, <c>dir</c> is a full path of which only the last part is shown. */
    private final void listDirectory(String dir, boolean append)  {
        String root = currentPath();        

        // List on current root with new dir
		if (!root.endsWith("/") || root.equals("file://")) {
			root += '/';
		}
		if (append) {
			root += dir;
        }


        if (!append) {
            // find the last '/' char in the dir name
            int prev_slash = dir.length() - 2;
            while (prev_slash >=0 &&
                   dir.charAt(prev_slash) != '/') {
                prev_slash --;
            }

            // get the text after the '/'
            dir = dir.substring(prev_slash + 1, dir.length());
        }

        upItem.setFocused(false);
        display.beginUpdate();
		fileList.addItem(dir, dir, true);
        fileList.appendRow(dir, upItem);
        display.endUpdate();

        
        // List Root
        try {
        	// list content
            FileConnection root_conn = (FileConnection) Connector.open(root, Connector.READ);
            Enumeration files;
                       
            // These models get their listing from list("*", true), which also includes hidden
            // entries.
            if (PlatformInfo.getInstance().isModel("m7600") || PlatformInfo.getInstance().isModel("b3210")) {
                files = root_conn.list("*", true );
                
            } else {            
                files = root_conn.list();
            }          
            // On a read-only volume the Choose command stays hidden, so no folder there can be
            // confirmed.
            if (!root_conn.canWrite()) {
            	menu.hideItem(0);
            }
            // update available bytes count
            availableSpace = (int)root_conn.availableSize();
            root_conn.close();

            // fill item array
            String separator = "/";
            // On these models the listed directory already ends in a separator, so the entry name
            // is appended directly.
            if ( PlatformInfo.getInstance().isModel("510ubia9") || PlatformInfo.getInstance().isModel("m7600") || PlatformInfo.getInstance().isModel("b3210") ) {
                // these models need no separator between the directory and its entries
                separator = "";
            }
            while (files.hasMoreElements()) {
				String current = (String)files.nextElement();

				// Test for current file
				FileConnection current_conn;
				try {
					current_conn = (FileConnection)Connector.open(
						root + separator + current, Connector.READ);
				} catch (SecurityException e) {
					e.printStackTrace();
					continue;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					continue;
				}
                boolean isDir = current_conn.isDirectory() ||
                        current.endsWith("/") ;
                // Directories are always kept; files are kept only if they are non-empty and
                // readable.
                boolean listed = (isDir) ? true : current_conn.fileSize() > 0L && current_conn.canRead();
				current_conn.close();

				if (listed) {
					Slot iconSlot = null;

					if  (isDir) {
						iconSlot = new Slot(ImageCache.fileBrowserPalette, 2);
					} else if ( mode == 0 ) {
						iconSlot = new Slot(ImageCache.fileBrowserPalette, 3);
					} else if ( mode == 1 &&
                        	   (current.toLowerCase().endsWith(".png") ||
                           current.toLowerCase().endsWith(".jpg") ||
                           current.toLowerCase().endsWith(".jpeg")||
						   current.toLowerCase().endsWith(".gif"))) {

						iconSlot = new Slot(ImageCache.fileBrowserPalette, 3);
					}
	                                
					if (iconSlot != null){
						// create the item itself
						ListRow toAdd = new ListRow(iconSlot, false, 2);

						// set the text
						toAdd.items = new Vector();
                        toAdd.items.addElement(current);

						// save the item's path
						itemPaths.put(toAdd, current);

						// add the item to the list
						display.beginUpdate(); 
                        fileList.appendRow(dir, toAdd);
                        display.endUpdate();
					}
				}
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e){
			e.printStackTrace();
		}
    }

    public final void setCallback(ProfileListener listener, Object arg) {
        this.callback = listener;
        this.callbackArg = arg;
    }

	public final void setListener(AlertListener nextListener) {
		exitListener = nextListener;
	}

    public final void display() {
        // set the file browser form
        AlertManager.getInstance();

        // The app display is not brought to the front over a pending Alert or when it is already
        // current.
        if (!(ItMobile.getInstance().getDisplay().getCurrent() instanceof Alert) &&
			display != ItMobile.getInstance().getDisplay().getCurrent()) {
            ItMobile.getInstance().setScreen(display);
        }
        display.addChild(browser);

        selectedName = null;
    }

    private final String currentPath(){
        StringBuffer path = new StringBuffer();
        path.append("file://");

        for (int i = 0; i < pathSegments.size(); i++) {
            String subDir = path.toString();
            if (!subDir.endsWith("/") || subDir.equals("file://"))
                path.append("/");
			try {
                path.append(pathSegments.elementAt(i));
			} catch (IndexOutOfBoundsException e){
				throw e;
			}
		}

        return path.toString();
    }

    /** A list item has been selected */
    public final void onResult(Object result) {
    	if (this.withChooseCommand) {
        	//This handles the show Choose soft key when navigating
            //a level deep in the file system
    		this.menu.showItem(0);
    	}
        synchronized (pathSegments) {
            while (!idle && running && (result == upItem || itemPaths.containsKey(result))) {
                try {
                    pathSegments.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (result == upItem) {
	            // Going up removes two segments and re-selects the former parent, so the wake-up
	            // below re-enters that parent and pushes it again; the net effect is one level up.
	            if (pathSegments.size() > 1) {
	                selectedName = (String)pathSegments.elementAt(pathSegments.size() - 2);
	                pathSegments.removeElementAt(pathSegments.size() - 1);
	                pathSegments.removeElementAt(pathSegments.size() - 1);
	            } else {
	                // At the first level, going up empties the path, and the null selection makes
	                // the browser thread show the roots again.
	                pathSegments.removeAllElements();
	                selectedName = null;
                    if (this.withChooseCommand) {
                        //This is the top level. Hide the Choose command
                        this.menu.hideItem(0);
                    }
	            }
            // Wake the browser thread so it acts on the new selection.
            synchronized (pathSegments) {
                idle = false;
                pathSegments.notifyAll();
            }
		} else if (itemPaths.containsKey(result)){
            selectedName = (String)itemPaths.get(result);
            synchronized (pathSegments) {
                idle = false;
                pathSegments.notifyAll();
            }

        } else {
            // With nothing selected the browser is at the top level, where Choose stays hidden.
            if (selectedName == null){
                if (this.withChooseCommand) {
                    //This is the top level. Hide the Choose command
                    this.menu.hideItem(0);
                }
            }
        }
    }

    public final void onComplete() {
    }

	public final void run() {

		boolean first = true;
        String selectedPath = null;
		// Returning from this method signals the completion of the browser.
        try {
            while(true) {
                
                // If we've done something that warrants termination, break out
                if (!running) {
                    return;
                }
                
                // Check for low memory
                if (Runtime.getRuntime().freeMemory() < 262144L) {
                    System.gc();
                }

                // fill the list of roots
                if (first) {
                    first = false;

                    // obtain the saved path
			        String path = RecordStorage.getPath();
                	if (path != null && !path.equals("file:///")) {	
                		int index = 0;
                		int i = 0;
                		String sub = null;
                		// Split the saved path at each '/', keeping the slash: "e:/photos/" gives
                		// the segments "e:/" and "photos/". Any text after the last '/' is
                		// dropped.
                		while ((i = path.indexOf("/", index)) != -1) {
                			sub = path.substring(index, i + 1);
                			pathSegments.addElement(sub);
                			index = i + 1;
                		}
                		// The saved path is passed whole, so listDirectory shows only its last
                		// part as the heading and does not push it again.
                		listDirectory(path, false);
                		
                	} else {                
                        loadRoots();
                	}

                    // Draw with changes
                    display.refresh();
                }

                // Wait for the event dispatcher to release us
                synchronized (pathSegments) {
                	try {
                		// The browser thread sleeps here until onResult or onMessage hands over a
                		// choice (idle cleared), Choose confirms or stopRunning stops it; a choice
                		// made while it was listing waited in onResult for this.
                		idle = true;
                		pathSegments.notifyAll();
                		while (idle && running && !confirmed) {
                			pathSegments.wait();
                		}
                	} catch (InterruptedException e) {
                	}
                }

                // If we've done something which warrants terminate, break out
                if (!running) {
                    return;
                }

                // If the user has selected a folder
                if (confirmed) {
                    // Stop the loop before calling out, so a callback that shows another screen is
                    // not answered by another browse pass.
                    stopRunning();

                    AlertManager alertMgr = AlertManager.getInstance();
                    // When flushing queued alerts has already changed the screen, the previous
                    // listener is not shown again.
                    boolean stateHasChanged = alertMgr.flushQueue();
                    if (!stateHasChanged){
						listener.display();
					}
                    // Gather the current path for the interface method
                    String path = currentPath();

                    // Return our result to the interface
                    if (callback != null) {
                        try {
                            callback.onData(path, callbackArg);
                        
                            if(StateHolder.getInstance().current == 13){
                                listener.display();
                            }
                        } catch (Throwable e) {
							// A failing folder callback ends the thread without showing the screen
							// that the state check after it would have shown.
							return;
                        }
                    }
                    return;
                }

                // Build the path of the selected entry
                if (selectedName != null) {
                    // Save the currently selected path so it can be reused later
                    selectedPath = currentPath();
                    if ( !selectedPath.endsWith("/") || selectedPath.equals("file://") )
                        selectedPath +=  '/';
                    selectedPath += selectedName;
                } else {
                    // Back at the top: reset the saved path
                    RecordStorage.savePath("file:///");

	                // Prepare for the next iteration
	                first = true;
                }


                // first is true here only when nothing is selected, in which case the root list is
                // reloaded on the next pass instead of opening selectedPath.
                if (!first) {
                    int fileSize = 0;
                    boolean isDir = false;
                    FileConnection conn = null;
                    try {
                        conn = (FileConnection) Connector.open(selectedPath, Connector.READ);
                        isDir = conn.isDirectory() || conn.getName().endsWith( "/"); 
                        if (!isDir) {
                            fileSize = (int)conn.fileSize();
                        }
                        
                    } catch (SecurityException e) {
						AlertManager alertMgr = AlertManager.getInstance();
						alertMgr.showAlert(Messages.getMessageText("AlertSubAccessDenied"),
						Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
						Messages.getMessageText("Ok"), null, null,
						(byte) 25, null, exitListener,
						(byte) 18);
                        // A denied read ends the loop, and with it the browser thread; a failed one
                        // leaves the browser waiting for the next choice.
                        break;
                        
					} catch (IOException e) {
						e.printStackTrace();
                        continue;
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Throwable t) {                          
                            }
                        }
                    }
                    
                    if (isDir) {
                        itemPaths.clear();
                        display.beginUpdate();
                        fileList.clear();
                        display.endUpdate();
                        
                        // The "..." entry returns to the root list instead of listing a directory
                        // of that name.
                        if (selectedName.equals("...")) {
                            loadRoots();
                        } else {
                            // Load the new directory list
                            listDirectory(selectedName, true);
                            
                            // Push the current dir onto the path stack
                            pathSegments.addElement(selectedName);
                        }
                        
                        // Draw with changes
                        display.refresh();
                    } else {                        
                        
                        // Choosing a file ends browsing; the callback receives the full URL and
                        // the size cast to int.
                        stopRunning();
                        
                        if (callback != null) {
                            try {
                                callback.loadPreviewFile(selectedPath, fileSize);
                            } catch (Throwable t) {
                                System.out.println("Exception in loadPreviewFile(...) handler: " + t.toString());
                                t.printStackTrace();
                            }
                        }
                        
						if (StateHolder.getInstance().current != 18) {
							this.listener.display();
						}

                        return;
                    }
                }
				if (!first) {
                    browser.setSubText(selectedPath);
                    String path = currentPath();
                    path =path.substring(8, path.length());
					RecordStorage.savePath(path);
				}  else {
                    browser.setSubText("file:///");
					RecordStorage.savePath("file:///");
                }
            }
        } catch (SecurityException e) {
        	// Permission errors end the browser. While the current state is 13 the mail screen is
        	// also reset, with an alert variant that depends on whether it was still in its
        	// initial state.
        	this.mailScreen = ItMobile.getInstance().mailScreen;
        	if (StateHolder.getInstance().current != 13) {
				AlertManager alertMgr = AlertManager.getInstance();
				alertMgr.showAlert(
						Messages.getMessageText("AlertSubAccessDenied"),
						Messages.getMessageText("FileSystemPermissionDenied"),
						AlertType.ERROR,
						Messages.getMessageText("Ok"), null, null,
						(byte) 25, null, exitListener,
						(byte) 18);        
			} else {
        		if (this.mailScreen.isState((short) MailScreen.stateFileBrowser)) {
				AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"),
        				Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
        				Messages.getMessageText("Ok"), null, null,
        				(byte) 33, 
        				null, null,
        				(byte) 18);
        		} else {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"),
        				Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
        				Messages.getMessageText("Ok"), null, null,
        				(byte) 35, 
        				null, null,
        				(byte) 18);
        		}
        		this.mailScreen.setState((short) MailScreen.stateList);
        		
        	}

        } catch (Throwable e) {
        	
            e.printStackTrace();
            
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"),
            		Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
            		Messages.getMessageText("Ok"), null, null,
            		(byte) 2, 
            		this, exitListener,
            		(byte) 18);        
        } finally {
            // A choice waiting in onResult for this thread goes on once it has ended.
            stopRunning();
        }
    }

    /** Called on selection of a menu item */
    public final void onMessage(ListMenu menu, byte commandId) {
        
        boolean stateHasChanged = false;
        
        // cancel
        if (commandId == 1) {
            // Cancel stops the browser thread before the callback runs, so the thread can no
            // longer touch the list.
            stopRunning();
            if (callback != null) {
                try {
                    callback.onEvent(callbackArg);
                    AlertManager alertMgr = AlertManager.getInstance();
					stateHasChanged = alertMgr.flushQueue();
                } catch (Throwable t) {
                    System.out.println("Exception in onEvent(...) handler: " + t.toString());
                    t.printStackTrace();
                }
            }
            if (!stateHasChanged){
				listener.display();
			}

        }
        if (commandId == 4) {
            // Confirm makes the browser thread return the current path as the chosen folder.
            this.confirmed = true;
            synchronized (pathSegments) {
                pathSegments.notifyAll();
	        }
        }
        
        if (commandId == 2) {
        }

        if (commandId == 3) {
        }

        if (commandId == 5) {
            display.beginUpdate();
            fileList.acceptsKey(8);
            display.endUpdate();
            // upItem is set in the constructor, so this branch runs only if that item has been
            // cleared.
            if (upItem == null) {
                // pull off the directory we are currently in
                if (pathSegments.size() > 1) {
                    selectedName = (String)pathSegments.elementAt(pathSegments.size() - 2);
                    pathSegments.removeElementAt(pathSegments.size() - 1);
                    pathSegments.removeElementAt(pathSegments.size() - 1);
                } else {
                    pathSegments.removeAllElements();
                    selectedName = null;
                }

                // wake the browsing thread
                synchronized (pathSegments) {
                    idle = false;
                    pathSegments.notifyAll();
                }
            }
        }

    }
    

    

    /** Used to stop the daemon when an event breaks out of the normal cycle. */
    private void stopRunning() {
        // The flag is cleared before the notify so the woken thread sees it and returns.
        running = false;
        synchronized (pathSegments) {
            pathSegments.notifyAll();
        }
    }

	public final void handleCommand(byte eventID) {
	}
}
