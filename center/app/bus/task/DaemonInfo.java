/*
 * Holds data about one daemon: its id, version, name, process state, a reason text and its socket
 * addresses. Bean getters and setters expose each field, and toString gives a one-line form.
 */
package bus.task;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import models.ProcessState;
import models.SocketAddress;

/**
 * No code here assigns the public fields, which is why this warning is suppressed.
 */
@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "fields are initialized from parsing JSON")
public class DaemonInfo {

	public String id;
	public String version;
	public String name;
	public ProcessState state;
	public String reason;
	public List<SocketAddress> sockets;
	
	@Override
	public String toString() {
		// Unset fields print as null, and the sockets list uses its own toString.
		return String.format("{id=%s, version=%s, name=%s, state=%s, reason=%s, sockets=%s}", 
			this.id, 
			this.version, 
			this.name, 
			this.state, 
			this.reason, 
			this.sockets);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProcessState getState() {
		return state;
	}

	public void setState(ProcessState state) {
		this.state = state;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public List getSockets() {
		return sockets;
	}

	/**
	 * This raw-typed setter swaps in any List, with no check that its elements are SocketAddress
	 * values.
	 */
	public void setSockets(List sockets) {
		this.sockets = sockets;
	}

}
