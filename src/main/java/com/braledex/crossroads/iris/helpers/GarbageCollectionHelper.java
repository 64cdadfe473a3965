package com.braledex.crossroads.iris.helpers;

/**
 * <p>Helper methods for requesting the garbage collector.</p>
 */
public class GarbageCollectionHelper {

   /**
    * <p>Requests the garbage collector for memory!</p>
    */
   public static final void garbageCollect() {
      // Exceptions are swallowed so callers never fail; the JVM may ignore the request.
      try {
         System.gc();
      } catch (Exception e) {
         // ignore
      }
   }

}
