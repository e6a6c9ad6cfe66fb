/*
 * A bounded in-memory cache built on an access-ordered LinkedHashMap, with one ReentrantLock
 * guarding every direct map access. init creates the map and looks up the reflective readObject
 * hooks, and calls made before init hit a null map. The batch reads call the locked single-key get
 * once per key, so a batch as a whole is not atomic.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 默认为线程安全的map实现
 */
public class DefaultLocalCache implements ILocalCache<String, Object> {
	/**
	 * Shared by all instances and reset by each init call. A null value turns the hook off.
	 */
	private static Method invokeReadObject;
	private static Method hasInvokeReadObject;

	private int maxCapacity = 100000;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private final ReentrantLock lock = new ReentrantLock();

	private Map<String, Object> cache = null;

	public void init() {
		// The third argument, true, orders entries by access, so eviction drops the entry least
		// recently read or written. With maxCapacity 2, the sequence put a, put b, get a, put c
		// evicts b.
		cache = new LinkedHashMap<String, Object>(maxCapacity, DEFAULT_LOAD_FACTOR, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				// Runs after each insertion, so the map never holds more than maxCapacity entries.
				// It reads the field each time, so setMaxCapacity after init still changes the
				// limit.
				if (size() > maxCapacity) {
					return true;
				}
				return false;
			}
		};

		try {
			invokeReadObject = ObjectStreamClass.class.getDeclaredMethod("invokeReadObject",
					new Class[] { Object.class, ObjectInputStream.class });
			hasInvokeReadObject = ObjectStreamClass.class.getDeclaredMethod("hasReadObjectMethod",
					(Class[]) null);
			hasInvokeReadObject.setAccessible(true);
			invokeReadObject.setAccessible(true);
		} catch (Exception e) {
			invokeReadObject = hasInvokeReadObject = null;
		}
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	@Override
	public Object get(String key) {
		try {
			// The lock covers the lookup and the hook, because get on an access-ordered map
			// reorders entries and so changes the map's structure.
			lock.lock();
			Object obj = cache.get(key);
			// Map values are not excluded here, so they also go through the hook.
			if (obj != null && !(obj instanceof String) && !(obj instanceof Collection)) {
				try {
					ObjectStreamClass osc = ObjectStreamClass.lookupAny(obj.getClass());
					// run the class's own readObject hook on the cached instance
					if (osc != null && hasInvokeReadObject != null) {
						if ((Boolean) hasInvokeReadObject.invoke(osc)) {
							invokeReadObject.invoke(osc, new Object[] { obj, null });
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return obj;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Object put(String key, Object value) {
		try {
			lock.lock();
			return cache.put(key, value);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Object remove(String key) {
		try {
			lock.lock();
			return cache.remove(key);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns null at the first missing key. Each key is locked separately, so a concurrent remove
	 * between two keys can turn an expected hit into null.
	 */
	@Override
	public Map<String, Object> get(String[] keys) {
		Map<String, Object> map = new HashMap<String, Object>(keys.length);
		for (String key : keys) {
			Object value = get(key);
			if (value == null) {
				return null;
			}
			map.put(key, value);
		}
		return map;
	}

	@Override
	public Map<String, Object> get(List<String> keys) {
		Map<String, Object> map = new HashMap<String, Object>(keys.size());
		for (String key : keys) {
			Object value = get(key);
			if (value == null) {
				return null;
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Missing keys are added to losts when losts is non-null, and the returned map is never null.
	 */
	@Override
	public Map<String, Object> get(String[] keys, List<String> losts) {
		Map<String, Object> map = new HashMap<String, Object>(keys.length);
		for (String key : keys) {
			Object value = get(key);
			if (value != null) {
				map.put(key, value);
			} else if (losts != null) {
				losts.add(key);
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> get(List<String> keys, List<String> losts) {
		Map<String, Object> map = new HashMap<String, Object>(keys.size());
		for (String key : keys) {
			Object value = get(key);
			if (value != null) {
				map.put(key, value);
			} else {
				if (losts != null) {
					losts.add(key);
				}
			}
		}
		return map;
	}

	@Override
	public void putAll(Map<String, Object> datas) {
		try {
			lock.lock();
			cache.putAll(datas);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean containsKey(String key) {
		try {
			lock.lock();
			return cache.containsKey(key);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void flush() {
		try {
			lock.lock();
			cache.clear();
		} finally {
			lock.unlock();
		}
	}

}
