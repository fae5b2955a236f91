package com.talnolio.liverebel.common;

/**
 * Named configuration lookup; callers pass the parameter name as a plain string.
 */
public interface ConfigurationSPI {

   /**
    * Returns value of config parameter by name.
    */
   public String getProperty(String name);
   
}
