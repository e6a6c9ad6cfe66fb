/*
 * Runs the same check on both local cache implementations at capacity 2. It covers
 * least-recently-used eviction and multi-key reads, which return null when any key is missing. It
 * also covers the read variants that return what was found and collect the missing keys in a list.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LocalCacheTest {

	private void check(ILocalCache<String, Object> cache) {
		cache.put("a", "1");
		cache.put("b", "2");
		// Reading "a" makes "b" the least recently used entry, so putting "c" into a full cache of
		// 2 evicts "b".
		cache.get("a");
		cache.put("c", "3");
		assertFalse("least recently used is evicted", cache.containsKey("b"));
		assertEquals("1", cache.get("a"));

		// Without a list for missing keys, a multi-key read answers null as soon as one key ("b")
		// is missing.
		assertNull(cache.get(new String[] { "a", "b" }));
		assertNull(cache.get(Arrays.asList("a", "b")));
		assertEquals(2, cache.get(Arrays.asList("a", "c")).size());
		List<String> losts = new ArrayList<String>();
		// With a list for missing keys, the read returns the 2 entries it found and puts "b" in
		// the list.
		Map<String, Object> found = cache.get(new String[] { "a", "b", "c" }, losts);
		assertEquals(2, found.size());
		assertEquals(Arrays.asList("b"), losts);
		losts.clear();
		cache.get(Arrays.asList("b", "c"), losts);
		assertEquals(Arrays.asList("b"), losts);
	}

	@Test
	public void defaultLocalCacheEvictsAndReportsLostKeys() {
		DefaultLocalCache cache = new DefaultLocalCache();
		cache.setMaxCapacity(2);
		cache.init();
		check(cache);
	}

	@Test
	public void concurrentLocalCacheEvictsAndReportsLostKeys() {
		ConcurrentLocalCache cache = new ConcurrentLocalCache();
		cache.setMaxCapacity(2);
		cache.setInitialCapacity(2);
		cache.init();
		check(cache);
	}
}
