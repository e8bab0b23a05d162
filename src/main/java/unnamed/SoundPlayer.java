/*
 * Plays notification alerts, vibration and WAV sounds, from a queue on a background thread.
 * playNewEmail and playMessage add a Notice to the notifications Vector under its lock and notify.
 * run waits on that lock, takes the first notice, masks its priority with the active or idle
 * setting and plays it. start launches the thread, and until it runs notices only accumulate.
 */
package unnamed;

import ini.gui.ItMobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Maintains a queue of notifications that need to be
 * played (sound/vibrate), and a running thread that 
 * processes and plays them.
 *
 */
public final class SoundPlayer implements Runnable, PlayerListener
{ 
    // singleton
    public static volatile SoundPlayer instance = new SoundPlayer();

    private Thread notificationManager;
    private Vector notifications;
    private boolean runThread;

    private Player player = null;

    /**
     * Bit masks ANDed with a notice's priority: bit 1 allows vibration and bit 2 sound, as the
     * switch in run reads them, so 3 allows both. This one applies to non-urgent notices.
     */
    private int idleVolume = 0x00000003;
    /**
     * Mask applied to urgent notices.
     */
    private int activeVolume = 0x00000003;
    
    private Hashtable players;
	private SoundPlayer()
	{
		this.runThread = false;
		this.notifications = new Vector();
		this.players = new Hashtable(5);
	}
	
	public final void setActiveVolume(int activeVolume)
	{
		this.activeVolume = activeVolume;
	}
	public final void setIdleVolume(int idleVolume)
	{
		this.idleVolume = idleVolume;
	}
	public final void start()
	{
		runThread = false;
		this.notificationManager = new Thread(this);
		notificationManager.start();
	}
	private final static void vibrateAlert()
	{
	    // One specific device model gets two 100 ms pulses 900 ms apart; every other model gets a
	    // single 500 ms pulse.
	    if (PlatformInfo.getInstance().isModel("m2710"))
	    {
	        ItMobile.getInstance().getDisplay().vibrate(100);
			try {
				Thread.sleep(900);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	        ItMobile.getInstance().getDisplay().vibrate(100);
	    }
	    else
	    {
	        ItMobile.getInstance().getDisplay().vibrate(500);
	    }
	}
	/**
	 * Loads resourceName from the class path as WAV, realizes and prefetches the player, sets any
	 * VolumeControl to full level, then starts playback. Exceptions are printed, not thrown.
	 */
	private final void playResource(String resourceName)
	{
	    InputStream is = null;
	    try
	    {
	        is = getClass().getResourceAsStream(resourceName);
	        
    		try
    		{
    			player = Manager.createPlayer(is, "audio/x-wav");
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			if (player != null)
    			{
    				player.close();
    			}
    			return;
    		}
    		// Registered before playback so playerUpdate can close the player at the end of media.
    		player.addPlayerListener(this);
    		if (player.getState() == Player.UNREALIZED)
    		{
    			player.realize();
    		}
    		VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
    		if (vc != null)
    		{
    			vc.setLevel(100);
    		}
    		
    		if (player.getState() == Player.REALIZED)
    		{
    			player.prefetch();
    		}
	    }
	    catch (MediaException mex)
	    {
			mex.printStackTrace();
	    }
		catch (Throwable t)
		{
			t.printStackTrace();
		}
			
		// Runs after the catches, so player is null here when no player was ever created; the
		// stream is closed only when playback is started.
		if (player != null && player.getState() == Player.PREFETCHED)
		{
		    try
		    {
    			player.start();
    		} catch (MediaException e) {
    			e.printStackTrace();
    		}
    		finally
    		{
    		    try
    		    {
    		        if (is != null)
    		            is.close();
    		    }
    		    catch (Throwable t) {}
    		}
		}
	}
	public final void run() 
	{
		while(true)
		{
			synchronized(notifications)
			{
				if (notifications.size() == 0) {
					try
					{
					notifications.wait();
					}
					catch (InterruptedException ex) {}
				}
			}
			// Asks for garbage collection when free heap drops below 256 KB (262144 bytes), before
			// a sound is loaded.
			if (Runtime.getRuntime().freeMemory() < 1024 * 256)
			{
				System.gc();
			}
			if (notifications.size() > 0)
			{
				Notice notification = (Notice) (notifications.firstElement());
				
				// Example: priority 3 on a non-urgent notice with idleVolume 1 becomes 1, so the
				// notice only vibrates.
				if (notification.urgent)
				{
				    notification.priority = notification.priority & activeVolume;
				}
				else
				{
				    notification.priority = notification.priority & idleVolume;
				}

				// Case 3 falls through to sound after vibrating; case 1 falls through to the empty
				// default.
				switch(notification.priority)
				{				
				case 3: // vibrate, then sound
				    vibrateAlert();
				case 2: // sound
		            playResource(notification.text);
				    break;
				case 1: // vibrate
				    vibrateAlert();
				default:
					break;
				}
				// The notice is dropped only after it has played, one notice per pass of the loop.
				notifications.removeElementAt(0);
			}
		}
	}

	public final void playNewEmail()
	{
		synchronized(notifications)
		{
			// Urgent, so activeVolume masks it.
			notifications.addElement(new Notice(this, 3, "/newemail.wav", true));
			notifications.notifyAll();
		}		
	}

	public final void playMessage()
	{
		synchronized(notifications)
		{
			PlatformInfo.getInstance().getModel();
			// Built without the urgency argument.
			notifications.addElement(new Notice(this, 3, "/message.wav"));
			notifications.notifyAll();
		}
	}

    /**
     * End of media detaches and closes the player. An error removes the players entry whose value
     * is this player.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event.equals(PlayerListener.END_OF_MEDIA))
        {
            try {
                player.removePlayerListener(this);
                if (player.getState() != Player.CLOSED)
                {
                    player.close();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return;
        }
        if (event.equals(PlayerListener.ERROR))
        {
            Object key = null;
            Enumeration e = players.keys();
            while (e.hasMoreElements())
            {
                key = e.nextElement();
                if (players.get(key) == player)
                    break;
            }
            if (key != null)
            {
                players.remove(key);
            }
            return;
        }
    }
}
