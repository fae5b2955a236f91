/*
 * Stores string values under string keys, the key being the primary key and the value a
 * large-object column. Both static methods are synchronized on the class, so reads and writes
 * within one JVM run one at a time.
 */
package models;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NoResultException;

import play.db.jpa.GenericModel;
import play.db.jpa.JPA;

/**
 * Key-value for any persistable info.
 */
@Entity
public class StoredProperty extends GenericModel {

    @Id
    public String key;

    @Lob
    public String value;

    public synchronized static String getProperty(String key) {
        try {
            return (String)JPA.em().createQuery("select value from StoredProperty where key = ?")
                    .setParameter(1, key).getSingleResult();
        } catch (NoResultException nrex) {
            // A missing key yields null, the same result as a key stored with a null value.
            return null;
        }
    }

    public synchronized static void setProperty(String key, String value) {
        // Lookup by primary key decides between updating the existing row and creating a new one;
        // save persists either.
        StoredProperty sp = findById(key);
        if (sp == null) {
            sp = new StoredProperty();
            sp.key = key;
        }
        sp.value = value;
        sp.save();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
