package com.talnolio.liverebel.common.daemon.pub;

/**
 * Type-safe set of socket blocking states, in the manner of LrRoutingStatus. Instances are compared
 * by their int value, and the label is the text form that valueOf parses back.
 */
public class LrBlockingStatus {

   public static final int VALUE_UNBLOCKED = 1;
   public static final int VALUE_TRYING_TO_BLOCK = 2;
   public static final int VALUE_BLOCKED = 3;

   public static final LrBlockingStatus UNBLOCKED = new LrBlockingStatus(VALUE_UNBLOCKED, "UNBLOCKED");
   public static final LrBlockingStatus TRYING_TO_BLOCK = new LrBlockingStatus(VALUE_TRYING_TO_BLOCK, "TRYING_TO_BLOCK");
   public static final LrBlockingStatus BLOCKED = new LrBlockingStatus(VALUE_BLOCKED, "BLOCKED");

   private final int value;
   private final String label;

   private LrBlockingStatus(int value, String label) {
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
    * Null gives null, and an unknown label throws IllegalArgumentException.
    */
   public static LrBlockingStatus valueOf(String label) {
      if (label == null) return null;
      if (label.equals(UNBLOCKED.getLabel())) {
         return UNBLOCKED;
      } else if (label.equals(TRYING_TO_BLOCK.getLabel())) {
         return TRYING_TO_BLOCK;
      } else if (label.equals(BLOCKED.getLabel())) {
         return BLOCKED;
      } else {
         throw new IllegalArgumentException("unknown status value: " + label);
      }
   }

   public int hashCode() {
      return 31 + value;
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null || getClass() != obj.getClass())
         return false;
      return value == ((LrBlockingStatus) obj).value;
   }
}
