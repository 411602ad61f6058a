package net.cp.locator;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A Reference to a Cacheable object.
 */
class CacheableReference extends SoftReference {

   /** The Cacheable object's ID. */
   private final Object id;

   /**
    * CacheableReference constructor.
    * @param cacheable The object to create a soft reference to.
    * @param queue The reference queue to be notified after the <code>referent</code>
    * is GC-ed.
    */
   public CacheableReference(Cacheable cacheable, ReferenceQueue queue) {
      // Registering with the queue makes the collector enqueue this reference once the referent is
      // cleared.
      super(cacheable, queue);

      // Save off the id so we can retrieve it after the referent has expired.
      id = cacheable.getCacheID();
   }

   /**
    * Gets the Cacheable object ID.
    * @return the ID.
    */
   public Object getID() {
      // Still valid after get() returns null; the cleaner uses it to find the map entry.
      return id;
   }
}
