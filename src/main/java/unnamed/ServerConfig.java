/*
 * Keeps a single shared instance, built in the static initializer, that stores host, port and TLS
 * flag and creates the ServerConnection on the first getConnection.
 */
package unnamed;

// Holds the server settings and lazily creates the single connection.
public final class ServerConfig {
	private static ServerConfig instance;
	private ServerConnection connection = null;
	private String host;
	private int port;
	private boolean secure;
	private int retries = 0;

	public final void configure(String host, int port, boolean tls) {
		this.host = host;
		this.port = port;
		this.secure = tls;
		// Dropping the connection makes the next getConnection build one with the new settings.
		connection = null;
	}

	static {
		instance = new ServerConfig();
	}

	private ServerConfig() {
		secure = false;
	}

	public static ServerConfig getInstance() {
		return instance;
	}

	public final void resetConnection() {
		connection = null;
	}

	public final ServerConnection getConnection() {
		if (connection == null) {
			connection = new ClientListener(host, port, 0, secure);
		}
		return connection;
	}
}
