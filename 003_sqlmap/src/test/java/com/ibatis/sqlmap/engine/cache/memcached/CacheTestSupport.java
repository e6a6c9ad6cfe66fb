package com.ibatis.sqlmap.engine.cache.memcached;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibatis.sqlmap.engine.cache.memcached.broadcast.IBroadcastProducer;

/** Joins MemcachedManager to the memcached of -Dmemcached.servers and a local cache, through its setters, once per JVM. */
public class CacheTestSupport {

	static final DefaultLocalCache localCache = new DefaultLocalCache();
	static final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Read and written only inside the synchronized start, so two test threads cannot wire the
	 * manager twice.
	 */
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			SpyMemcached client = new SpyMemcached();
			client.setServerlist(System.getProperty("memcached.servers", "127.0.0.1:11211"));
			client.setMemClientNum(1);
			localCache.init();
			MemcachedManager manager = new MemcachedManager();
			manager.setRemoteCache(client);
			manager.setLocalCache(localCache);
			manager.setBroadcast(new IBroadcastProducer() {
				public void sendNotification(String key) {
					broadcasts.add(key);
				}
			});
			manager.setWaitTimeout(1);
			manager.setLockerTimeout(10);
			// The static init runs after all the setters, so it sees the remote cache, the local
			// cache and the broadcast producer set above.
			MemcachedManager.init();
			started = true;
		}
		// Every call, first or not, empties both caches, the recorded broadcasts and this thread's
		// pending cache data, so each test starts from nothing.
		MemcachedManager.flushAll();
		broadcasts.clear();
		ThreadLocalCacheData.clean();
	}
}
