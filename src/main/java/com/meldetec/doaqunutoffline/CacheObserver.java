package com.meldetec.doaqunutoffline;

/**
 * Type of Audio160666's cacheObserver field, which is only ever cleared; it declares nothing.
 */
public interface CacheObserver {
}
