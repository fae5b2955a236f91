package com.talnolio.liverebel.common.daemon.pub;

import java.net.InetSocketAddress;

/**
 * One routing pair: requests reaching the source socket of this daemon go to the target address.
 */
public class LrRoute {

   private final InetSocketAddress source;
   private final InetSocketAddress target;

   public LrRoute(InetSocketAddress source, InetSocketAddress target) {
      this.source = source;
      this.target = target;
   }

   public InetSocketAddress getSource() {
      return source;
   }

   public InetSocketAddress getTarget() {
      return target;
   }

   public String toString() {
      return source + " -> " + target;
   }

   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((source == null) ? 0 : source.hashCode());
      result = prime * result + ((target == null) ? 0 : target.hashCode());
      return result;
   }

   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null || getClass() != obj.getClass())
         return false;
      final LrRoute other = (LrRoute) obj;
      return (source == null ? other.source == null : source.equals(other.source))
         && (target == null ? other.target == null : target.equals(other.target));
   }
}
