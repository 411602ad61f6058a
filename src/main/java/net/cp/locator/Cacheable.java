package net.cp.locator;

/**
 * Interface representing something that can be stored in a Cache.
 */
interface Cacheable {

   /**
    * Gets an ID that can be used to identify this object in the cache.
    * @return the cache ID.
    */
   public Object getCacheID();
}
