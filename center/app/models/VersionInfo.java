package models;

/**
 * Names one version of one application; equal names make equal keys, so background executors
 * run one task per version.
 */
public class VersionInfo {

    public String applicationId;
    public String versionId;

    public VersionInfo(String applicationId, String versionId) {
        this.applicationId = applicationId;
        this.versionId = versionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getVersionId() {
        return versionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VersionInfo)) {
            return false;
        }
        VersionInfo other = (VersionInfo) obj;
        return equal(applicationId, other.applicationId) && equal(versionId, other.versionId);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * (applicationId == null ? 0 : applicationId.hashCode()) + (versionId == null ? 0 : versionId.hashCode());
    }

    @Override
    public String toString() {
        return applicationId + " " + versionId;
    }
}
