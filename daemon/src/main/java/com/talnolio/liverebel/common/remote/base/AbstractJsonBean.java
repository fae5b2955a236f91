/*
 * Base class for JSON-serialisable beans: subclasses implement writeJSONString(Writer), and this
 * class builds toJSONString by writing into a StringWriter, and toString as the simple class name
 * followed by that JSON.
 */
package com.talnolio.liverebel.common.remote.base;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONAware;
import org.json.simple.JSONStreamAware;

public abstract class AbstractJsonBean implements JSONAware, JSONStreamAware {
  
  @Override
  public String toJSONString() {
    int magicBufferSize = 256;
    StringWriter sw = new StringWriter(magicBufferSize);
    try {
      writeJSONString(sw);
    }
    catch (IOException e) {
      throw new RuntimeException("should never happen", e);
    }
    return sw.getBuffer().toString();
  }

  @Override
  public String toString() {
    return getSimpleClassName()+" "+toJSONString();
  }

  private String getSimpleClassName(){
    String className = getClass().getName();
    // Example: "com.x.Foo" gives "Foo"; a class name without a dot is returned whole.
    int dotPos = className.lastIndexOf('.');
    if (dotPos > -1) {
      return className.substring(dotPos+1);
    }
    else {
      return className;
    }
  }
}
