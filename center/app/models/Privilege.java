/*
 * Entity with one row per Permission constant, keyed by the constant's name and holding its
 * description. initAllPrivileges saves a row for every constant, and getPermission maps the stored
 * name back with valueOf.
 */
package models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import play.Logger;
import play.db.jpa.GenericModel;

@Entity
public class Privilege extends GenericModel {

    public static void initAllPrivileges() {
        Permission[] permissions = Permission.values();
        for (int i = 0; i < permissions.length; i++) {
            Permission permission = permissions[i];
            new Privilege(permission.toString(), permission.description).save();
        }
        Logger.debug("Added %d privileges.", permissions.length);
    }

    @Id
    public String name;

    public String description;

    @OneToMany(mappedBy = "privilege")
    public List<UserPrivilege> userPrivileges;

    public Permission getPermission() {
        // valueOf throws IllegalArgumentException if the stored name no longer matches a constant.
        return Permission.valueOf(name);
    }

    public Privilege(String name, String description) {
        this.userPrivileges = new ArrayList<UserPrivilege>();
        this.name = name;
        this.description = description;
    }
}
