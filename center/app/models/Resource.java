/*
 * Persists one entry of a version's archive tree (a file, directory, class or nested archive) with
 * its path, size, checksum and links to its parent entry and enclosing archive, and serves it to
 * diffing through DiffResource. Static finders and bulk deletes run JPA queries keyed by version,
 * path or parent. Content access resolves the version's archive file, works out the entry's path
 * inside it, and unpacks the bytes through the per-instance ZipHelper or ZipUtil. Large entries
 * are streamed through a capped in-memory buffer for viewing.
 */
package models;

import com.talnolio.liverebel.diff.input.DiffResource;
import com.talnolio.liverebel.diff.input.ResourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import models.util.ArchiveScannerImpl;
import models.util.SimpleZipHelper;
import models.util.ZipHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.zeroturnaround.zip.ZipUtil;

import play.Play;
import play.db.jpa.JPA;
import play.db.jpa.Model;
import play.i18n.Messages;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"version_id", "fullPath"}))
public class Resource extends Model implements DiffResource {
  private static final int PAGE_SIZE = 1000;

  @ManyToOne
  public Version version;

  /**
   * A link to the parent resource or <code>null</code> if there is no parent.
   */
  @ManyToOne
  @JoinColumn
  public Resource parent;

  /** resourceType=ARCHIVE */
  @ManyToOne
  @JoinColumn(name = "archive")
  public Resource archive;

  /**
   * Full path (xxx/yyy) of the resource.
   */
  public String fullPath;

  public long size;

  public long crc;

  public Date lastModified;

  public String name;

  public ResourceType type;

  public boolean isModule;

  /**
   * Indicates whether resource is managed.
   */
  public boolean isManaged;

  /**
   * Path to the resource within its immediate parent
   */
  public String originalPath;

  // Not persisted, so each instance JPA loads starts with the shared SimpleZipHelper; setZipHelper
  // or setHelper replaces it.
  @Transient
  public ZipHelper helper = SimpleZipHelper.getInstance();

  public Resource() {
  }

  public static Resource findByName(Version v, final String fullPath) {
    return findByName(v.id, fullPath);
  }

  // Returns null when no row matches, because NoResultException is swallowed.
  public static Resource findByName(final String versionId, final String fullPath) {
    Resource r = null;
    try {
      final Query q = JPA.em().createQuery("from Resource where version.id = ? and fullPath = ?").setParameter(1, versionId).setParameter(2, fullPath);
      r = (Resource)q.getSingleResult();
    } catch (NoResultException e) {
    }
    return r;
  }

  public static List<Resource> findAllOrdered(final Version v) {
    return find("from Resource where version = ? order by fullPath", v).fetch();
  }

  public static List<Resource> findByParent(final Long parentId) {
    return find("from Resource where parent.id = ? order by name", parentId).fetch();
  }

  public static List<Resource> findParentless(final String versionId) {
    return find("from Resource where version.id = ? and parent = null order by name", versionId).fetch();
  }

  // Builds a user-facing reason why an archive is not managed, and throws for any non-archive
  // resource.
  public String getWarningMessage() {
    if (!isArchive())
      throw new RuntimeException("supposed to be used only for archives");

    final List<String> modulePaths = findModulePaths(version);
    // An empty module list is passed as null rather than as an empty list.
    final ArchiveScannerImpl.ArchiveNotManagedReason archiveNotManagedReason = ArchiveScannerImpl.canBeManagedArchive(fullPath, version.application.type, modulePaths.isEmpty() ? null : modulePaths);
    // When the scanner gives no reason, the text falls back to the missing LiveRebel XML message.
    final String description = Messages.get(archiveNotManagedReason != null ? archiveNotManagedReason.getMessageKey() : "resource.archive.notmanaged.missingLiveRebelXml");
    return Messages.get("resource.archive.notmanaged") + ' ' + description;
  }

  public static List<String> findModulePaths(final Version v) {
    return find("select fullPath from Resource where version = ? and isModule = true order by fullPath", v).fetch();
  }

  public static void deleteAll(final Application app) {
    // The archive and parent links point at other Resource rows, so they are cleared first so the
    // delete is not held back by references between rows that are removed together.
    JPA.em().createNativeQuery("update Resource set archive = null, parent_id = null where version_id in (select id from Version where application = ?)").setParameter(1, app.id).executeUpdate();
    JPA.em().createNativeQuery("delete from Resource where version_id in (select id from Version where application = ?)").setParameter(1, app.id).executeUpdate();
  }

  public static void deleteAll(final Version version) {
    JPA.em().createNativeQuery("update Resource set archive = null, parent_id = null where version_id = :version_id").setParameter("version_id", version.id).executeUpdate();
    JPA.em().createNativeQuery("delete from Resource where version_id = :version_id").setParameter("version_id", version.id).executeUpdate();
  }

  public String getFullPath() {
    return fullPath;
  }

  public String getName() {
    return name;
  }

  public boolean isImage() {
    String ext = getExtension();
    if (ext == null) {
      return false;
    }
    ext = ext.toLowerCase();
    if (ext.equals("jpg")) {
      return true;
    }
    if (ext.equals("jpeg")) {
      return true;
    }
    if (ext.equals("gif")) {
      return true;
    }
    if (ext.equals("png")) {
      return true;
    }
    return false;
  }

  // Unknown extensions return the lowercased extension itself, not a MIME type; null comes back
  // only when the name has no dot.
  public String getMimeType() {
    String ext = getExtension();
    if (ext == null) {
      return null;
    }
    ext = ext.toLowerCase();
    if (ext.equals("jpg")) {
      return "image/jpeg";
    }
    if (ext.equals("jpeg")) {
      return "image/jpeg";
    }
    if (ext.equals("gif")) {
      return "image/gif";
    }
    if (ext.equals("png")) {
      return "image/png";
    }
    if (ext.equals("svg")) {
      return "image/svg+xml";
    }
    if (ext.equals("txt")) {
      return "text/plain";
    }
    if (ext.equals("css")) {
      return "text/css";
    }
    if (ext.equals("xml")) {
      return "text/xml";
    }
    if (ext.equals("html")) {
      return "text/html";
    }
    if (ext.equals("htm")) {
      return "text/html";
    }
    if (ext.equals("rtf")) {
      return "text/richtext";
    }
    if (ext.equals("csv")) {
      return "text/csv";
    }
    if (ext.equals("js")) {
      return "application/javascript";
    }
    if (ext.equals("json")) {
      return "application/json";
    }
    if (ext.equals("doc")) {
      return "application/msword";
    }
    if (ext.equals("xls")) {
      return "application/vnd.ms-excel";
    }
    return ext;
  }

  // Takes the text after the last dot, so "a.tar.gz" gives "gz" and "Makefile" gives null.
  public String getExtension() {
    final int pos = name.lastIndexOf('.');
    if (pos == -1) {
      return null;
    }
    return name.substring(pos + 1);
  }

  public long getSize() {
    return size;
  }

  public long getCrc() {
    return crc;
  }

  public ResourceType getType() {
    return type;
  }

  public String getTypeForHumans() {
    // For example, a type printed as "ARCHIVE" becomes "Archive", and a null type gives
    // "Resource".
    return type == null ? "Resource" : WordUtils.capitalize(type.toString().toLowerCase());
  }

  public boolean isDirectory() {
    return ResourceType.DIRECTORY.equals(type);
  }

  public boolean isArchive() {
    return ResourceType.ARCHIVE.equals(type);
  }

  public boolean isClass() {
    return ResourceType.CLASS.equals(type);
  }

  public boolean isModule() {
    return isModule;
  }

  public boolean isManaged() {
    return isManaged;
  }

  public int getLevel() {
    // Counts slashes plus one, so "a/b/c" is level 3 and a path without a slash is level 1.
    return StringUtils.countMatches(fullPath, "/") + 1;
  }

  public interface ResourceCallback {
    public void process(Resource r);
  }

  /**
   * Returns the path that needs to be used for unpacking
   * the entry.
   */
  private String getEntryName() {
    // An explicit originalPath takes precedence over any derived path.
    String result = originalPath;

    if (result == null) {
      if (this.archive != null && this.archive.originalPath != null) {
        // Swaps the archive's stored fullPath prefix for its originalPath: archive fullPath
        // "app.war/lib/a.jar", originalPath "lib/a.jar" and fullPath "app.war/lib/a.jar/x/Y.class"
        // give "lib/a.jar/x/Y.class".
        result = this.archive.originalPath + fullPath.substring(archive.fullPath.length());
      } else {
        result = fullPath;
      }
    }

    if (isDirectory()) {
      // Directory entries are looked up by name with a trailing slash.
      result += "/";
    }

    return result;
  }

  // Reads the whole entry into memory through the instance's helper, with no size cap.
  public byte[] getContent() {
    final File f = this.version.getArchive().getFile(this);
    return helper.unpackEntry(f, getEntryName());
  }

  // Read once when the class loads, from the "resource.view.size.max" property, with 1049000 as
  // the default.
  private static final long MAX_RESOURCE_VIEW_SIZE = Long.valueOf(Play.configuration.getProperty("resource.view.size.max", "1049000"));

  public byte[] getContentLimited() {
    final File f = this.version.getArchive().getFile(this);

    // The choice between full and truncated reading uses the stored size field, not the entry's
    // actual length.
    final long actualLength = size;

    if (actualLength <= MAX_RESOURCE_VIEW_SIZE) {
      // Small entries are unpacked straight from the archive with ZipUtil, bypassing the helper.
      return ZipUtil.unpackEntry(f, getEntryName());
    } else {
      FileInputStream fis = null;
      File tmpFile = null;
      try {
        // Large entries are first unpacked to a temporary file so they can be streamed instead of
        // loaded at once.
        tmpFile = getTempFile();
        fis = new FileInputStream(tmpFile);

        TruncatingBOS bos = new TruncatingBOS(MAX_RESOURCE_VIEW_SIZE);
        IOUtils.copy(fis, bos);

        // Must come after the copy, because the suffix is written only if some write overflowed,
        // and %d receives the count of bytes dropped.
        bos.setExceededSuffix("\n\n!!!!!!!!!!!!!!!!!!!!!!! Truncated %d bytes from the original file !!!!!!!!!!!!!!!!!!!!!!!");
        return bos.toByteArray();
      } catch(IOException e) {
        throw new RuntimeException("Failed to create temp file", e);
      } finally {
        IOUtils.closeQuietly(fis);

        if(tmpFile != null) {
          // If the immediate delete fails, the file is left for removal at JVM exit.
          if(!tmpFile.delete()) {
            tmpFile.deleteOnExit();
          }
        }
      }
    }
  }

  // Unpacks the entry into a new temporary file named after the archive, and the caller is
  // expected to delete it. deleteOnExit is only a fallback.
  public File getTempFile() {
    final File f = this.version.getArchive().getFile(this);

    try {
      File tmpFile = File.createTempFile("res_" + f.getName(), ".tmp");
      tmpFile.deleteOnExit();
      ZipUtil.unpackEntry(f, getEntryName(), tmpFile);
      return tmpFile;
    } catch (IOException e) {
      throw new RuntimeException("Failed to execute file callback", e);
    }
  }

  // Keeps at most maxLength bytes and counts every byte beyond that. The no-argument constructor
  // leaves maxLength at 0, so it counts all input as truncated.
  public class TruncatingBOS extends ByteArrayOutputStream {
    private long bytesWritten;
    private long truncatedBytes;
    private boolean lengthExceeded;
    private long maxLength;

    public TruncatingBOS(final long maxLength) {
      this.maxLength = maxLength;
    }

    public TruncatingBOS() {
    }

    @Override
    public void write(byte[] b, int off, int len) {
      // With maxLength 10, bytesWritten 8 and len 5, the total is 13, so 3 bytes are over the
      // limit and only 2 are stored. A later write of 4 stores nothing and raises the truncated
      // count from 3 to 7.
      final long newBytesToWrite = this.bytesWritten + len;
      long actualNewBytesToWrite = len;

      long bytesOverLimit = 0;
      if (newBytesToWrite > this.maxLength) {
        bytesOverLimit = newBytesToWrite - this.maxLength;
        actualNewBytesToWrite = len - bytesOverLimit;
        this.lengthExceeded = true;
      }

      // Once the limit is reached this is skipped, and since bytesOverLimit then equals len, the
      // whole chunk is counted as truncated.
      if (this.bytesWritten < this.maxLength) {
        super.write(b, off, (int)actualNewBytesToWrite);
        bytesWritten += actualNewBytesToWrite;
      }
      truncatedBytes += bytesOverLimit;
    }

    /**
     * @param suffix String template, as required by {@link String#format(String, Object...)}
     */
    public void setExceededSuffix(final String suffix) {
      if (lengthExceeded) {
        try {
          byte[] bytes = String.format(suffix, truncatedBytes).getBytes("UTF-8");
          // Written through super.write so the suffix bypasses the length cap and is always
          // appended in full.
          super.write(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
          // Should never happen.
          throw new RuntimeException("Failed to get bytes from string '" + suffix + "'", e);
        }
      }
    }
  }

  // Expects the argument to be a Resource, and the cast throws for any other DiffResource
  // implementation.
  public boolean contentEquals(final DiffResource resource) {
    return contentEquals((Resource)resource);
  }

  public boolean contentEquals(final Resource r) {
    final File f1 = this.version.getArchive().getFile(this);
    final File f2 = r.version.getArchive().getFile(r);

    try {
      // Each side uses its own version's archive file and entry path, so resources from different
      // versions can be compared.
      return helper.entryEquals(f1, f2, this.getEntryName(), r.getEntryName());
    } catch (RuntimeException e) {
      // Wraps helper failures with both entry paths and archive files so the failing pair can be
      // identified.
      throw new IllegalStateException(String.format("Failed to compare %s at %s and %s at %s:", this.getEntryName(), f1, r.getEntryName(), f2), e);
    }
  }

  public Collection<Resource> getChildren() {
    // Passes this resource's helper down to the freshly loaded children, which would otherwise
    // each carry the default helper.
    return setZipHelper(findByParent(id), helper);
  }

  // Accepts null and returns its argument, so it can wrap a finder call directly.
  public static Resource setZipHelper(final Resource resource, final ZipHelper helper) {
    if (resource != null) {
      resource.helper = helper;
    }
    return resource;
  }

  // Changes each element in place and returns the same collection, and a null collection passes
  // through unchanged.
  public static Collection<Resource> setZipHelper(final Collection<Resource> resources, final ZipHelper helper) {
    if (resources != null) {
      for (final Resource child : resources) {
        child.helper = helper;
      }
    }
    return resources;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version v) {
    version = v;
  }

  public Resource getParent() {
    return parent;
  }

  public void setParent(Resource p) {
    parent = p;
  }

  public Resource getArchive() {
    return archive;
  }

  public void setArchive(Resource a) {
    archive = a;
  }

  public void setFullPath(String fp) {
    fullPath = fp;
  }

  public void setSize(long s) {
    size = s;
  }

  public void setCrc(long crc) {
    this.crc = crc;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public void setLastModified(Date lm) {
    lastModified = lm;
  }

  public void setName(String n) {
    name = n;
  }

  public void setType(ResourceType t) {
    type = t;
  }

  public boolean getIsModule() {
    return isModule;
  }

  public void setIsModule(boolean im) {
    isModule = im;
  }

  public boolean getIsManaged() {
    return isManaged;
  }

  public void setIsManaged(boolean im) {
    isManaged = im;
  }

  public String getOriginalPath() {
    return originalPath;
  }

  public void setOriginalPath(String op) {
    originalPath = op;
  }

  public ZipHelper getHelper() {
    return helper;
  }

  public void setHelper(ZipHelper h) {
    helper = h;
  }

}
