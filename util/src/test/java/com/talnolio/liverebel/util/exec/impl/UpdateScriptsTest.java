package com.talnolio.liverebel.util.exec.impl;

import static org.junit.Assert.*;
import static org.zeroturnaround.zip.ZipUtilTest.zip;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.ScriptExecutionUtil;
import com.talnolio.liverebel.util.exec.UpdateScriptStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateScriptsTest {

  private static final String P = ArchiveBasedUpdateScriptStore.DEFAULT_ENTRY_PATH_PREFIX;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static List<String> sources(Collection scripts) throws Exception {
    List<String> result = new ArrayList<String>();
    for (Iterator it = scripts.iterator(); it.hasNext();) {
      result.add(((Script) it.next()).getSourceString());
    }
    return result;
  }

  private static void assertFails(Runnable r) {
    try {
      r.run();
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void runsScriptsFromArchive() throws Exception {
    File archive = zip(tmp.newFile("app.war"),
        P + "after_update/run.sh", "echo ran; echo twice",
        P + "after_update/README", "not a script",
        P + "after_update/notes.txt", "not a script",
        P + "after_update-undo/undo.sh", "echo undone",
        P + "check-server/c.sh", "echo checked",
        "WEB-INF/web.xml", "<web-app/>");
    UpdateScriptStore store = new ArchiveBasedUpdateScriptStore(null, archive);

    Collection scripts = store.getScripts(ScriptEventType.AFTER_UPDATE, false);
    assertEquals(1, scripts.size());
    Script script = (Script) scripts.iterator().next();
    assertEquals("run.sh", script.getName());
    assertEquals("ran\ntwice\n", ScriptExecutionUtil.execute(tmp.getRoot(), null, script));

    assertEquals(Arrays.asList("echo undone"), sources(store.getUndoScripts(ScriptEventType.AFTER_UPDATE, false)));
    assertEquals(Arrays.asList("echo checked"), sources(store.getScripts(ScriptEventType.CHECK, false)));
    assertTrue(store.getScripts(ScriptEventType.FINALLY, false).isEmpty());
  }

  @Test
  public void archiveStoreKeepsOnlyNewScriptsAndAlways() throws Exception {
    File old = zip(tmp.newFile("old.war"), P + "after_update/a.sh", "a", P + "after_update/always/b.sh", "b");
    File neu = zip(tmp.newFile("new.war"), P + "after_update/a.sh", "a", P + "after_update/always/b.sh", "b2", P + "after_update/c.sh", "c");
    UpdateScriptStore diff = new ArchiveBasedUpdateScriptStore(old, neu);
    assertEquals(Arrays.asList("b2", "c"), sources(diff.getScripts(ScriptEventType.AFTER_UPDATE, false)));

    // With no new archive the old one is read whole.
    UpdateScriptStore oldOnly = new ArchiveBasedUpdateScriptStore(old, null, P, true);
    assertEquals(Arrays.asList("a", "b"), sources(oldOnly.getScripts(ScriptEventType.AFTER_UPDATE, true)));

    assertFails(new Runnable() {
      public void run() {
        new ArchiveBasedUpdateScriptStore(null, null).getScripts(ScriptEventType.INIT, true);
      }
    });
    assertFails(new Runnable() {
      public void run() {
        new ArchiveBasedUpdateScriptStore(null, null, "no/slash", false);
      }
    });
  }

  @Test
  public void readsDescription() throws Exception {
    File archive = zip(tmp.newFile("app.war"), "run.sh", "echo archived");
    File file = tmp.newFile("f.sh");
    String json = "{\"global\": [{\"event\": \"before_update\", \"script\": {\"type\": \"inlined\", \"entry\": \"echo a\", \"timeout\": \"200\"},"
        + " \"undoscript\": {\"type\": \"INLINED\", \"entry\": \"echo undo\"}}],"
        + " \"onServer\": [{\"event\": \"AFTER_START\", \"script\": {\"type\": \"archive\", \"entry\": \"" + archive + "!/run.sh\"}},"
        + " {\"event\": \"after_start\", \"script\": {\"type\": \"file\", \"entry\": \"" + file + "\"}}]}";
    MapBasedUpdateScriptStore store = UpdateScriptStoreDescription.parse(json);
    assertEquals(json, store.getDescription());

    Script script = (Script) store.getScripts(ScriptEventType.BEFORE_UPDATE, true).iterator().next();
    assertEquals(200, script.getTimeout());
    assertEquals(Arrays.asList("echo undo"), sources(store.getUndoScripts(ScriptEventType.BEFORE_UPDATE, true)));
    assertTrue(store.getScripts(ScriptEventType.BEFORE_UPDATE, false).isEmpty());
    Collection onServer = store.getScripts(ScriptEventType.AFTER_START, false);
    assertEquals("echo archived", sources(onServer).get(0));
    assertTrue(((Script) new ArrayList(onServer).get(1)).hasValidSource());

    String[] bad = { "[]", "{\"global\": [{\"event\": \"pre_start\", \"script\": {\"type\": \"inlined\", \"entry\": \"x\"}}]}",
        "{\"global\": [{\"event\": \"INIT\", \"script\": {\"type\": \"archive\", \"entry\": \"a.war\"}}]}",
        "{\"global\": [{\"event\": \"INIT\", \"script\": {\"type\": \"inlined\", \"entry\": \"x\", \"timeout\": \"soon\"}}]}" };
    for (final String text : bad) {
      assertFails(new Runnable() {
        public void run() {
          UpdateScriptStoreDescription.parse(text);
        }
      });
    }
  }

  @Test
  public void findsTypesUnderATurkishDefaultLocale() throws Exception {
    File archive = zip(tmp.newFile("app.war"), P + "init/i.sh", "echo init");
    Locale locale = Locale.getDefault();
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      assertSame(ScriptEventType.INIT, ScriptEventType.valueOf("init"));
      assertEquals(Arrays.asList("echo init"), sources(new ArchiveBasedUpdateScriptStore(null, archive).getScripts(ScriptEventType.INIT, false)));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void scriptFailsOnExitCodeAndTimeout() throws Exception {
    try {
      ScriptExecutionUtil.execute(tmp.getRoot(), null, new Script("s", new StringScriptSource("exit 3")));
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage().contains("3"));
    }
    long start = System.currentTimeMillis();
    try {
      ScriptExecutionUtil.execute(tmp.getRoot(), null, new Script("s", new StringScriptSource("exec sleep 20"), 1));
      fail();
    } catch (TimeoutException expected) {
    }
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
