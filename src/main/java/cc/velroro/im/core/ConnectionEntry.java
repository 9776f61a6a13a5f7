package cc.velroro.im.core;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * One account's XMPP connection with the parameters it was opened with (ConnectionStore keeps the
 * parameters, keyed by the account name, so that it can be opened again after a restart).
 */
class ConnectionEntry {
	String accountName;
	IConnectParameter connectParams;
	IUserParameter userParams;
	AbstractXMPPConnection connection;

	ConnectionEntry(String accountName, IConnectParameter connectParams, IUserParameter userParams, AbstractXMPPConnection connection) {
		this.accountName = accountName;
		this.connectParams = connectParams;
		this.userParams = userParams;
		this.connection = connection;
	}

	/**
	 * The account name is the entry's id; ConnectionStore keys the stored parameters by it, so it
	 * must not change while the entry is kept.
	 */
	String getId() {
		return accountName;
	}

	IConnectParameter getConnectParams() {
		return connectParams;
	}

	IUserParameter getUserParams() {
		return userParams;
	}

	@Override
	public String toString() {
		return "ConnectionEntry[" + accountName + "]";
	}
}
