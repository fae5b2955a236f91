package models;

/**
 * What a user may do. The constant name is the id of its Privilege row.
 */
public enum Permission {

    UPDATE_VERSION("Update versions"),
    UPLOAD_VERSION("Upload versions"),
    DEPLOY("Deploy applications"),
    UNDEPLOY("Undeploy applications"),
    REMOVE_APPLICATION("Remove applications"),
    REMOVE_VERSION("Remove versions"),
    EDIT_VERSION_UPDATE("Edit version updates"),
    MANAGE_USERS("Manage users"),
    MANAGE_SERVERS("Manage servers"),
    MANAGE_CONFIG("Manage configuration"),
    MANAGE_LOGS("Manage server logs"),
    MANAGE_LICENSES("Manage licenses"),
    MANAGE_FALLBACK("Manage fallback server");

    public final String description;

    private Permission(String description) {
        this.description = description;
    }
}
