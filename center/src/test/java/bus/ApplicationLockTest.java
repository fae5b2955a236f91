package bus;

import static org.junit.Assert.*;

import org.junit.Test;

public class ApplicationLockTest {

  @Test(timeout = 10000)
  public void unlockAllReleasesTheLocksItTookWhenAnotherThreadAddsAnId() throws Exception {
    ApplicationLock.lock("shop");
    ApplicationLock.unlock("shop");
    ApplicationLock.lockAll();
    Thread upload = new Thread() {
      public void run() {
        ApplicationLock.lock("blog");
        ApplicationLock.unlock("blog");
      }
    };
    upload.start();
    upload.join();
    ApplicationLock.unlockAll();

    Thread other = new Thread() {
      public void run() {
        ApplicationLock.lock("shop");
        ApplicationLock.unlock("shop");
      }
    };
    other.start();
    other.join(5000);
    assertFalse("shop is free again", other.isAlive());
  }
}
