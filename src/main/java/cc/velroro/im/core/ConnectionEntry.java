/*
 * Holds one account's connection together with its parameters; the fields are package-visible and
 * the manager changes them in place, so the getters and direct field reads always see the same
 * current state.
 */
package cc.velroro.im.core;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * One account's XMPP connection with the parameters it was opened with (ConnectionStore keeps the
 * parameters, keyed by the client's package name, so that it can be opened again after a restart).
 */
class ConnectionEntry {
	String packageName;
	IConnectParameter connectParams;
	IUserParameter userParams;
	AbstractXMPPConnection connection;

	ConnectionEntry(String packageName, IConnectParameter connectParams, IUserParameter userParams, AbstractXMPPConnection connection) {
		this.packageName = packageName;
		this.connectParams = connectParams;
		this.userParams = userParams;
		this.connection = connection;
	}

	/**
	 * The package name serves as the entry's id and is also the key under which the manager stores
	 * the entry.
	 */
	String getId() {
		return packageName;
	}

	IConnectParameter getConnectParams() {
		return connectParams;
	}

	IUserParameter getUserParams() {
		return userParams;
	}

	@Override
	public String toString() {
		// The manager hashes this text to pick a lock stripe, so changing the format changes which
		// lock an account uses.
		return "ConnectionEntry[" + packageName + "]";
	}
}
