/*
 * Defines a fixed set of four routing states as singleton instances, each pairing an integer code
 * with a text label. Callers map between forms with getValue, getLabel or toString, and the static
 * valueOf, which turns a label back into the shared instance. Equality and hashing use only the
 * integer code.
 */
package com.talnolio.liverebel.common.daemon.pub;

public class LrRoutingStatus {
   
   public static final int VALUE_NO_ROUTING = 1;
   public static final int VALUE_DRAINING = 2;
   public static final int VALUE_ROUTING = 3;
   public static final int VALUE_RECLAIMING = 4;
   
   /**
    * These label strings are exactly what valueOf compares against, so renaming one changes which
    * text parses.
    */
   public static final LrRoutingStatus NO_ROUTING = new LrRoutingStatus(VALUE_NO_ROUTING, "NO_ROUTING");
   public static final LrRoutingStatus DRAINING = new LrRoutingStatus(VALUE_DRAINING, "DRAINING");
   public static final LrRoutingStatus ROUTING = new LrRoutingStatus(VALUE_ROUTING, "ROUTING");
   public static final LrRoutingStatus RECLAIMING = new LrRoutingStatus(VALUE_RECLAIMING, "RECLAIMING");
   //MUST BE UPDATED when adding new values
   
   private final int value;
   private final String label;
   
   private LrRoutingStatus(int value, String label) {
      this.value = value;
      this.label = label;
   }

   public int getValue() {
      return this.value;
   }

   public String getLabel() {
      return this.label;
   }
   
   public String toString() {
      return this.label;
   }
   
   /**
    * Compares the label case-sensitively against the four constants in turn, so "ROUTING" returns
    * the ROUTING instance while "routing" throws; a null label yields null rather than an
    * exception.
    */
   public static LrRoutingStatus valueOf(String label) {
      if (label == null) return null;
      if(label.equals(NO_ROUTING.getLabel())) {
         return NO_ROUTING;
      } else if(label.equals(DRAINING.getLabel())) {
         return DRAINING;
      } else if(label.equals(ROUTING.getLabel())) {
         return ROUTING;
      } else if(label.equals(RECLAIMING.getLabel())) {
         return RECLAIMING;
      } else {
         throw new IllegalArgumentException("unknown status value: " + label);
      }
   }

   /**
    * Hashes only the integer code, which keeps it consistent with equals; for example ROUTING
    * hashes to 31 * 1 + 3 = 34.
    */
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + value;
      return result;
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final LrRoutingStatus other = (LrRoutingStatus) obj;
      if (value != other.value)
         return false;
      return true;
   }
}
