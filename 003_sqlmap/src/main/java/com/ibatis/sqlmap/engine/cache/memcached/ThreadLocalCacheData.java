/*
 * Buffers the cache reads and writes made by the current thread during a transaction, and replays
 * the writes to MemcachedManager when commit is called. Each entry is a PrepareCachedData held in
 * a per-thread map from key to entry. The first non-READ write of a key also records the key in an
 * ordered list, so commit can apply those writes in first-seen order. commit leaves READ entries
 * and the ordered list in place; clean releases the lock keys gathered by addLocker and resets all
 * per-thread state.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;
import com.ibatis.sqlmap.engine.cache.NullObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ThreadLocalCacheData {
	private static Log log=LogFactory.getLog(ThreadLocalCacheData.class);
	/**
	 * Operation codes stored in PrepareCachedData.type. The code compares them only with ==, never
	 * as bit masks. READ entries answer lookups, but commitOne writes nothing for them.
	 */
	public static final int READ = 0;
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 4;
	public static final int DELETE_INSERT = 8;

	/**
	 * Per-thread transaction flag, false until setInTrans(true) is called; commit and clean both
	 * set it back to false.
	 */
	private static ThreadLocal<Boolean> inTrans = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	private static ThreadLocal<Map<String, PrepareCachedData>> cacheDatas = new ThreadLocal<Map<String, PrepareCachedData>>() {
		@Override
		protected Map<String, PrepareCachedData> initialValue() {
			return new HashMap<String, PrepareCachedData>();
		}
	};

	/**
	 * Keys in the order of their first non-READ write. A key first added as READ and later written
	 * is not listed here, so commit applies it in its second, unordered pass.
	 */
	private static ThreadLocal<List<String>> sortKeys = new ThreadLocal<List<String>>() {
		@Override
		protected List<String> initialValue() {
			return new ArrayList<String>();
		}
	};

	/**
	 * Lock keys taken by this thread; clean hands only the key set to
	 * MemcachedManager.releaseLock.
	 */
	private static ThreadLocal<Map<String, Object>> lockers = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static void setInTrans(boolean trans) {
		inTrans.set(trans);
	}

	public static boolean isInTrans() {
		return inTrans.get();
	}

	public static void addData(int type, String key, Object data,
			int cacheMode, int exp, int asyncUpdate, boolean broadcast,
			String statementId) {
		addData(new PrepareCachedData(type, key, data, cacheMode, exp,
				asyncUpdate, broadcast, statementId));
	}

	/**
	 * broadcast is derived from the type and is true for every type except READ. asyncUpdate stays
	 * 0, so these entries never yield async database work.
	 */
	public static void addData(int type, String key, Object data,
			int cacheMode, int exp) {
		addData(new PrepareCachedData(type, key, data, cacheMode, (type != READ),exp));
	}
	
	public static void addData(int type, String key, Object data,
			int cacheMode, boolean broadcast, int exp) {
		addData(new PrepareCachedData(type, key, data, cacheMode, broadcast,exp));
	}

	/**
	 * Drops the key only while it is still a READ entry. A pending write is logged and put back,
	 * so this call never discards a buffered change; a missing key is a no-op.
	 */
	public static void removeReadData(String key) {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		PrepareCachedData data = map.remove(key);
		if (data!=null&&data.getType() != READ) {
			log.error("禁止删除已经更新的ThreadLocal数据:"+key);
			map.put(key, data);
		}
	}
	
	/**
	 * Removes READ entries whose key starts with prefix, using the iterator so the map can change
	 * during the scan. Write entries with matching keys stay.
	 */
	public static void removeReadDataEx(String prefix) {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		Iterator<PrepareCachedData> lit = map.values().iterator();
		while (lit.hasNext()) {
			PrepareCachedData data = lit.next();
			if (data.getType() == READ) {
				String key=data.getKey();
				if(key.startsWith(prefix)){
					log.error("删除在lock之前加载的ThreadLocal只读数据:"+key);
					lit.remove();
				}
			}
		}
	}

	/**
	 * Validation runs before the put, so a rejected entry leaves the map unchanged. An async entry
	 * must be an UPDATE, and a second async UPDATE of the same key must carry the same statementId
	 * as the first.
	 */
	public static void addData(PrepareCachedData data) {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		String key = data.getKey();
		if (data.getAsyncUpdate() > 0) {
			if (data.getType() != UPDATE) {
				throw new RuntimeException("异步数据库操作只支持update");
			}
			PrepareCachedData oldData = map.get(key);
			if (oldData != null) {
				if (oldData.getAsyncUpdate() > 0) {
					if (!data.getStatementId().equals(oldData.getStatementId())) {
						throw new RuntimeException("同一事务范围内对同一object执行了2次不同的update操作:"+data.getStatementId()+","+oldData.getStatementId());
					}
				}
			}
		}
		// put replaces any earlier entry, so the latest operation for a key wins. Example: a
		// DELETE of k followed by an INSERT of k leaves one DELETE_INSERT entry, which commit
		// turns into a set plus a broadcast.
		PrepareCachedData old = map.put(key, data);
		if (old == null) {
			if (data.getType() != READ) {
				sortKeys.get().add(key);
			}
		} else {
			if (data.getType() == INSERT) {
				int oldType = old.getType();
				if (oldType == DELETE || oldType == DELETE_INSERT) {
					// 原来记录被标为删除，现在又插入。表明原来记录的数据要被“替换”
					data.setType(DELETE_INSERT);
				}
			}
		}
	}

	public static PrepareCachedData getData(String key) {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		return map.get(key);
	}
	
	/**
	 * Fills datas from the buffer and returns the keys the caller still has to fetch, or null
	 * rather than an empty array when nothing is missing. A NullObject counts as found but adds
	 * nothing. Example: a→obj, b→NullObject, c absent gives datas {a=obj} and returns [c].
	 */
	public static String[] getDataMap(String[] keys, Map<String, Object> datas) {
		List<String> lostKeys = new ArrayList<String>();
		Map<String, PrepareCachedData> map = cacheDatas.get();
		for (int i = 0; i < keys.length; i++) {
			PrepareCachedData cacheData = map.get(keys[i]);
			if (cacheData == null) {
				lostKeys.add(keys[i]);
			} else {
				Object obj = cacheData.getData();
				if (obj == null) {
					lostKeys.add(keys[i]);
				} else {
					if (!(obj instanceof NullObject)) {
						datas.put(keys[i], obj);
					}
				}
			}

		}
		if (lostKeys.size() > 0) {
			return lostKeys.toArray(new String[0]);
		}
		return null;
	}
	
	public static List<String> getDataMap(List<String> keys, Map<String, Object> datas) {
		List<String> lostKeys = new ArrayList<String>();
		Map<String, PrepareCachedData> map = cacheDatas.get();
		for (String key:keys) {
			PrepareCachedData cacheData = map.get(key);
			if (cacheData == null) {
				lostKeys.add(key);
			} else {
				Object obj = cacheData.getData();
				if (obj == null) {
					lostKeys.add(key);
				} else {
					if (!(obj instanceof NullObject)) {
						datas.put(key, obj);
					}
				}
			}

		}
		if (lostKeys.size() > 0) {
			return lostKeys;
		}
		return null;
	}

	/**
	 * Differs from getDataMap in two ways: DELETE entries are skipped without being reported, and
	 * a NullObject counts as lost. Found values go to retuDatas in key order and to cacheKeys.
	 */
	public static List<String> getDataList(List<String> keys,
			List<Object> retuDatas, Map<String, Object> cacheKeys) {
		List<String> lostKeys = new ArrayList<String>();
		Map<String, PrepareCachedData> map = cacheDatas.get();
		for (String key : keys) {
			PrepareCachedData cacheData = map.get(key);
			if (cacheData == null) {
				lostKeys.add(key);
			} else if (cacheData.getType() == DELETE) {
				// deleted in this transaction: neither returned nor reported as lost
			} else {
				Object obj = cacheData.getData();
				if (obj == null || obj instanceof NullObject) {
					lostKeys.add(key);
				} else {
					retuDatas.add(obj);
					cacheKeys.put(key, obj);
				}
			}
		}
		if (lostKeys.size() > 0) {
			return lostKeys;
		}
		return null;
	}

	/**
	 * Returns null both for an absent key and for a null value, and may return a stored
	 * NullObject.
	 */
	public static Object getObject(String key) {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		PrepareCachedData data = map.get(key);
		if (data == null) {
			return null;
		}
		return data.getData();
	}
	
	public static void addLocker(String key,Object obj){
		Map<String, Object> map=lockers.get();
		map.put(key, obj);
	}
	
	public static boolean hasLocked(String key){
		return lockers.get().containsKey(key);
	}

	public static Iterator<PrepareCachedData> iterator() {
		Map<String, PrepareCachedData> map = cacheDatas.get();
		return map.values().iterator();
	}

	/**
	 * The lock key set is read before lockers is reset. The finally block clears all thread state
	 * even if releasing the locks throws.
	 */
	public static void clean() {
		Collection lockKeySet=lockers.get().keySet();
		if(log.isDebugEnabled()){
			log.debug("release lock............................"+lockKeySet.size());
		}
		try{
			MemcachedManager.releaseLock(lockKeySet);
		}finally{
			cacheDatas.remove();
			sortKeys.remove();
			lockers.remove();
			inTrans.set(false);
		}
	}

	/**
	 * Clears the transaction flag, then applies the ordered writes, removing each from the map,
	 * then whatever remains in the map. Returns the collected async database updates, or null when
	 * there are none.
	 */
	public static List<AsyncDBData> commit() {
		inTrans.set(false);
		List<AsyncDBData> dbupdates = new LinkedList<AsyncDBData>();
		Map<String, PrepareCachedData> map = cacheDatas.get();
		Iterator<String> lit = sortKeys.get().iterator();
		while (lit.hasNext()) {
			PrepareCachedData data = map.remove(lit.next());
			if (data != null) {
				commitOne(data, dbupdates);
			}
		}
		Iterator<PrepareCachedData> lit1 = map.values().iterator();
		while (lit1.hasNext()) {
			PrepareCachedData data = lit1.next();
			if (data != null) {
				commitOne(data, dbupdates);
			}
		}
		if (dbupdates.size() > 0) {
			return dbupdates;
		}
		return null;
	}

	/**
	 * INSERT and DELETE_INSERT set the value, UPDATE replaces it and DELETE deletes it. A null
	 * value skips the set or replace, but DELETE_INSERT still broadcasts the key. READ does
	 * nothing. Only an UPDATE with data and asyncUpdate above zero yields an AsyncDBData.
	 */
	private static void commitOne(PrepareCachedData data,
			List<AsyncDBData> dbupdates) {

		if (data.getType() == INSERT) {
			if (data.getData() != null) {
				MemcachedManager.set(data.getKey(), data.getData(),
						data.getCacheMode(), data.getExp());
			}
		} else if (data.getType() == UPDATE) {
			if (data.getData() != null) {
				MemcachedManager.replace(data.getKey(), data.getData(),
						data.getCacheMode(), data.getExp(), data.isBroadcast());
				if (data.asyncUpdate > 0) {
					addAsyncDBData(dbupdates, data);
				}
			}
		} else if (data.getType() == DELETE) {
			MemcachedManager.delete(data.getKey(), data.getCacheMode(), data.isBroadcast());
		} else if (data.getType() == DELETE_INSERT) {
			if (data.getData() != null) {
				MemcachedManager.set(data.getKey(), data.getData(),
						data.getCacheMode(),data.getExp());
			} 
			MemcachedManager.broadcast(data.getKey());
		}

	}

	private static void addAsyncDBData(List<AsyncDBData> dbupdates,
			PrepareCachedData data) {
		AsyncDBData asyncData = new AsyncDBData();
		asyncData.setData(data.getData());
		asyncData.setKey(data.getKey());
		asyncData.setStatementId(data.getStatementId());
		asyncData.setType(data.getType());
		asyncData.setTarget(data.getAsyncUpdate());
		dbupdates.add(asyncData);
	}

	public static class PrepareCachedData {

		private int type;
		private String key;
		private Object data;
		private int cacheMode;
		private int exp;

		private String statementId;
		private int asyncUpdate = 0;
		private boolean broadcast;

		/**
		 * statementId is kept only when asyncUpdate is above zero; otherwise it stays null.
		 */
		public PrepareCachedData(int type, String key, Object data, int cacheMode,
				int exp, int asyncUpdate, boolean broadcast, String statementId) {
			this.type = type;
			this.key = key;
			this.data = data;
			this.cacheMode = cacheMode;
			this.exp = exp;
			this.broadcast = broadcast;
			this.asyncUpdate = asyncUpdate;
			if (this.asyncUpdate > 0) {
				this.statementId = statementId;
			}
		}
		
		
		/**
		 * Leaves asyncUpdate at 0 and statementId null, so entries built here never produce async
		 * database work.
		 */
		public PrepareCachedData(int type, String key, Object data, int cacheMode,boolean broadcast,
				 int exp) {
			this.type = type;
			this.key = key;
			this.data = data;
			this.broadcast = broadcast;
			this.cacheMode = cacheMode;
			this.exp = exp;
		}

		
		public int getExp() {
			return exp;
		}

		public void setExp(int exp) {
			this.exp = exp;
		}


		public PrepareCachedData() {
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public int getCacheMode() {
			return cacheMode;
		}

		public void setCacheMode(int cacheMode) {
			this.cacheMode = cacheMode;
		}

		public String getStatementId() {
			return statementId;
		}

		public void setStatementId(String statementId) {
			this.statementId = statementId;
		}

		public int getAsyncUpdate() {
			return asyncUpdate;
		}

		public void setAsyncUpdate(int asyncUpdate) {
			this.asyncUpdate = asyncUpdate;
		}

		public boolean isBroadcast() {
			return broadcast;
		}

		public void setBroadcast(boolean broadcast) {
			this.broadcast = broadcast;
		}
		
		@Override
		public String toString(){
			return key;
		}

	}

}
