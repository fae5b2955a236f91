/*
 * Persistent comment on a Diff, stored through Play's JPA Model base, which supplies the id and
 * the save and find methods. Each row must point at its Diff through the non-null "diff" join
 * column. The other fields are public and mirrored by plain getters and setters, so callers can
 * use either form.
 */
package models;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import play.db.jpa.Model;

@Entity
public class DiffItemComment extends Model {

    /**
     * Many comments can share one Diff. The join column is declared NOT NULL, so diff must be set
     * before the comment is saved.
     */
    @ManyToOne
    @JoinColumn(name = "diff", nullable = false)
    public Diff diff;

    public int descriptor;

    /**
     * New comments start unapproved until setApproved(true) is called.
     */
    public boolean approved = false;

    public String comment;

    public String author;

    public String description;

    /**
     * Not filled in automatically here; it stays null unless a caller sets it.
     */
    public Date lastUpdated;

    public Diff getDiff() {
        return diff;
    }

    public void setDiff(Diff diff) {
        this.diff = diff;
    }

    public int getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(int descriptor) {
        this.descriptor = descriptor;
    }

    public boolean getApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String toString() {
        // Appends diff through the Diff's own toString, so that object's output is embedded here.
        // Unset object fields print as "null".
        StringBuilder builder = new StringBuilder("DiffItemComment [diff=");
        builder.append(diff);
        builder.append(", descriptor=");
        builder.append(descriptor);
        builder.append(", approved=");
        builder.append(approved);
        builder.append(", comment=");
        builder.append(comment);
        builder.append(", author=");
        builder.append(author);
        builder.append(", description=");
        builder.append(description);
        builder.append(", lastUpdated=");
        builder.append(lastUpdated);
        builder.append("]");
        return builder.toString();
    }
}
