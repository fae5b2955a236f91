/*
 * Value object naming a comparison between two versions of one application: an application id plus
 * an old and a new version id. equals and hashCode use all three fields, and a null field matches
 * only a null field, so instances can serve as map or set keys. getReverse gives the same
 * comparison with the old and new versions swapped, which is a different key.
 */
package jobs;

public class CompareTask {

	String applicationId;
	String oldVersionId;
	String newVersionId;

	public CompareTask(String applicationId, String oldVersionId, String newVersionId) {
		super();
		this.applicationId = applicationId;
		this.oldVersionId = oldVersionId;
		this.newVersionId = newVersionId;
	}

	public CompareTask() {
	}

	/**
	 * The swapped task equals this one only when both version ids are equal, for example when both
	 * are null.
	 */
	public CompareTask getReverse() {
		return new CompareTask(applicationId, newVersionId, oldVersionId);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((applicationId == null) ? 0 : applicationId.hashCode());
		result = prime * result + ((newVersionId == null) ? 0 : newVersionId.hashCode());
		result = prime * result + ((oldVersionId == null) ? 0 : oldVersionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompareTask other = (CompareTask) obj;
		if (applicationId == null) {
			if (other.applicationId != null)
				return false;
		} else if (!applicationId.equals(other.applicationId))
			return false;
		if (newVersionId == null) {
			if (other.newVersionId != null)
				return false;
		} else if (!newVersionId.equals(other.newVersionId))
			return false;
		if (oldVersionId == null) {
			if (other.oldVersionId != null)
				return false;
		} else if (!oldVersionId.equals(other.oldVersionId))
			return false;
		return true;
	}

	public String toString() {
		return String.format("CompareTask {%s, %s, %s}", applicationId, oldVersionId, newVersionId);
	}
}
