/*
 * Puts three keys in the caches before each test, then starts a transaction on the current thread.
 * Changes added to ThreadLocalCacheData stay pending until commit, and reads through
 * MemcachedManager meanwhile still see the old values. A DELETE followed by an INSERT on one key
 * merges into DELETE_INSERT. Async updates come back from commit as AsyncDBData. removeReadData
 * drops only READ entries.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadLocalCacheDataTest {

	@Before
	public void start() {
		CacheTestSupport.start();
		MemcachedManager.set("updated", "old");
		MemcachedManager.set("deleted", "old");
		MemcachedManager.set("replaced", "old");
		ThreadLocalCacheData.setInTrans(true);
	}

	@After
	public void clean() {
		ThreadLocalCacheData.clean();
	}

	@Test
	public void changesReachTheCachesOnlyAtCommit() {
		ThreadLocalCacheData.addData(ThreadLocalCacheData.INSERT, "inserted", "new", 3, 0);
		ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, "updated", "new", 3, 0);
		ThreadLocalCacheData.addData(ThreadLocalCacheData.DELETE, "deleted", null, 3, 0);
		ThreadLocalCacheData.addData(ThreadLocalCacheData.DELETE, "replaced", null, 3, 0);
		ThreadLocalCacheData.addData(ThreadLocalCacheData.INSERT, "replaced", "new", 3, 0);
		// The pending DELETE and the INSERT after it on "replaced" merge into one DELETE_INSERT
		// entry.
		assertEquals(ThreadLocalCacheData.DELETE_INSERT, ThreadLocalCacheData.getData("replaced").getType());

		// Before commit, reads still return the cached values, not the pending ones.
		assertNull(MemcachedManager.get("inserted"));
		assertEquals("old", MemcachedManager.get("updated"));
		assertEquals("old", MemcachedManager.get("deleted"));
		assertEquals("old", MemcachedManager.get("replaced"));

		// Commit returns null when no async update was recorded.
		assertNull(ThreadLocalCacheData.commit());
		assertEquals("new", MemcachedManager.get("inserted"));
		assertEquals("new", MemcachedManager.get("updated"));
		assertNull(MemcachedManager.get("deleted"));
		assertEquals("new", MemcachedManager.get("replaced"));
		// The committed DELETE_INSERT broadcasts its key.
		assertTrue(CacheTestSupport.broadcasts.contains("replaced"));
	}

	@Test
	public void asyncUpdateComesBackFromCommit() {
		ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, "updated", "new", 3, 0, 1, false, "updateItem");
		// A second async update of the same key from the same statement replaces the pending value
		// with "newer".
		ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, "updated", "newer", 3, 0, 1, false, "updateItem");
		try {
			// The same key updated from a different statement is refused.
			ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, "updated", "x", 3, 0, 1, false, "otherUpdate");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			// An async INSERT is refused; these tests show only UPDATE accepted in async form.
			ThreadLocalCacheData.addData(ThreadLocalCacheData.INSERT, "inserted", "x", 3, 0, 1, false, "insertItem");
			fail();
		} catch (RuntimeException expected) {
		}
		List<AsyncDBData> updates = ThreadLocalCacheData.commit();
		// The two updates of one key come back as a single entry carrying the last value.
		assertEquals(1, updates.size());
		AsyncDBData update = updates.get(0);
		assertEquals("updated", update.getKey());
		assertEquals("newer", update.getData());
		assertEquals("updateItem", update.getStatementId());
		assertEquals(ThreadLocalCacheData.UPDATE, update.getType());
		assertEquals(1, update.getTarget());
		// The async update is also written to the cache at commit.
		assertEquals("newer", MemcachedManager.get("updated"));
	}

	@Test
	public void removeReadDataKeepsUpdatedData() {
		ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, "read", "r", 3, 0);
		ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, "updated", "new", 3, 0);
		ThreadLocalCacheData.removeReadData("read");
		// An UPDATE entry is not removed, so its pending value is still readable through
		// getObject.
		ThreadLocalCacheData.removeReadData("updated");
		assertNull(ThreadLocalCacheData.getData("read"));
		assertEquals("new", ThreadLocalCacheData.getObject("updated"));
	}
}
