package models.util;

import static models.util.ArchiveScannerImpl.ArchiveNotManagedReason.NOT_A_LIBRARY;
import static models.util.ArchiveScannerImpl.ArchiveNotManagedReason.NOT_A_MODULE;
import static models.util.ArchiveScannerImpl.canBeManagedArchive;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ArchiveScannerImplTest {

  @Test
  public void modulesOfAnEarAndLibrariesAreManaged() {
    assertNull(canBeManagedArchive("web.war", "ear", Arrays.asList("web.war")));
    assertEquals(NOT_A_MODULE, canBeManagedArchive("tool.jar", "ear", Arrays.asList("web.war")));
    assertNull("no module list: every top-level archive", canBeManagedArchive("tool.jar", "ear", null));
    assertNull(canBeManagedArchive("lib/util.jar", "ear", null));
    assertNull(canBeManagedArchive("web.war/WEB-INF/lib/util.jar", "ear", null));
    assertNull(canBeManagedArchive("WEB-INF/lib/util.jar", "war", null));
    assertEquals(NOT_A_LIBRARY, canBeManagedArchive("tool.jar", "war", null));
    assertEquals(NOT_A_LIBRARY, canBeManagedArchive("WEB-INF/other/util.jar", "war", null));
  }
}
