package net.cp.locator;

import java.lang.ref.ReferenceQueue;
import java.util.Hashtable;
import java.util.Map;

/**
 * A simple thread-safe cache.
 */
class Cache {

   /** The logger. */
   private final Log log;

   /** The cache. */
   private final Map map = new Hashtable();

   /** Used to tell us when objects in the cache have been GC-ed. */
   private final ReferenceQueue queue = new ReferenceQueue();

   /** Set to true to shutdown this cache. */
   private volatile boolean exit = false;

   /** The cleaner thread, interrupted on shutdown. */
   private final Thread thread;

   /**
    * Runnable that wakes up and cleans out the map when references expire.
    */
   private final Runnable cleaner = new Runnable() {
      public void run() {
         while (!exit) {
            try {
               // Block until something is removed from the queue.  When that
               // happens, we know we have some entries that need to be removed
               // from the cache.
               CacheableReference ref = (CacheableReference) queue.remove();
               // The ID is kept on the reference itself because the referent has already been
               // cleared when the reference is enqueued, so ref.get() would return null here.
               Object id = ref.getID();

               // Remove this entry from the map, unless a newer one has replaced it.
               map.remove(id, ref);

               // Log some debug.
               if (log.logDebug()) {
                  log.debug("Removed expired [" + id + "] from the cache.");
               }
            } catch (InterruptedException e) {
               if (log.logDebug()) {
                  log.debug("Cache cleaner thread interrupted.");
               }
               // An interrupt ends the loop for good; after this, expired entries stay in the map
               // until removed or cleared.
               break;
            }
         }
      }
   };

   /**
    * Cache constructor.
    * @param log The logger.
    */
   public Cache(Log log) {
      this.log = log;

      // Start the cache cleaner thread.
      Thread t = new Thread(cleaner);
      // Daemon, so this thread, which is usually blocked waiting on the queue, does not keep the
      // JVM alive.
      t.setDaemon(true);
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
      thread = t;
   }

   /**
    * Adds an object to the cache.
    * @param cacheable the thing to cache.
    */
   public void put(Cacheable cacheable) {
      // Soft reference: the collector may clear it under memory pressure and then enqueue it for
      // the cleaner. Putting an existing ID replaces the earlier reference.
      CacheableReference ref = new CacheableReference(cacheable, queue);
      map.put(cacheable.getCacheID(), ref);
      if (log.logDebug()) {
         log.debug("Cached [" + cacheable.getCacheID() + "].");
      }
   }

   /**
    * Gets an object from the cache.
    * @param key The cache ID of the object to get from the cache.
    * @return the <code>Cacheable</code> based on the cache key.
    */
   public Cacheable get(Object key) {
      CacheableReference ref = (CacheableReference) map.get(key);
      if (ref == null) {
         if (log.logDebug()) {
            log.debug("Not in cache [" + key + "].");
         }
         return null;
      }
      // A cleared reference can still sit in the map until the cleaner removes it; callers get
      // null, just as for a missing key.
      Cacheable cacheable = (Cacheable) ref.get();
      if (cacheable == null) {
         if (log.logDebug()) {
            log.debug("Expired from cache [" + key + "].");
         }
      } else {
         if (log.logDebug()) {
            log.debug("Got from cache [" + key + "].");
         }
      }
      return cacheable;
   }

   /**
    * Removes a Cacheable object from the cache.
    * @param cacheable The object to remove from the cache.
    */
   public void remove(Cacheable cacheable) {
      if (cacheable != null) {
         map.remove(cacheable.getCacheID());
         if (log.logDebug()) {
            log.debug("Removed from cache [" + cacheable.getCacheID() + "].");
         }
      }
   }

   /**
    * Clears the cache.
    */
   public void clear() {
      map.clear();
      if (log.logDebug()) {
         log.debug("Cleared cache.");
      }
   }

   /**
    * Cleanup and stop the cache.
    */
   public void shutdown() {
      clear();
      exit = true;
      thread.interrupt();
   }
}
