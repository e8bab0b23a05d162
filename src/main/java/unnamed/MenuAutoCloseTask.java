package unnamed;

import java.util.TimerTask;

final class MenuAutoCloseTask extends TimerTask {
   private final ConnectionState connection;

   private MenuAutoCloseTask(ConnectionState connection, byte marker) {
      this.connection = connection;
   }

   /**
    * Ticks the connection, then only in state 90 drops the roster's connected flag and redraws its
    * menu when the connection is not idle and either the connection is busy or no menu is active.
    */
   public final void run() {
      ConnectionState.tick(this.connection);
      if (ConnectionState.getState(this.connection) == 90) {
         if (ConnectionState.isBusy(this.connection) && !this.connection.idle) {
            ConnectionState.roster.setConnected(false);
            ConnectionState.getMenu(ConnectionState.roster).markDirty();
         } else if (ConnectionState.getActiveMenu(ConnectionState.roster) == null && !this.connection.idle) {
            ConnectionState.roster.setConnected(false);
            ConnectionState.getMenu(ConnectionState.roster).markDirty();
         }
      }

   }

   MenuAutoCloseTask(ConnectionState connection) {
      this(connection, (byte) 0);
   }
}
