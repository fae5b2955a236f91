/*
 * Holds data about one application: its type, its versions keyed in a map, the active version,
 * run, dirty and edit flags, context path, URLs and local path. The constructor starts with an
 * empty version map and URL set, so callers can add entries without null checks. The setters swap
 * out these containers whole.
 */
package bus.task;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class ApplicationInfo {
	
	/**
	 * Details of a single version: its id, when it was added and the server it was deployed to.
	 */
	public static class ApplicationVersionInfo {
		
		public String id;
		public Long added;
		public String serverDeployed;
		
		@Override
		public String toString() {
			// added becomes a Date only for display, and null stays null. The value is read as
			// milliseconds since the epoch, so 0 prints the epoch start in the local time zone.
			return String.format("VersionInfo [id=%s, added=%s, serverDeployed=%s]", 
				this.id, 
				(this.added == null) ? null : new Date(this.added), 
				this.serverDeployed);
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Long getAdded() {
			return added;
		}
		
		public void setAdded(Long added) {
			this.added = added;
		}

		public String getServerDeployed() {
			return serverDeployed;
		}

		public void setServerDeployed(String serverDeployed) {
			this.serverDeployed = serverDeployed;
		}
		
	}

	public String id;
	public String type;
	public Map<String, ApplicationVersionInfo> versions;
	public String activeVersion;
	public Long updated;
	public boolean running;
	public boolean dirty;
	public String contextPath;
	public Set<String> urls;
	public boolean undeploySupported;
	public boolean editMode;
	public String localPath;
	
	public ApplicationInfo() {
		// Linked collections keep insertion order, so iteration and toString list versions and
		// URLs in the order they were added.
		this.versions = new LinkedHashMap<String, ApplicationVersionInfo>();
		this.urls = new LinkedHashSet<String>();
	}
	
	@Override
	public String toString() {
		// Unlike the version entries, updated prints as a raw number, or null when unset.
		return String.format("ApplicationInfo [id=%s, type=%s, versions=%s, activeVersion=%s, updated=%d, running=%b, dirty=%b, contextPath=%s, urls=%s, undeploySupported=%b, editMode=%b, localPath=%s]", 
			this.id, 
			this.type, 
			this.versions, 
			this.activeVersion, 
			this.updated, 
			this.running, 
			this.dirty, 
			this.contextPath, 
			this.urls, 
			this.undeploySupported, 
			this.editMode, 
			this.localPath);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map getVersions() {
		return versions;
	}

	/**
	 * These raw-typed setters accept any Map or Set with no element check, and they replace the
	 * ordered containers made in the constructor.
	 */
	public void setVersions(Map versions) {
		this.versions = versions;
	}

	public String getActiveVersion() {
		return activeVersion;
	}

	public void setActiveVersion(String activeVersion) {
		this.activeVersion = activeVersion;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public boolean getRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean getDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Set getUrls() {
		return urls;
	}

	public void setUrls(Set urls) {
		this.urls = urls;
	}

	public boolean getUndeploySupported() {
		return undeploySupported;
	}

	public void setUndeploySupported(boolean undeploySupported) {
		this.undeploySupported = undeploySupported;
	}

	public boolean getEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
}
