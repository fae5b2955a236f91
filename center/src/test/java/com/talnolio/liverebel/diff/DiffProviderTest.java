package com.talnolio.liverebel.diff;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import com.talnolio.liverebel.diff.input.DiffClass;
import com.talnolio.liverebel.diff.input.DiffClasses;
import com.talnolio.liverebel.diff.input.DiffResource;
import com.talnolio.liverebel.diff.input.DiffVersion;
import com.talnolio.liverebel.diff.input.ResourceType;
import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Direction;
import com.talnolio.liverebel.diff.result.Event;
import com.talnolio.liverebel.diff.result.Level;

public class DiffProviderTest {

  private static final String A = "WEB-INF/classes/A.class";

  @Test
  public void removedMembersWarnAndAddedOnesInform() throws Exception {
    Version old = new Version().add(A, type("java/lang/Object", "f", "m")).add("r.txt", "one").add("gone.txt", "x");
    Version changed = new Version().add(A, type("java/lang/Object", "n")).add("r.txt", "two").add("new.txt", "y");
    DiffResult result = DiffProvider.process(old, changed);

    assertEquals(Level.WARNING, result.getMaxLevel());
    assertEquals("Partially compatible", Level.getCompatibility(result));
    DiffItem a = item(result, A);
    assertEquals(Direction.CHANGED, a.getDirection());
    assertEquals(Level.WARNING, level(a, "Field f I removed"));
    assertEquals(Level.WARNING, level(a, "Method m()V removed"));
    assertEquals(Level.INFO, level(a, "Method n()V added"));
    assertEquals(Direction.ADDED, item(result, "new.txt").getDirection());
    assertEquals(Direction.REMOVED, item(result, "gone.txt").getDirection());
    assertEquals(Level.INFO, item(result, "r.txt").getMaxLevel());
    assertEquals("only WARNING and up", 1, result.getItems(Level.WARNING).size());

    DiffResult reverse = result.getReverse();
    assertSame(result, reverse.getReverse());
    assertEquals(Level.WARNING, level(item(reverse, A), "Method n()V removed"));
    assertEquals(Direction.REMOVED, item(reverse, "new.txt").getDirection());
  }

  @Test
  public void aChangedHierarchyIsIncompatibleAndEqualVersionsHaveNoChanges() throws Exception {
    Version old = new Version().add(A, type("java/lang/Object"));
    DiffResult result = DiffProvider.process(old, new Version().add(A, type("java/lang/Thread")));
    assertTrue(result.isErrors());
    assertEquals("Incompatible", Level.getCompatibility(result));

    DiffResult none = DiffProvider.process(old, new Version().add(A, type("java/lang/Object")));
    assertFalse(none.isChanges());
    assertEquals(Level.NOP, none.getMaxLevel());
    assertEquals("No changes", Level.getCompatibility(none));
  }

  @Test
  public void bodiesAloneAreCompatibleWhileInterfacesModulesAndLibrariesAreNot() throws Exception {
    Version old = new Version().add(A, body(1)).add("WEB-INF/classes/B.class", type("java/lang/Object"))
        .add(new Resource("lib.jar", new byte[] { 1 }) {
          public boolean isArchive() {
            return true;
          }

          public boolean isManaged() {
            return false;
          }
        });
    DiffResult bodies = DiffProvider.process(old, new Version().add(A, body(2)).add("WEB-INF/classes/B.class",
        type("java/lang/Object")).add(old.resources.get("lib.jar")));
    assertEquals(Level.INFO, level(item(bodies, A), "Method bodies changed"));
    assertEquals("Compatible", Level.getCompatibility(bodies));

    Version changed = new Version().add(A, body(1, "java/io/Serializable")).add(new Resource("lib.jar", new byte[] { 2 }) {
      public boolean isArchive() {
        return true;
      }
    }).add(new Resource("web.war", new byte[0]) {
      public boolean isArchive() {
        return true;
      }

      public boolean isModule() {
        return true;
      }
    });
    DiffResult result = DiffProvider.process(old, changed);
    assertEquals(Level.ERROR, level(item(result, A), "Interface java.io.Serializable added"));
    assertEquals(Level.WARNING, level(item(result, "WEB-INF/classes/B.class"), "Class removed"));
    assertEquals(Level.WARNING, level(item(result, "lib.jar"), "Library changed"));
    assertEquals(Level.ERROR, level(item(result, "web.war"), "Module added"));
    assertEquals(Level.ERROR, level(item(result.getReverse(), "web.war"), "Module removed"));
    assertTrue(Level.ERROR.compareTo(Level.WARNING) > 0 && Level.WARNING.compareTo(Level.INFO) > 0
        && Level.INFO.compareTo(Level.NOP) > 0);
  }

  /** A class A whose method m() returns n, with the given interfaces. */
  private static byte[] body(int n, String... interfaces) {
    ClassWriter cw = new ClassWriter(0);
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "A", null, "java/lang/Object", interfaces);
    org.objectweb.asm.MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC, "m", "()I", null, null);
    m.visitCode();
    m.visitIntInsn(Opcodes.BIPUSH, n);
    m.visitInsn(Opcodes.IRETURN);
    m.visitMaxs(1, 1);
    m.visitEnd();
    cw.visitEnd();
    return cw.toByteArray();
  }

  private static Level level(DiffItem item, String description) {
    for (Event event : item.getEvents()) {
      if (event.getDescription().equals(description)) {
        return event.getLevel();
      }
    }
    fail(description + " not in " + item.getPath());
    return null;
  }

  private static DiffItem item(DiffResult result, String path) {
    for (DiffItem item : result.getItems(null)) {
      if (item.getPath().equals(path)) {
        return item;
      }
    }
    fail(path + " not found");
    return null;
  }

  /** A class A with the superclass, the int fields (lower-case names) and the methods (others). */
  private static byte[] type(String superName, String... members) {
    ClassWriter cw = new ClassWriter(0);
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "A", null, superName, null);
    for (String member : members) {
      if (member.equals("f")) {
        cw.visitField(Opcodes.ACC_PUBLIC, member, "I", null, null).visitEnd();
      } else {
        cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, member, "()V", null, null).visitEnd();
      }
    }
    cw.visitEnd();
    return cw.toByteArray();
  }

  private static class Version implements DiffVersion {
    private final Map<String, Resource> resources = new HashMap<String, Resource>();

    Version add(String path, String content) throws Exception {
      return add(path, content.getBytes("UTF-8"));
    }

    Version add(String path, byte[] content) {
      return add(new Resource(path, content));
    }

    Version add(Resource resource) {
      resources.put(resource.getFullPath(), resource);
      return this;
    }

    public Collection<? extends DiffResource> getRoots() {
      return resources.values();
    }

    public DiffResource getResource(String path) {
      return resources.get(path);
    }

    public DiffClass getClass(String path) {
      DiffClasses classes = DiffClassesFactory.getClasses(this, "WAR", null, "test");
      return classes.getClass(path);
    }
  }

  private static class Resource implements DiffResource {
    private final String path;
    private final byte[] content;

    Resource(String path, byte[] content) {
      this.path = path;
      this.content = content;
    }

    public String getFullPath() {
      return path;
    }

    public String getName() {
      return path.substring(path.lastIndexOf('/') + 1);
    }

    public long getSize() {
      return content.length;
    }

    public long getCrc() {
      return java.util.Arrays.hashCode(content);
    }

    public ResourceType getType() {
      return isClass() ? ResourceType.CLASS : ResourceType.RESOURCE;
    }

    public boolean isDirectory() {
      return false;
    }

    public boolean isArchive() {
      return false;
    }

    public boolean isClass() {
      return path.endsWith(".class");
    }

    public boolean isModule() {
      return false;
    }

    public boolean isManaged() {
      return true;
    }

    public Collection<? extends DiffResource> getChildren() {
      return Collections.emptyList();
    }

    public byte[] getContent() {
      return content;
    }

    public boolean contentEquals(DiffResource resource) {
      return java.util.Arrays.equals(content, resource.getContent());
    }

    public Date getLastModified() {
      return null;
    }

    public int getLevel() {
      return 1;
    }
  }
}
