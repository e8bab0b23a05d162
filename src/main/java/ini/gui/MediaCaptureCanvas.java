/*
 * Runs a camera viewfinder on this canvas, takes one snapshot on a worker thread, shows a scaled
 * preview, and passes the encoded bytes with a generated file name to a callback. display() starts
 * the worker and the live capture. commandAction runs on the UI thread: Take photo sets
 * pendingAction and notifies lock, and run() wakes, takes the snapshot, releases the player and
 * builds snapshotImage, which paint() draws once state is 0. Ok and Back set finished and notify
 * lock so the worker returns. setListener must be called before either, since both end in
 * listener.display().
 */
package ini.gui;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import unnamed.AppState;
import unnamed.Messages;
import unnamed.PlatformInfo;
import unnamed.Rect;

public final class MediaCaptureCanvas extends Canvas implements ProfileListener, AlertListener, Runnable, CommandListener {
	/**
	 * Created eagerly when the class loads, so the constructor's encoding probe has already run
	 * and set the static snapshotEncoding.
	 */
	public static volatile MediaCaptureCanvas instance = new MediaCaptureCanvas();
	/**
	 * Holds the encoded snapshot bytes from run() or the recording from Stop; read by Ok and Play
	 * and cleared after Ok.
	 */
	private static byte[] mediaData = null;

	private static String generatingText = Messages.getMessageText("Multimedia_GeneratingPreview");
	private static String unavailableText = Messages.getMessageText("Multimedia_PreviewNotAvailable");

	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * 0 means no live capture and is the only value paint() draws for; startCapture sets 1, the
	 * audio path sets 2, and releasePlayer and reset return it to 0.
	 */
	private int state = 0;
	private Player player;
	private RecordControl recordControl;
	private ByteArrayOutputStream recordBuffer;
	private VideoControl videoControl;
	private Command takePhotoCommand = new Command(Messages.getMessageText("TakePhoto"), Command.OK, 1);
	private Command backCommand = new Command(Messages.getMessageText("Back"), Command.BACK, 1);
	private Command startCommand = new Command(Messages.getMessageText("Start"), Command.SCREEN, 1);
	private Command stopCommand = new Command(Messages.getMessageText("Stop"), Command.SCREEN, 1);
	private Command startVideoCommand = new Command(Messages.getMessageText("StartVideo"), Command.SCREEN, 1);
	private Command startAudioCommand = new Command(Messages.getMessageText("StartAudio"), Command.SCREEN, 1);
	private Command okCommand;
	private Command playCommand = new Command(Messages.getMessageText("Play"), Command.SCREEN, 1);
	private AlertListener listener;
	private AppState appState = ItMobile.getCanvas();
	private Thread thread;
	private Object lock = new Object();
	private boolean finished = false;

	private static String snapshotEncoding;
	/**
	 * Set to 1 by Take photo before notifying lock; run() acts on it once and then sets -1, so a
	 * later wake without a new press takes no second snapshot.
	 */
	private int pendingAction;
	private Image previewImage = null;

	private ResultCallback callback;
	private Object[] callbackArgs;
	private Image snapshotImage;
	/**
	 * True while run() decodes and scales the snapshot, making paint() show the generating text
	 * instead of the unavailable text.
	 */
	private boolean previewing;

	private static Random random = new Random();

	private MediaCaptureCanvas() {
		// pick a snapshot encoding supported by the device
		String encodings = System.getProperty("video.snapshot.encodings");
		// The first match wins in the order png, JPEG, jpeg, so for "encoding=jpeg encoding=png"
		// png is chosen. With no property or no match the field stays null and later snapshots use
		// the device default.
		if (encodings != null) {
			if (encodings.indexOf("png") > -1) {
				snapshotEncoding = "png";
			} else if (encodings.indexOf("JPEG") > -1) {
				snapshotEncoding = "JPEG";
			} else if (encodings.indexOf("jpeg") > -1) {
				snapshotEncoding = "jpeg";
			}
		}

		okCommand = new Command(Messages.getMessageText("Ok"), Command.SCREEN, 1);
		addCommand(backCommand);
		addCommand(startVideoCommand);
		setCommandListener(this);
	}

	public final void reset() {
		snapshotImage = null;
		previewImage = null;
		state = 0;
		System.gc();
	}

	public final void setListener(AlertListener l) {
		listener = l;
	}

	public final void setCallback(ResultCallback c, Object[] args) {
		callback = c;
		callbackArgs = args;
	}

	private void startCapture() {
		PlatformInfo.getInstance().getModel();
		try {
			// Locators are tried in the order video, image, camera and their exceptions are
			// dropped here; when player is null after all three, the realize call below throws and
			// the outer handler shows an error alert.
			try {
				player = Manager.createPlayer("capture://video");
			} catch (Throwable e) {
				try {
					player = Manager.createPlayer("capture://image");
				} catch (Throwable e2) {
					try {
						player = Manager.createPlayer("capture://camera");
					} catch (Throwable e3) {
						;
					}
				}
			}

			player.realize();
			videoControl = (VideoControl)player.getControl("VideoControl");
			// The viewfinder draws straight onto this canvas; the MMAPI requires initDisplayMode
			// before setVisible and start.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			videoControl.setVisible(true);
			player.start();
			// Back is not removed, and adding a command already present has no effect in LCDUI, so
			// Take photo and Back end up offered together.
			removeCommand(takePhotoCommand);
			removeCommand(startVideoCommand);
			removeCommand(startAudioCommand);
			removeCommand(okCommand);
			removeCommand(playCommand);
			addCommand(takePhotoCommand);
			addCommand(backCommand);
			state = 1;
		} catch (Throwable e) {
			e.printStackTrace();
			AlertManager.getInstance().showAlert(Messages.getMessageText("Error"), e.toString(), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
		}
	}

	public final void display() {
		AlertManager.getInstance();
		ItMobile.getInstance().setScreen(this);
		// A new worker thread is started only when no preview is held; the capture itself then
		// starts on the calling thread.
		if (previewImage == null) {
			thread = new Thread(this);
			thread.start();
		}

		startCapture();
	}

	public final void sizeChanged(int width, int height) {
	}

	protected final void paint(Graphics g) {
		g.setFont(font);
		// Painting happens only in state 0; in states 1 and 2 this method only sets the font.
		if (state == 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight());
			if (previewing) {
				g.setColor(0, 0, 0);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the text at the top-left
				// corner.
				g.drawString(generatingText, 0, 0, 20);
			} else if (snapshotImage == null) {
				g.setColor(0, 0, 0);
				g.drawString(unavailableText, 0, 0, 20);
			} else {
				// Half the margin between canvas and content width, used for both x and y: a
				// 240-wide canvas with 220-wide content gives (240 - 220) >> 1 = 10. Subtraction
				// binds tighter than >>, so no brackets are needed.
				int offset = appState.getCanvasWidth() - appState.getContentWidth() >> 1;
				g.drawImage(snapshotImage, offset, offset, 20);
				previewImage = null;
			}

			System.gc();
		}

	}

	/**
	 * Two independent if-chains run in turn: the first handles capture, Ok and Play, the second
	 * handles Start, Stop and Back; each command matches at most one branch.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == takePhotoCommand) {
			// Only the request is recorded here; the snapshot itself is taken on the worker thread
			// in run().
			pendingAction = 1;
			synchronized(lock) {
				lock.notifyAll();
			}
		} else if (c == okCommand) {
			if (callback != null) {
				String fn;
				// With no usable encoding listed (null) the snapshot came in the device default,
				// taken as png.
				if (snapshotEncoding == null || snapshotEncoding.toLowerCase().equals("png")) {
					// Names are "im", a random number and the extension, such as im48213.png; JPEG
					// and jpeg both give .jpg.
					fn = "im" + Math.abs(random.nextInt()) + ".png";
				} else {
					fn = "im" + Math.abs(random.nextInt()) + ".jpg";
				}

				callback.onResult(fn, mediaData, callbackArgs, snapshotImage);
			}

			// Cleanup follows the callback so it receives mediaData and snapshotImage before they
			// are cleared; finished is set before the notify so the woken worker returns instead
			// of waiting again.
			releasePlayer();
			mediaData = null;
			previewImage = null;
			snapshotImage = null;
			System.gc();
			finished = true;
			synchronized(lock) {
				lock.notifyAll();
			}

			// Requires setListener to have been called, as listener is dereferenced here and after
			// Back.
			listener.display();
		} else if (c == startVideoCommand) {
			startCapture();
		} else if (c == startAudioCommand) {
			try {
				player = Manager.createPlayer("capture://audio");
				player.realize();
				videoControl = (VideoControl)player.getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				videoControl.setDisplayFullScreen(true);
				videoControl.setVisible(true);
				player.start();
				removeCommand(takePhotoCommand);
				removeCommand(startVideoCommand);
				removeCommand(startAudioCommand);
				removeCommand(okCommand);
				removeCommand(null);
				removeCommand(playCommand);
				addCommand(backCommand);
				addCommand(startCommand);
				state = 2;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (c == null) {
			FileBrowser browser = new FileBrowser(this, false, 1, false);
			browser.setCallback(this, null);
			browser.setListener(listener);
			browser.display();
		} else if (c == playCommand) {
			removeCommand(takePhotoCommand);
			removeCommand(startVideoCommand);
			removeCommand(startAudioCommand);
			removeCommand(okCommand);
			removeCommand(null);
			removeCommand(playCommand);
			addCommand(backCommand);
			state = 1;
			// Play decodes mediaData as an image, so it needs non-null bytes from an earlier
			// snapshot or recording in a format Image.createImage can read.
			previewImage = Image.createImage(mediaData, 0, mediaData.length);
			repaint();
		}

		if (c == startCommand) {
			// Recording goes into a fresh in-memory buffer through the current player's
			// RecordControl; Start is offered only after the audio capture has set state 2.
			recordBuffer = new ByteArrayOutputStream();
			recordControl = (RecordControl)player.getControl("RecordControl");
			recordControl.setRecordStream(recordBuffer);
			recordControl.startRecord();
		} else if (c == stopCommand) {
			try {
				recordControl.stopRecord();
				// commit() completes the recording into recordBuffer, so its bytes are copied to
				// mediaData only afterwards.
				recordControl.commit();
				mediaData = recordBuffer.toByteArray();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			ItMobile.getInstance().setScreen(null);
		} else if (c == backCommand) {
			try {
				// Back releases the camera and previews, then stops the worker the same way Ok
				// does.
				releasePlayer();
				snapshotImage = null;
				previewImage = null;
				System.gc();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			finished = true;
			synchronized(lock) {
				lock.notifyAll();
			}

			listener.display();
		}

	}

	public final void run() {
		// Each notify on lock wakes one pass of the loop; Ok and Back set finished, so the check
		// after waking ends the thread.
		finished = false;

		while(!finished) {
			synchronized(lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 262144 bytes is 256 KiB; below that much free memory a collection is requested
			// before the snapshot work.
			if (Runtime.getRuntime().freeMemory() < 262144L) {
				System.gc();
			}

			if (finished) {
				return;
			}

			if (pendingAction == 1) {
				try {
					snapshotImage = null;
					System.gc();
					// The viewfinder is hidden and Take photo, Start and Back are removed so they
					// cannot be pressed while the snapshot is taken.
					removeCommand(takePhotoCommand);
					removeCommand(startCommand);
					videoControl.setVisible(false);
					removeCommand(backCommand);
					PlatformInfo.getInstance().getModel();

					// For no encoding or any other than png or jpeg (case ignored), the device
					// default is requested with null.
					if (snapshotEncoding == null || !snapshotEncoding.toLowerCase().equals("png") && !snapshotEncoding.toLowerCase().equals("jpeg")) {
						mediaData = videoControl.getSnapshot(null);
					} else {
						mediaData = videoControl.getSnapshot("encoding=" + snapshotEncoding);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					mediaData = null;
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubTakinPicture"), Messages.getMessageText("ErrorTakingPicture"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)30, null, listener, (byte)18);
					return;
				} catch (MediaException e) {
					e.printStackTrace();
					mediaData = null;
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubTakinPicture"), Messages.getMessageText("ErrorTakingPicture"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)30, null, listener, (byte)18);
					return;
				} catch (SecurityException e) {
					e.printStackTrace();
					mediaData = null;
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("CameraPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)28, null, listener, (byte)18);
					return;
				} catch (Throwable e) {
					e.printStackTrace();
					mediaData = null;
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubTakinPicture"), Messages.getMessageText("ErrorTakingPicture"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)30, null, listener, (byte)18);
					return;
				} finally {
					releasePlayer();
					System.gc();
					addCommand(backCommand);
				}

				// With state 0 and previewing set, this repaint shows the generating text while
				// the image is decoded.
				state = 0;
				previewing = true;
				repaint();

				try {
					previewImage = Image.createImage(mediaData, 0, mediaData.length);
					String model = PlatformInfo.getInstance().getModel();
					if (model.equals("510ubia9")) {
						Form form = new Form("Capture Video");
						form.append(previewImage);
					}

					// Scales to the content width and keeps the aspect ratio with integer
					// division: a 640x480 snapshot and 220-wide content give a height of 480 * 220
					// / 640 = 165.
					snapshotImage = Rect.scaleImage(previewImage, appState.getContentWidth(), previewImage.getHeight() * appState.getContentWidth() / previewImage.getWidth());
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					snapshotImage = null;
					return;
				} catch (Throwable e) {
					e.printStackTrace();
					snapshotImage = null;
					AlertManager.getInstance().showAlert(Messages.getMessageText("ErrorTakingPicture"), e.toString(), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)2, null, listener, (byte)18);
					return;
				} finally {
					// Runs on success and on both failures, so Ok is offered and the screen
					// redrawn even when snapshotImage is null.
					previewImage = null;
					previewing = false;
					addCommand(okCommand);
					System.gc();
					repaint();
				}
			}

			pendingAction = -1;
		}
	}

	/**
	 * Stops only a started player, then closes it; videoControl and state are reset even when no
	 * player is held, so paint() draws again afterwards.
	 */
	private void releasePlayer() {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}

			player.close();
			player = null;
		}

		videoControl = null;
		state = 0;
	}

	/**
	 * The arguments are ignored; this only brings the canvas back to the screen.
	 */
	public final void loadPreviewFile(String type, int code) {
		ItMobile.getInstance().setScreen(this);
	}

	public final void onData(String type, Object source) {
	}

	public final void onEvent(Object data) {
	}

	public final void handleCommand(byte code) {
	}
}
