/*
 * Records a comparison between two versions, with reviewer comments attached to individual diff
 * items identified by an int descriptor. findByVersions looks up the comparison for an ordered
 * pair, and findDiffItemCommentByDescriptor searches its loaded comments. The deleteAll methods
 * clear every comparison touching a version, removing comments before the diffs they point to and
 * then archive diffs.
 */
package models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import play.db.jpa.JPA;
import play.db.jpa.Model;

@Entity
public class Diff extends Model {
    @ManyToOne
    @JoinColumn(name = "fromVersionId", nullable = false)
    public Version fromVersion;

    @ManyToOne
    @JoinColumn(name = "toVersionId", nullable = false)
    public Version toVersion;

    @OneToMany(mappedBy = "diff")
    public List<DiffItemComment> diffItems;


    public Diff(Version fromVersion, Version toVersion) {
        this.diffItems = new ArrayList<DiffItemComment>();
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
    }

    /**
     * Direction matters: (a, b) and (b, a) are separate rows; first() yields null when none
     * exists.
     */
    public static Diff findByVersions(Version fromVersion, Version toVersion) {
        return find("from Diff where fromVersion = ? and toVersion = ?", fromVersion, toVersion).first();
    }

    /**
     * Linear scan of the loaded list; returns null when no comment carries that descriptor.
     */
    public DiffItemComment findDiffItemCommentByDescriptor(int diffItemDescriptor) {
        for (DiffItemComment diffItem : diffItems) {
            if (diffItem.descriptor == diffItemDescriptor) return diffItem;
        }
        return null;
    }

    /**
     * Comment rows are removed first because they reference Diff ids; both queries match the
     * version on either side of the comparison.
     */
    public static void deleteAll(Version version) {
        // Delete all diff item comments
        JPA.em()
                .createNativeQuery("delete from DiffItemComment where diff in (select id from Diff where toVersionId = ? or fromVersionId = ?)")
                .setParameter(1, version.id)
                .setParameter(2, version.id)
                .executeUpdate();

        // Delete all diffs
        JPA.em()
                .createNativeQuery("delete from Diff where fromVersionId = ? or toVersionId = ?")
                .setParameter(1, version.id)
                .setParameter(2, version.id)
                .executeUpdate();

        // Delete all archive diff
        ArchiveDiff.delete(version);
    }

    /**
     * Applies the per-version cleanup to each version of the application in turn.
     */
    public static void deleteAll(Application application) {
        for (Version version : application.versions) {
            deleteAll(version);
        }
    }
}
