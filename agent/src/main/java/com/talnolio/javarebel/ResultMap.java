package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The errors of activation steps, as the Command Center reads them (bus.task.ActivationResult):
 * errors make a step fail, critical errors also stop the whole update.
 */
public class ResultMap {

  private final List errors = new ArrayList();
  private final List criticalErrors = new ArrayList();

  public void addError(String error) {
    errors.add(error);
  }

  public void addCriticalError(String error) {
    criticalErrors.add(error);
  }

  public boolean isOk() {
    return errors.isEmpty() && criticalErrors.isEmpty();
  }

  /**
   * A new map, to which callers may add.
   */
  public Map toMap() {
    Map result = new HashMap();
    result.put("errors", new ArrayList(errors));
    result.put("criticalErrors", new ArrayList(criticalErrors));
    return result;
  }
}
