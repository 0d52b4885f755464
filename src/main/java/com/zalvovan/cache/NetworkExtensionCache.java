package com.zalvovan.cache;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Network extension의 cache storage 클래스
 */
public class NetworkExtensionCache {
    /**
     * Listeners receive the live cache map, so they see the state after the change.
     */
    public interface CacheEventListener {
        void notifyElementPut(Map<String, Object> cache, String key);
        void notifyElementRemoved(Map<String, Object> cache, String key);
        void notifyElementUpdated(Map<String, Object> cache, String key);
    }

    private Map<String, Object> cache = new HashMap<>();
    /**
     * Duplicates are not filtered: a listener registered twice is called twice per event.
     */
    private Vector<CacheEventListener> cacheEventListenerList = new Vector();

    /**
     * Cache Event Listener 등록
     * @param listener Cache Event Listener
     */
    public void registerListener(CacheEventListener listener) {
        if (cacheEventListenerList == null)
            return;

        cacheEventListenerList.add(listener);
    }

    /**
     * Cache Event Listener 에 element put event send
     * @param key cache key
     */
    private void notifyElementPut(String key) {
        if (cacheEventListenerList == null)
            return;

        Object[] listeners;
        // A snapshot is taken so listeners added during dispatch are only called from the next
        // event on.
        synchronized (this) {
            listeners = cacheEventListenerList.toArray();
        }

        if (listeners != null) {
            // The listeners are called newest-registered first.
            for (int i = listeners.length - 1; i >= 0; i--) {
                ((CacheEventListener) listeners[i]).notifyElementPut(cache, key);
            }
        }
    }

    /**
     * Cache Event Listener 에 element removed event send
     * @param key cache key
     */
    private void notifyElementRemoved(String key) {
        if (cacheEventListenerList == null)
            return;

        Object[] listeners;
        synchronized (this) {
            listeners = cacheEventListenerList.toArray();
        }

        if (listeners != null) {
            for (int i = listeners.length - 1; i >= 0; i--) {
                ((CacheEventListener) listeners[i]).notifyElementRemoved(cache, key);
            }
        }
    }

    /**
     * Cache Event Listener 에 element updated event send
     * @param key cache key
     */
    private void notifyElementUpdated(String key) {
        if (cacheEventListenerList == null)
            return;

        Object[] listeners;
        synchronized (this) {
            listeners = cacheEventListenerList.toArray();
        }

        if (listeners != null) {
            for (int i = listeners.length - 1; i >= 0; i--) {
                ((CacheEventListener) listeners[i]).notifyElementUpdated(cache, key);
            }
        }
    }

    /**
     * @return cached key list
     */
    public Set<String> keySet() {
        if (cache == null)
            return null;

        // This is a live view of the map. Removing keys through it skips both the cookie clearing
        // and the listener events.
        return cache.keySet();
    }

    /**
     * Cache 저장
     * @param key cache key
     * @param value cache value
     * @return null or old value string
     */
    public String put(String key, String value) {
        if (cache == null)
            return null;

        // A null result means the key was new, so a put event fires. A previous String value fires
        // an update event, even when the new value is the same.
        Object ret = cache.put(key, value);
        if (ret == null) {
            notifyElementPut(key);
            return null;
        } else if (ret instanceof String) {
            notifyElementUpdated(key);
            return (String) ret;
        } else {
            return null;
        }
    }

    /**
     * @param key cache key
     * @return null or value string
     */
    public String get(String key) {
        if (cache == null)
            return null;

        Object ret = cache.get(key);
        if (ret == null)
            return null;

        if (ret instanceof String) {
            return (String) ret;
        }
        return null;
    }

    /**
     * Cache 삭제
     * @param key cache key
     * @return null or removed value string
     */
    public String remove(String key) {
        if (cache == null)
            return null;

        // Removing a key that is absent returns null. It clears no cookie and notifies no one.
        Object ret = cache.remove(key);
        if (ret == null) {
            return null;
        } else if (ret instanceof String) {
            // The cookie for this key is cleared before listeners are notified, and only when a
            // String value was actually removed.
            CookieHelper.clearZalvovanCookie(ActivityManager.getInstance().getApplicationContext(), key);
            notifyElementRemoved(key);
            return (String) ret;
        } else {
            return null;
        }
    }

    private NetworkExtensionCache() {
    }

    /**
     * @return {@link NetworkExtensionCache} instance
     */
    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    /**
     * The holder class defers creation until the first getInstance() call. JVM class
     * initialization makes that creation happen exactly once.
     */
    private static class NetworkExtensionCacheHolder {
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }
}
