/*
 * A bounded in-memory cache with String keys, backed by ConcurrentLinkedHashMap, which evicts
 * entries once the maximum weighted capacity is passed. The setters configure sizes, and init must
 * run after them and before any other call, because the map stays null until then. Values other
 * than strings, collections and maps go through a reflective readObject hook when read. The batch
 * reads are built on the single-key get.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConcurrentLocalCache implements ILocalCache<String,Object>{

	/**
	 * These are static, so each init call on any instance overwrites them for all instances. They
	 * are set to null when the ObjectStreamClass methods cannot be looked up, which turns the hook
	 * off.
	 */
	private static Method invokeReadObject;
	private static Method hasInvokeReadObject;
	
	ConcurrentLinkedHashMap<String,Object> cache= null;
	/**
	 * initialCapacity copies this default when the object is built, so a later setMaxCapacity does
	 * not change it. Call setInitialCapacity as well if both should move.
	 */
	private int maxCapacity =450000;
	private int initialCapacity = maxCapacity;
	private int concurrencyLevel = 16;
	
	public ConcurrentLocalCache(){
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public void setInitialCapacity(int initialCapacity) {
		this.initialCapacity = initialCapacity;
	}

	public void setConcurrencyLevel(int concurrencyLevel) {
		this.concurrencyLevel = concurrencyLevel;
	}

	public void init(){
		ConcurrentLinkedHashMap.Builder<String, Object> builder = new ConcurrentLinkedHashMap.Builder<String, Object>();
		builder.initialCapacity(initialCapacity);
		builder.maximumWeightedCapacity(maxCapacity);
		builder.concurrencyLevel(concurrencyLevel);
		this.cache= builder.build();
		
		try {
			invokeReadObject = ObjectStreamClass.class.getDeclaredMethod("invokeReadObject", new Class[]{Object.class,ObjectInputStream.class});
			hasInvokeReadObject = ObjectStreamClass.class.getDeclaredMethod("hasReadObjectMethod", (Class[])null);
			hasInvokeReadObject.setAccessible(true);
			invokeReadObject.setAccessible(true);
		} catch (Exception e) {
			invokeReadObject = hasInvokeReadObject = null;
		}
	}
	
	@Override
	public boolean containsKey(String key) {
		return cache.containsKey(key);
	}

	@Override
	public void flush() {
		cache.clear();
	}

	@Override
	public Object get(String key) {
		Object obj = cache.get(key);
		// Any exception from the hook is printed, and the cached object is still returned.
		if (obj != null && !(obj instanceof String) && !(obj instanceof Collection)&& !(obj instanceof Map)) {
			try {
				ObjectStreamClass osc = ObjectStreamClass.lookupAny(obj.getClass());
				// run the class's own readObject hook on the cached instance
				if (osc != null && hasInvokeReadObject != null) {
				    if ((Boolean)hasInvokeReadObject.invoke(osc)) {
				    	invokeReadObject.invoke(osc, new Object[] { obj, null });
				    }
				}
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * All or nothing: it returns null at the first missing key. For keys {a, b} with b absent, the
	 * result is null even though a was found.
	 */
	@Override
	public Map<String, Object> get(String[] keys) {
        Map<String, Object> map = new HashMap<String, Object>(keys.length);
        for (String key : keys) {
        	Object value = get(key);
        	if (value == null){
        		return null;
        	}
            map.put(key, value);
        }
        return map;
	}

	/**
	 * Hits go into the map, and each missing key is added to losts when losts is non-null. The
	 * result may be empty but is never null.
	 */
	@Override
	public Map<String, Object> get(String[] keys, List<String> losts) {
		Map<String, Object> map = new HashMap<String, Object>(keys.length);
        for (String key : keys) {
        	Object value = get(key);
        	if (value != null) {
				map.put(key, value);
			}else if(losts != null){
				losts.add(key);
			}
        }
        return map;
	}

	/**
	 * Follows the same all-or-nothing rule as the array form.
	 */
	@Override
	public Map<String, Object> get(List<String> keys) {
		Map<String, Object> map = new HashMap<String, Object>(keys.size());
        for (String key : keys) {
        	Object value = get(key);
        	if (value == null){
        		return null;
        	}
            map.put(key, value);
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
			}else if(losts != null){
				losts.add(key);
			}
        }
        return map;
	}

	/**
	 * Returns the previous value, or null if there was none. An insert past capacity makes the map
	 * evict an entry.
	 */
	@Override
	public Object put(String key, Object value) {
        return cache.put(key, value);
	}

	@Override
	public void putAll(Map<String, Object> datas) {
		cache.putAll(datas);
	}

	@Override
	public Object remove(String key) {
		return cache.remove(key);
	}

}
