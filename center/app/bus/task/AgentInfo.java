/*
 * Holds data about one agent: its id, name, running version, the version found on disk, when its
 * JVM started, and whether it supports deploying. Bean getters and setters expose each field, and
 * toString gives a one-line form.
 */
package bus.task;

@SuppressWarnings("unused")
public class AgentInfo {

	public String id;
	public String version;
	public String name;
	public Long jvmStarted;
	public String versionOnDisk;
	public boolean deploySupported;
	
	@Override
	public String toString() {
		// jvmStarted prints as a raw number, or as null when unset; %d accepts a null Long and
		// prints null.
		return String.format("{id=%s, version=%s, name=%s, jvmStarted=%d, versionOnDisk=%s, deploySupported=%b}", 
			this.id, 
			this.version, 
			this.name, 
			this.jvmStarted, 
			this.versionOnDisk, 
			this.deploySupported);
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

	public Long getJvmStarted() {
		return jvmStarted;
	}

	public void setJvmStarted(Long jvmStarted) {
		this.jvmStarted = jvmStarted;
	}

	public String getVersionOnDisk() {
		return versionOnDisk;
	}

	public void setVersionOnDisk(String versionOnDisk) {
		this.versionOnDisk = versionOnDisk;
	}

	public boolean getDeploySupported() {
		return deploySupported;
	}

	public void setDeploySupported(boolean deploySupported) {
		this.deploySupported = deploySupported;
	}
	
}
