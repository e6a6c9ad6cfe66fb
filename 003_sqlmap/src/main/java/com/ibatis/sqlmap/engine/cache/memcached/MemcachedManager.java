/*
 * Provides a two-tier cache: values go to an optional in-process local cache and a remote
 * memcached-style client. A cacheMode bit mask chooses the tiers per call (1 remote, 2 local, 3
 * both), and mode 3 writes can notify other nodes through the broadcast producer. Reads try the
 * local tier first unless the thread is inside a ThreadLocalCacheData transaction, and remote hits
 * refill the local tier. Locks are keys taken with an atomic remote add and recorded in
 * ThreadLocalCacheData so they can be released after commit or rollback. All state is static, and
 * remoteCache must be set by a setter or by init before any remote call.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;
import com.ibatis.sqlmap.engine.cache.NullObject;
import com.ibatis.sqlmap.engine.cache.memcached.broadcast.IBroadcastProducer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class MemcachedManager {
	private static Log log = LogFactory.getLog(MemcachedManager.class);
	public static final String SEPARATOR = "_";
	public static final String LOCK = "L_";

	/**
	 * Lock marker stored under lock keys; only whether the key exists matters, not this value.
	 */
	private static final Object DUMMY = Byte.MAX_VALUE;
	/**
	 * Seconds a blocking lock call keeps polling; the lock methods multiply it by 1000, so the
	 * default 10 becomes 10000 ms.
	 */
	private static int waitTimeout = 10;
	/**
	 * Computed once at class load as 15 and passed as the expiry of each lock entry;
	 * setWaitTimeout does not change it afterwards.
	 */
	private static int lockerTimeout = waitTimeout + 5;

	private static IRemoteCacheClient remoteCache;
	private static ILocalCache<String, Object> localCache;
	private static IBroadcastProducer broadcastMgr;

	public MemcachedManager() {

	}

	/**
	 * These setters are instance methods but write static fields, so the last configured instance
	 * sets the values for the whole JVM.
	 */
	public void setRemoteCache(IRemoteCacheClient remoteCache) {
		MemcachedManager.remoteCache = remoteCache;
	}

	public void setLocalCache(ILocalCache<String, Object> localCache) {
		MemcachedManager.localCache = localCache;
	}

	public void setBroadcast(IBroadcastProducer broadcast) {
		MemcachedManager.broadcastMgr = broadcast;
	}

	public void setWaitTimeout(int waitTimeout) {
		MemcachedManager.waitTimeout = waitTimeout;
	}

	public void setLockerTimeout(int lockerTimeout) {
		MemcachedManager.lockerTimeout = lockerTimeout;
	}

	/**
	 * Falls back to a SpyMemcached client when none was injected, then starts whichever client is
	 * set; close and every remote operation rely on this having run.
	 */
	public static void init() {
		if (remoteCache == null)
			remoteCache = new SpyMemcached();

		remoteCache.init();
	}

	public static void close() {
		remoteCache.close();
	}

	/**
	 * Defaults to mode 3 (both tiers), expiry 0 and a synchronous reply.
	 */
	public static boolean set(String key, Object obj) {
		return set(key, obj, 3, 0, false);
	}

	public static boolean set(String key, Object obj, int cacheMode) {
		return set(key, obj, cacheMode, 0, false);
	}

	public static boolean set(String key, Object obj, int cacheMode, int exp) {
		return set(key, obj, cacheMode, exp, false);
	}

	public static void setWithNoReply(String key, Object obj) {
		set(key, obj, 3, 0, true);
	}

	public static void setWithNoReply(String key, Object obj, int cacheMode) {
		set(key, obj, cacheMode, 0, true);
	}

	/**
	 * Writes local first, then remote; a no-reply write returns true without any confirmation from
	 * the server.
	 */
	public static boolean set(String key, Object obj, int cacheMode, int exp, boolean noReply) {
		boolean retu = true;
		try {
			// NullObject markers are never kept locally but are still written remotely, so a local
			// miss falls through to the remote marker.
			if (useLocalCache(cacheMode) && localCache != null && !(obj instanceof NullObject)) {
				if (log.isDebugEnabled())
					log.debug("add data to local cache:" + key);
				localCache.put(key, obj);
			}

			if (useRemoteCache(cacheMode)) {
				if (log.isDebugEnabled())
					log.debug("add remote cache ,key=" + key);

				if (noReply) {
					remoteCache.setWithNoReply(key, exp, obj);
				} else {
					// A failed synchronous write is retried once after 200 ms; if the retry also
					// throws, the outer catch logs it and the method returns false.
					try {
						retu = remoteCache.set(key, exp, obj);
					} catch (Exception e) {
						log.error("mc error，retry.....");
						Thread.sleep(200);
						retu = remoteCache.set(key, exp, obj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
			retu = false;
		}
		return retu;
	}
	
	protected static boolean replace(String key, Object obj) {
		return replace(key, obj, 3, 0);
	}

	protected static boolean replace(String key, Object obj, int cacheMode) {
		return replace(key, obj, cacheMode, 0);
	}

	protected static boolean replace(String key, Object obj, int cacheMode, int exp) {
		return replace(key, obj, cacheMode, exp, true);
	}

	/**
	 * The shorter overloads fill in mode 3, expiry 0 and broadcast=true; the exception handling
	 * matches set.
	 */
	protected static boolean replace(String key, Object obj, int cacheMode, int exp, boolean broadcast) {
		boolean f = true;
		try {
			if (useLocalCache(cacheMode) && localCache != null && !(obj instanceof NullObject)) {
				if (log.isDebugEnabled())
					log.debug("replace  local cache:" + key);
				localCache.put(key, obj);
			}

			if (useRemoteCache(cacheMode)) {
				if (log.isDebugEnabled())
					log.debug("replace remote cache ,key=" + key);
				remoteCache.set(key, exp, obj);
				try {
					f = remoteCache.set(key, exp, obj);
				} catch (Exception e) {
					log.error("mc超时，retry.....");
					Thread.sleep(200);
					f = remoteCache.set(key, exp, obj);
				}
			}

			// Notifications go out only when cacheMode is exactly 3, so a replace with mode 1 or 2
			// is never broadcast.
			if (broadcast && broadcastMgr != null && useAllCache(cacheMode))
				broadcastMgr.sendNotification(key);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
			f = false;
		}
		return f;
	}

	/**
	 * Sends the notification whatever tier holds the key, and does nothing when no producer is
	 * configured.
	 */
	public static void broadcast(String key) {
		if (broadcastMgr != null)
			broadcastMgr.sendNotification(key);
	}

	public static Object get(String key) {
		return get(key, 3);
	}

	/**
	 * Goes straight to the remote client, skipping the local tier, transaction copying and
	 * exception handling.
	 */
	public static Object getRemote(String key) {
		return remoteCache.get(key);
	}

	/**
	 * Returns the local value when found; otherwise it reads remote and returns null on a miss or
	 * a swallowed exception.
	 */
	public static Object get(String key, int cacheMode) {
		Object obj = null;
		try {
			boolean useLocal = useLocalCache(cacheMode) && localCache != null;
			// Inside a transaction the local tier is skipped, so reads reflect the remote copy.
			if (useLocal && !ThreadLocalCacheData.isInTrans()) {
				obj = localCache.get(key);
				if (obj != null) {
					if (log.isDebugEnabled())
						log.debug("+++++get data from local cache:" + key + ",value=" + obj);

					return obj;
				}
			}

			if (useRemoteCache(cacheMode)) {
				obj = remoteCache.get(key);
				// A remote hit is stored locally. In a transaction the caller then gets the result
				// of CopyUtils.copy rather than the instance just put in the local cache.
				if (obj != null && useLocal && !(obj instanceof NullObject)) {
					localCache.put(key, obj);
					if (ThreadLocalCacheData.isInTrans())
						obj = CopyUtils.copy(obj);
				}
			}

			if (log.isDebugEnabled())
				log.debug("=======get from remote cache,key=" + key + ",object=" + obj);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> get(String[] keys, int cacheMode) {
		Map<String, Object> ret = null;
		try {
			boolean useLocal = useLocalCache(cacheMode) && localCache != null;
			if (useLocal && !ThreadLocalCacheData.isInTrans()) {
				ret = localCache.get(keys);
				if (log.isDebugEnabled())
					log.debug("++++++get from local cache,keys=" + keys + ",value=" + ret);

				if (ret != null) {
					if (ret.size() == keys.length)
						return ret;
					// After a partial local hit in mode 2, no remote read follows, so the method
					// returns null.
					ret = null;
				}
			}

			if (useRemoteCache(cacheMode)) {
				// Every remote result is written to the local tier when it is in use; a null bulk
				// result returns null straight away.
				ret = remoteCache.getBulk(keys);
				if (log.isDebugEnabled())
					log.debug("=========get from remote cache,keys=" + keys + ",value=" + ret);
				if (ret != null) {
					if (useLocal)
						localCache.putAll(ret);

					if (ThreadLocalCacheData.isInTrans())
						ret = (Map<String, Object>) CopyUtils.copy(ret);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
		}

		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> get(List<String> keys, int cacheMode) {
		Map<String, Object> ret = null;
		try {
			boolean useLocal = useLocalCache(cacheMode) && localCache != null;
			if (useLocal && !ThreadLocalCacheData.isInTrans()) {
				ret = localCache.get(keys);
				if (log.isDebugEnabled())
					log.debug("++++++get from local cache,keys=" + keys + ",value=" + ret);

				if (ret != null) {
					if (ret.size() == keys.size())
						return ret;
					ret = null;
				}
			}

			if (useRemoteCache(cacheMode)) {
				ret = remoteCache.getBulk(keys);
				if (log.isDebugEnabled())
					log.debug("=========get from remote cache,keys=" + keys + ",value=" + ret);
				if (ret != null) {
					if (useLocal)
						localCache.putAll(ret);

					if (ThreadLocalCacheData.isInTrans())
						ret = (Map<String, Object>) CopyUtils.copy(ret);
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
		}
		
		return ret;
	}

	public static boolean delete(String key, int cacheMode) {
		return delete(key, cacheMode, true, false);
	}

	public static boolean delete(String key, int cacheMode, boolean broadcast) {
		return delete(key, cacheMode, broadcast, false);
	}

	public static boolean deleteWithNoReply(String key, int cacheMode) {
		return delete(key, cacheMode, true, true);
	}

	/**
	 * Removes remote first, then local, then broadcasts when mode is exactly 3. The broadcast flag
	 * defaults to true in the shorter overloads.
	 */
	public static boolean delete(String key, int cacheMode, boolean broadcast, boolean noReply) {
		boolean ret = true;
		try {
			if (useRemoteCache(cacheMode)) {
				if (log.isDebugEnabled())
					log.debug("=========delete remote cache,key=" + key);
				if (noReply) {
					remoteCache.deleteWithNoReply(key);
				} else {
					ret = remoteCache.delete(key);
				}
			}
			if (useLocalCache(cacheMode) && localCache != null) {
				if (log.isDebugEnabled())
					log.debug("+++++++++delete local cache,key=" + key);
				localCache.remove(key);
			}

			if (broadcast && broadcastMgr != null && useAllCache(cacheMode))
				broadcastMgr.sendNotification(key);

		} catch (Exception e) {
			e.printStackTrace();
			log.error("cache error:", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Remote-only counter; the one-argument form steps by 1.
	 */
	public long incr(String key) {
		return remoteCache.incr(key, 1);
	}

	public long incr(String key, int inc) {
		return remoteCache.incr(key, inc);
	}

	/**
	 * Clears the local tier when present, then the whole remote cache.
	 */
	public static void flushAll() {
		if (localCache != null)
			localCache.flush();

		remoteCache.flush();
	}

	@SuppressWarnings("unused")
	private static String getKey(String key) {
		return key;
	}

	@SuppressWarnings("unused")
	private static String getCountKey(String key) {
		return key + "_count";
	}

	/**
	 * Bit 2 selects the local tier: mode 2 or 3 gives true, mode 1 gives false.
	 */
	public static boolean useLocalCache(int cacheMode) {
		if ((cacheMode & 2) == 2)
			return true;
		return false;
	}

	/**
	 * Bit 1 selects the remote tier: mode 1 or 3 gives true.
	 */
	public static boolean useRemoteCache(int cacheMode) {
		if ((cacheMode & 1) == 1)
			return true;
		return false;
	}

	/**
	 * Only the exact value 3 counts, so higher values with both bits set do not trigger
	 * broadcasts.
	 */
	public static boolean useAllCache(int cacheMode) {
		if (cacheMode == 3)
			return true;
		return false;
	}

	/**
	 * 锁定一个对象，避免多客户端同时修改一个对象 注意锁定对象必须跟释放对象成对出现
	 * 
	 * @throws TimeoutException
	 */
	public static Object lockObject(Object obj, Object... pks) throws TimeoutException {
		// Must run inside a transaction; the returned object is the latest remote value when one
		// exists.
		if (!ThreadLocalCacheData.isInTrans())
			throw new RuntimeException("当前不存在事务,锁定对象必须在事务范围内");

		if (pks == null)
			throw new RuntimeException("pks can't is null");
		// For a User class with pks (5, 7), key becomes "user_5_7" and lockKey becomes
		// "L_user_5_7".
		StringBuilder sb = new StringBuilder(getShortClassName(obj.getClass()));

		if (pks != null) {
			for (int i = 0; i < pks.length; i++) {
				sb.append(SEPARATOR);
				sb.append(pks[i]);
			}
		}

		// 锁定对象名称
		String key = sb.toString();

		// 锁定对象名称
		String lockKey = LOCK + key;

		// 当前线程已经锁定对象
		if (ThreadLocalCacheData.hasLocked(lockKey)) {
			// Re-entrant call: the thread already holds the lock, so it returns its prepared data,
			// or registers obj as READ data when none is usable.
			ThreadLocalCacheData.PrepareCachedData data = ThreadLocalCacheData.getData(key);
			if (data == null || data.getData() == null || data.getData() instanceof NullObject) {
				ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, obj, 3, 0); 
				return obj;
			} else {
				return data.getData();
			}

		} else {
			// remoteCache.add succeeds only when lockKey is absent, so one client wins; the others
			// retry every 30 ms until waitTimeout seconds have passed.
			long begin = System.currentTimeMillis();
			long end = begin;
			long timeout = waitTimeout * 1000L;
			// 如果被其他客户端锁住，等待,检测等待时间是否已经超时
			while ((end - begin) < timeout) {
				// 加锁成功
				boolean success = remoteCache.add(lockKey, lockerTimeout, DUMMY);
				if (success) {
					// 把锁对象保留(在事务提交或回滚后会释放锁)
					ThreadLocalCacheData.addLocker(lockKey, DUMMY);
					// 获得最新的数据
					Object tmp = remoteCache.get(key);
					if (tmp != null) {
						// 获得线程内准备缓存的数据
						ThreadLocalCacheData.PrepareCachedData pdata = ThreadLocalCacheData.getData(key);
						// 如果当前线程准备要缓存数据则存在 可以替换准备数据,防止在后续读完在公共缓存置过期后读到僵尸数据
						if (pdata != null) {
							// Replaces the thread's pending data with the fresh remote value so
							// later steps start from the locked state.
							pdata.setData(tmp);
						} else {
							ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, tmp, 3, 0);
						}
					}

					// Returns obj when the remote value is absent or a NullObject marker.
					return (tmp == null || tmp instanceof NullObject ? obj : tmp);

				} else {
					try {
						Thread.sleep(30);
					} catch (Exception eee) {
						// Restores the interrupt flag and stops waiting, which leads to the
						// TimeoutException below.
						Thread.currentThread().interrupt();
						break;
					}
					end = System.currentTimeMillis();
				}
			}

			log.error("dead lock");
			throw new TimeoutException("锁超时");
		}
	}

	/**
	 * @return 如果没锁上返回null
	 */
	public static Object lockObjectNoWait(Object obj, Object... pks) {

		// Same key building and re-entrant handling as lockObject, but only one add attempt is
		// made.
		if (!ThreadLocalCacheData.isInTrans())
			throw new RuntimeException("当前不存在事务,锁定对象必须在事务范围内");

		if (pks == null)
			throw new RuntimeException("pks can't is null");

		StringBuilder sb = new StringBuilder(getShortClassName(obj.getClass()));

		if (pks != null) {
			for (int i = 0; i < pks.length; i++) {
				sb.append(SEPARATOR).append(pks[i]);
			}
		}

		// 锁定对象名称
		String key = sb.toString();

		// 锁定对象名称
		String lockKey = LOCK + key;

		// 当前线程已经锁定对象
		if (ThreadLocalCacheData.hasLocked(lockKey)) {
			ThreadLocalCacheData.PrepareCachedData data = ThreadLocalCacheData.getData(key);
			if (data == null || data.getData() == null || data.getData() instanceof NullObject) {
				ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, obj, 3, 0); 
				return obj;
			} else {
				return data.getData();
			}
		} else {
			boolean success = remoteCache.add(lockKey, lockerTimeout, DUMMY);
			if (success) {
				ThreadLocalCacheData.addLocker(lockKey, DUMMY);

				// 获得最新的数据
				Object tmp = remoteCache.get(key);
				if (tmp != null) {
					// 获得线程内准备缓存的数据
					ThreadLocalCacheData.PrepareCachedData pdata = ThreadLocalCacheData.getData(key);
					// 如果当前线程准备要缓存数据则存在 可以替换准备数据,防止在后续读完在公共缓存置过期后读到僵尸数据
					if (pdata != null) {
						pdata.setData(tmp);
					} else {
						ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, tmp, 3, 0);
					}
				}

				return (tmp == null || tmp instanceof NullObject ? obj : tmp);

			} else {
				// Another client holds the lock; the caller must handle null.
				return null;
			}
		}
	}

	/**
	 * 锁定一个特定对象，可以跟对象的pk无关，一般只用于缓存key来源于复杂运算(session等) 注意锁定对象必须跟释放对象成对出现
	 */
	public static void lock(String lockKey) throws TimeoutException {
		// Uses lockKey as given, without the "L_" prefix, and clears no thread data.
		lock(lockKey, null);
	}


	public static void lock(String lockKey, String removePrefix) throws TimeoutException {
		// Requires a transaction; a thread that already holds lockKey returns at once.
		if (!ThreadLocalCacheData.isInTrans())
			throw new RuntimeException("当前不存在事务,锁定对象必须在事务范围内");

		// 当前线程已经锁定对象
		if (ThreadLocalCacheData.hasLocked(lockKey)) {
			return;
		} else {
			long begin = System.currentTimeMillis();
			long end = begin;
			long timeout = waitTimeout * 1000L;
			// 如果被其他客户端锁住，等待,检测等待时间是否已经超时
			while ((end - begin) < timeout) {
				// 加锁成功
				boolean success = remoteCache.add(lockKey, lockerTimeout, DUMMY);
				// Once the lock is won, thread read data under the lowercased removePrefix is
				// dropped so later reads go back to the cache.
				if (success) {
					// 把锁对象保留(在事务提交或回滚后会释放锁)
					ThreadLocalCacheData.addLocker(lockKey, DUMMY);

					// 清空线程内数据,防止在后续读完在公共缓存置过期后读到僵尸数据
					if (removePrefix != null)
						ThreadLocalCacheData.removeReadDataEx(removePrefix.toLowerCase());

					if (log.isDebugEnabled())
						log.debug("lock object:" + lockKey + "," + Thread.currentThread());

					return;
				} else {
					if (log.isDebugEnabled())
						log.debug(lockKey + " is lock by another,wait..." + Thread.currentThread());
					try {
						Thread.sleep(30);
					} catch (Exception eee) {
						Thread.currentThread().interrupt();
						break;
					}
					end = System.currentTimeMillis();
				}
			}

			throw new TimeoutException("锁超时");
		}
	}
	
	/**
	 * Takes the same "L_" class-and-pk lock as lockObject but fetches no data; it only drops this
	 * thread's read data for the key.
	 */
	public static void lockClass(Class<?> classObj, Object... pks) throws TimeoutException {
		if (!ThreadLocalCacheData.isInTrans())
			throw new RuntimeException("当前不存在事务,锁定对象必须在事务范围内");

		if (pks == null)
			throw new RuntimeException("pks can't is null");
		StringBuilder sb = new StringBuilder(getShortClassName(classObj));

		if (pks != null) {
			for (int i = 0; i < pks.length; i++) {
				sb.append(SEPARATOR);
				sb.append(pks[i]);
			}
		}

		// 锁定对象名称
		String key = sb.toString();

		// 锁定对象名称
		String lockKey = LOCK + key;

		// 当前线程已经锁定对象
		if (ThreadLocalCacheData.hasLocked(lockKey)) {
			return;
		} else {
			long begin = System.currentTimeMillis();
			long end = begin;
			long timeout = waitTimeout * 1000L;
			// 如果被其他客户端锁住，等待,检测等待时间是否已经超时
			while ((end - begin) < timeout) {
				// 加锁成功
				boolean success = remoteCache.add(lockKey, lockerTimeout, DUMMY);
				if (success) {
					// 把锁对象保留(在事务提交或回滚后会释放锁)
					ThreadLocalCacheData.addLocker(lockKey, DUMMY);

					// 清空线程内数据,防止在后续读完在公共缓存置过期后读到僵尸数据
					ThreadLocalCacheData.removeReadData(key);
					return;
				} else {
					try {
						Thread.sleep(30);
					} catch (Exception eee) {
						Thread.currentThread().interrupt();
						break;
					}
					end = System.currentTimeMillis();
				}
			}

			log.error("dead lock");
			throw new TimeoutException("锁超时");
		}
	}

	/**
	 * 锁定一个对象，无论是否有事务。一般情况下不要使用,除非对数据安全特别敏感
	 * 
	 * @throws TimeoutException
	 */
	public static void lockNoTransaction(String lockKey) throws TimeoutException {
		// Records nothing in ThreadLocalCacheData, so the caller must call releaseLock itself. A
		// second call from the same thread waits and then times out.
		long begin = System.currentTimeMillis();
		long end = begin;
		long timeout = waitTimeout * 1000L;
		// 如果被其他客户端锁住，等待,检测等待时间是否已经超时
		while ((end - begin) < timeout) {
			// 加锁成功
			boolean success = remoteCache.add(lockKey, lockerTimeout, DUMMY);
			if (success) {
				if (log.isDebugEnabled())
					log.debug("lock object:" + lockKey + "," + Thread.currentThread());

				return;
			} else {
				if (log.isDebugEnabled())
					log.debug(lockKey + " is lock by another,wait..." + Thread.currentThread());
				try {
					Thread.sleep(30);
				} catch (Exception eee) {
					Thread.currentThread().interrupt();
					break;
				}
				end = System.currentTimeMillis();
			}
		}
		throw new TimeoutException("锁超时");
	}

	/**
	 * 释放锁住的对象
	 */
	public static void releaseLock(String key) {
		// Deletes the remote key directly, without checking which thread or client added it.
		remoteCache.delete(key);

		if (log.isDebugEnabled())
			log.debug("release object lock:" + key + "," + Thread.currentThread());
	}

	/**
	 * 释放锁对象
	 */
	public static void releaseLock(Object obj, Object... pks) {
		// 锁定对象名称
		StringBuilder sb = new StringBuilder(LOCK).append(getShortClassName(obj.getClass()));
		// Rebuilds the same "L_" key as lockObject, so the pks must be given in the same order.
		if (pks != null) {
			for (int i = 0; i < pks.length; i++) {
				sb.append(SEPARATOR).append(pks[i]);
			}

		}

		String lockKey = sb.toString();
		releaseLock(lockKey);
	}

	/**
	 * 释放锁住的对象
	 */
	public static void releaseLock(Collection<String> keys) {
		// Releases each key one at a time.
		Iterator<String> lit = keys.iterator();
		while (lit.hasNext()) {
			String key = lit.next();
			releaseLock(key);
		}
	}

	/**
	 * Caches lowercased simple class names, shared by all threads.
	 */
	private static Map<String, String> miniClassNames = new ConcurrentHashMap<String, String>();

	/**
	 * 获取Mini类名
	 */
	public static String getShortClassName(Class myClass) {
		// Returns the lowercased simple name, so com.x.User and com.y.User map to the same "user"
		// lock and cache keys.
		String key = myClass.getSimpleName().toLowerCase();

		// 先不加锁读取，减少线程被block的机会
		String miniName = miniClassNames.get(key);

		if (miniName == null) {
			// 如果多个线程都通过了上面if
			// null判断，则只有一个线程进入synchronized区域，其他线程是不会进入的，因为已经被block到这个同步区以外了。
			synchronized (miniClassNames) {
				// 由于这个同步区的存在，保证了同一个时刻只有一个线程会判断以下判断为true,因此会放心的put
				miniName = miniClassNames.get(key);
				if (miniName == null) {
					miniName = key;
					// Each name maps to itself; the double check keeps one entry per name.
					miniClassNames.put(key, key);

				}
			}
		}

		return miniName;
	}

}
