// Stand-in for the maker's dravedor.erp.framework.cache.CacheHelper: a global cache per owner, with optional expiry in seconds.
package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 全局缓存：按所有者及键存放；存放的Future读取时返回其结果
 */
public final class CacheHelper {

	private static final class Entry {
		final Object value;
		final long expireAt; // 0为永不过期

		Entry(Object value, int expireSeconds) {
			this.value = value;
			this.expireAt = expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : 0;
		}

		boolean expired() {
			return expireAt != 0 && System.currentTimeMillis() > expireAt;
		}
	}

	// 所有者 -> 键 -> 值
	private static final Map<Object, Map<String, Entry>> keyedCaches = new ConcurrentHashMap<Object, Map<String, Entry>>();
	// 所有者 -> 值
	private static final Map<Object, Entry> ownerCaches = new ConcurrentHashMap<Object, Entry>();

	private CacheHelper() {
	}

	public static void putGlobalCache(Object owner, String key, Object value) {
		putGlobalCache(owner, key, value, 0);
	}

	public static void putGlobalCache(Object owner, String key, Object value, int expireSeconds) {
		keyedCaches.computeIfAbsent(owner, o -> new ConcurrentHashMap<String, Entry>()).put(key,
				new Entry(value, expireSeconds));
	}

	public static void putGlobalCache(Object owner, Object value, int expireSeconds) {
		ownerCaches.put(owner, new Entry(value, expireSeconds));
	}

	/**
	 * 不存在或已过期时返回null
	 */
	public static Object getGlobalCache(Object owner, String key) {
		Map<String, Entry> cache = keyedCaches.get(owner);
		if (cache == null) {
			return null;
		}
		Entry entry = cache.get(key);
		if (entry != null && entry.expired()) {
			cache.remove(key, entry);
			entry = null;
		}
		return entry == null ? null : valueOf(entry);
	}

	public static Object getGlobalCache(Object owner) {
		Entry entry = ownerCaches.get(owner);
		if (entry != null && entry.expired()) {
			ownerCaches.remove(owner, entry);
			entry = null;
		}
		return entry == null ? null : valueOf(entry);
	}

	/**
	 * 删除所有者的一个键；键为null时删除该所有者的全部缓存
	 */
	public static void removeGlobalCache(Object owner, String key) {
		if (key == null) {
			keyedCaches.remove(owner);
			ownerCaches.remove(owner);
		} else {
			Map<String, Entry> cache = keyedCaches.get(owner);
			if (cache != null) {
				cache.remove(key);
			}
		}
	}

	// 存放的是Future时，等待并返回其结果
	private static Object valueOf(Entry entry) {
		if (entry.value instanceof Future) {
			try {
				return ((Future<?>) entry.value).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ERPException(e);
			} catch (ExecutionException e) {
				throw new ERPException(e.getCause());
			}
		}
		return entry.value;
	}
}
