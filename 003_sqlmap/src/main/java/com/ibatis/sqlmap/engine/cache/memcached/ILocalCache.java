/*
 * Key-value cache contract with single and batch reads. In both shown implementations, the plain
 * batch get returns null on any miss, while the losts forms collect the missing keys.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.util.List;
import java.util.Map;

public interface ILocalCache<K,V> {
	
	V get(K key);
	V put(K key,V value);
	V remove(K key);
	boolean containsKey(K key); 
	
	Map<K,V> get(K[] keys);
    Map<K,V> get(K[] keys, List<K> losts);
    Map<K,V> get(List<K> keys);
    Map<K,V> get(List<K> keys, List<K> losts);
	
	void putAll(Map<K,V> datas);
	
	void flush();
}
