/*
 * Exercises MemcachedManager's static calls against the shared local cache and memcached. A mode
 * of 2 stores only locally, 1 only remotely, and no mode stores in both. Replace broadcasts its
 * key. NullObject stays out of the local cache. A read inside a transaction hands back a copy.
 * Locks taken in one thread's transaction keep other threads out until clean. Outside a
 * transaction only lockNoTransaction may lock.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import com.ibatis.sqlmap.engine.cache.NullObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MemcachedManagerTest {

	/**
	 * This is the same instance CacheTestSupport gave the manager, so the tests can look inside
	 * the local side directly.
	 */
	private final DefaultLocalCache local = CacheTestSupport.localCache;

	@Before
	public void start() {
		CacheTestSupport.start();
	}

	@After
	public void clean() {
		ThreadLocalCacheData.clean();
	}

	@Test
	public void cacheModeChoosesLocalRemoteOrBoth() {
		MemcachedManager.set("local", "l", 2);
		MemcachedManager.set("remote", "r", 1);
		MemcachedManager.set("both", "b");
		assertEquals("l", local.get("local"));
		assertNull(MemcachedManager.getRemote("local"));
		assertNull(local.get("remote"));
		assertEquals("r", MemcachedManager.get("remote", 1));
		assertEquals("b", local.get("both"));
		assertEquals("b", MemcachedManager.getRemote("both"));

		assertTrue(MemcachedManager.replace("both", "b2"));
		assertEquals("b2", local.get("both"));
		assertEquals("b2", MemcachedManager.getRemote("both"));
		// Only the replace was broadcast; the plain sets above it were not.
		assertEquals(Arrays.asList("both"), CacheTestSupport.broadcasts);

		assertTrue(MemcachedManager.delete("both", 3));
		assertNull(local.get("both"));
		// memcached limits keys to 250 bytes, so a 300-character key cannot be deleted and the
		// call returns false.
		assertFalse("a key memcached refuses is not deleted", MemcachedManager.delete(new String(new char[300]).replace('\0', 'k'), 3));
		assertNull(MemcachedManager.get("both"));

		MemcachedManager.flushAll();
		assertNull(MemcachedManager.get("local", 2));
		assertNull(MemcachedManager.get("remote", 1));
	}

	@Test
	public void bulkGetByArrayAndList() {
		MemcachedManager.set("a", "1");
		MemcachedManager.set("b", "2", 1);
		// "b" was stored only remotely, yet the bulk read in mode 3 found it and also filled the
		// local cache, as the next line shows.
		Map<String, Object> byArray = MemcachedManager.get(new String[] { "a", "b" }, 3);
		assertEquals(2, byArray.size());
		assertEquals("2", local.get("b"));
		List<String> keys = Arrays.asList("a", "missing");
		Map<String, Object> byList = MemcachedManager.get(keys, 3);
		// A missing key is left out of the map, not mapped to null.
		assertEquals(1, byList.size());
		assertEquals("1", byList.get("a"));
	}

	@Test
	public void nullObjectNeverEntersLocalCache() {
		MemcachedManager.set("none", new NullObject());
		assertFalse(local.containsKey("none"));
		// The value is still readable from memcached, and the read does not copy it into the local
		// cache.
		assertTrue(MemcachedManager.get("none") instanceof NullObject);
		assertFalse(local.containsKey("none"));
	}

	@Test
	public void insideTransactionGetHandsBackACopy() {
		MemcachedManager.set("item", new Item(1, "pen"), 1);
		ThreadLocalCacheData.setInTrans(true);
		Object got = MemcachedManager.get("item");
		assertEquals(new Item(1, "pen"), got);
		// The read filled the local cache but returned a different object, so changing it leaves
		// the cached item unchanged.
		assertNotSame(local.get("item"), got);
		((Item) got).setName("changed");
		assertEquals("pen", ((Item) local.get("item")).getName());
	}

	@Test
	public void lockKeepsOtherTransactionsOutUntilClean() throws Exception {
		ThreadLocalCacheData.setInTrans(true);
		Item item = new Item(7, "cup");
		// A granted lock returns the very object passed in.
		assertSame(item, MemcachedManager.lockObject(item, 7));
		MemcachedManager.lock("L_custom");
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			assertEquals("null,lockObject,lock,lockClass", other.submit(new Callable<String>() {
				public String call() {
					ThreadLocalCacheData.setInTrans(true);
					// While this thread holds the locks, the other thread's lockObjectNoWait
					// returns null, and lockObject, lock and lockClass for Item each throw
					// TimeoutException.
					StringBuilder refused = new StringBuilder(String.valueOf(MemcachedManager.lockObjectNoWait(new Item(), 7)));
					try {
						MemcachedManager.lockObject(new Item(), 7);
					} catch (TimeoutException e) {
						refused.append(",lockObject");
					}
					try {
						MemcachedManager.lock("L_custom");
					} catch (TimeoutException e) {
						refused.append(",lock");
					}
					try {
						MemcachedManager.lockClass(Item.class, 7);
					} catch (TimeoutException e) {
						refused.append(",lockClass");
					}
					// The other thread clears its own transaction state before it returns.
					ThreadLocalCacheData.clean();
					return refused.toString();
				}
			}).get());
			// Clean on this thread releases its locks, so the next task can take both of them.
			ThreadLocalCacheData.clean();
			assertEquals(new Item(7, "taken"), other.submit(new Callable<Object>() {
				public Object call() throws Exception {
					ThreadLocalCacheData.setInTrans(true);
					try {
						MemcachedManager.lock("L_custom");
						return MemcachedManager.lockObjectNoWait(new Item(7, "taken"), 7);
					} finally {
						ThreadLocalCacheData.clean();
					}
				}
			}).get());
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void lockingOutsideTransactionIsRefused() throws Exception {
		try {
			MemcachedManager.lockObject(new Item(), 1);
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			MemcachedManager.lock("L_outside");
			fail();
		} catch (RuntimeException expected) {
		}
		// The lock is not reentrant; the same thread's second attempt times out until releaseLock
		// frees the key.
		MemcachedManager.lockNoTransaction("L_held");
		try {
			MemcachedManager.lockNoTransaction("L_held");
			fail();
		} catch (TimeoutException expected) {
		}
		MemcachedManager.releaseLock("L_held");
		MemcachedManager.lockNoTransaction("L_held");
	}
}
