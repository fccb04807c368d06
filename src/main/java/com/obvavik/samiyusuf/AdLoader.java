/*
 * Declares the callback a cache uses to report each item's new state under the item's key.
 */
package com.obvavik.samiyusuf;

/**
 * Stand-in for the app's ad loader, keeping only what AudioCacheService, which implements it, uses: the
 * listener told of every cache item state change.
 */
public interface AdLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
