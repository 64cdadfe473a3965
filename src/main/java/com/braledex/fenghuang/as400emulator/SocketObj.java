package com.braledex.fenghuang.as400emulator;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;

/**
 * Connection to an IBM i. jt400 signs on and reaches the host servers on their own ports, so the telnet port given
 * (23, or 992 for TLS) only matters through the protocol: "TLS" connects through SSL/TLS (SecureAS400), "" in clear.
 */
public class SocketObj {

	private AS400 system;

	/**
	 * @param host host name or address of the IBM i
	 * @param port telnet port
	 * @param protocol "TLS" or "" (clear)
	 */
	public SocketObj(String host, String port, String protocol) throws Exception {
		// Only "TLS", in any case, selects SecureAS400; any other value connects in clear. A null
		// protocol throws NullPointerException. The port is not used.
		this.system = protocol.equalsIgnoreCase("TLS") ? new SecureAS400(host) : new AS400(host);
		// No sign-on dialog is shown, so a missing user or password makes the connection fail
		// instead of prompting.
		this.system.setGuiAvailable(false);
	}

	public final AS400 getSystem() {
		return system;
	}

	/** disconnects every service of the connection. */
	public void closeSocket() throws Exception {
		system.disconnectAllServices();
	}
}
