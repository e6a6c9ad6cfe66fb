/*
 * Caches rows of one configured class in memcached, keyed by class prefix plus primary-key values,
 * and adds index entries that map a statement id plus its parameter values to one such key or a
 * list of keys. getObject follows an index entry to the objects it names, putObject stores
 * database results and their index entries, and flush applies the insert, update, delete, reload
 * and clean rules set for a triggering statement. setProperties must run first, because every key
 * builder needs the target class, short class name and key getters it sets. While
 * ThreadLocalCacheData reports a transaction, the static helpers record work in thread-local
 * entries, and a per-thread map passes partial batch reads from getObject to the next putObject.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import com.ibatis.common.logging.Log;
import com.ibatis.common.logging.LogFactory;
import com.ibatis.sqlmap.engine.cache.CacheController;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.ibatis.sqlmap.engine.cache.FlushModel;
import com.ibatis.sqlmap.engine.cache.FlushTriggerStatement;
import com.ibatis.sqlmap.engine.cache.NullObject;
import com.ibatis.sqlmap.engine.mapping.statement.CachingStatement;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.scope.StatementScope;
import com.ibatis.sqlmap.engine.sharding.ShardingConfigException;
import com.ibatis.sqlmap.engine.type.TypeHandlerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.spy.memcached.OperationTimeoutException;

/**
 * Each instance serves one cache model; its instance fields are set once by setProperties, while
 * the method cache and the per-thread leftovers are static and shared by every instance.
 */
public class MemcachedController implements CacheController{

	private static final Log log = LogFactory.getLog(MemcachedController.class);
	
	/**
	 * Placeholder value for the cachedKeys map in flush; only the presence of a key matters there.
	 */
	private static final Object DUMMY = new Object();
	/**
	 * Joins a prefix with each value, so keys look like prefix_v1_v2; for example a short class
	 * name Acct with key values 7 and 2 gives Acct_7_2.
	 */
	private static final String SEPARATOR = "_";
	
	private TypeHandlerFactory typeHandlerFactory;
	
	private Class targetClass;
	
	private String miniClassName;

	/**
	 * Property names from the comma-separated pk setting; primaryKeyMethods holds their getters in
	 * the same order, and setProperties throws unless both have the same length.
	 */
	private String[] primaryKey;
	
	private List<Method> primaryKeyMethods;

	/**
	 * Keyed by class name, a dot and method name; only successful lookups are stored, so a missing
	 * method is looked up again on each call.
	 */
	private static Map<String,Method> methodCache = new ConcurrentHashMap<String,Method>();
	
	/**
	 * Values found by a batch read that fell short of the requested keys; getCachedDatas and
	 * getSortedCachedDatas set it, and putObject reads it and always clears it before returning.
	 */
	private static ThreadLocal<Map<String,Object>> cacheTmpDatas = new ThreadLocal<Map<String,Object>>(); 
	
	@Override
	public void flush(CacheModel cacheModel, MappedStatement statement, StatementScope statementScope, Object parameterObject) {
		
		if(cacheModel == null){
			return;
		}
		
		FlushTriggerStatement flushTriggerStatement = cacheModel.getFlushTriggerStatementByStatementId(statement.getId());
		if(flushTriggerStatement == null){
			return;
		}
		
		try {
			
			// Keys already written or removed in this call, so a key hit by several models is
			// written or deleted only once.
			Map<String,Object> cachedKeys = new HashMap<String, Object>();
			
			for(FlushModel model:flushTriggerStatement.getFlushModels()){
				
				int flushType = model.getFlushMode();
				String statementId = model.getFlushstatement();
				
				if(flushType == FlushModel.FLUSHMODE_INSERT || flushType == FlushModel.FLUSHMODE_UPDATE){ //添加或修改
					
					// Insert and update rules act only when the parameter is an instance of the
					// target class; any other parameter skips the model.
					if(targetClass.isInstance(parameterObject)){
						
						StringBuilder sb = new StringBuilder(miniClassName);
						makePrimaryKeyValueStr(sb, parameterObject);
						String pkkey = sb.toString();
						
						// Insert stores the object with a set; update uses replace and passes the
						// statement's async setting, its id and the broadcast flag. An update
						// changes nothing beyond the object key.
						if(!cachedKeys.containsKey(pkkey)){
							if(flushType == FlushModel.FLUSHMODE_INSERT){
								addCacheData4Flush(pkkey,parameterObject,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds());
							}else{
								updateCacheData(pkkey,parameterObject,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),statement.getAsyncUpdate(),statement.getId(),cacheModel.isBroadcast());
							}
							cachedKeys.put(pkkey,DUMMY);
						}
						
						// A flush statement named like the target class stands for the object
						// cache itself, so no index entry needs maintaining.
						if(targetClass.getName().equals(statementId)){
							continue;
						}
						
						CachingStatement cmt = ((CachingStatement)cacheModel.getDelegate().getMappedStatement(statementId));
	
						if(flushType == FlushModel.FLUSHMODE_INSERT){
				        	//当插入数据时，把主键加入对应的列表索引缓存
							sb = new StringBuilder(statementId);
							String[] paramNames = model.getFlushParam();
							if(paramNames!=null){
								for(int i=0;i<paramNames.length;i++){
									sb.append(SEPARATOR);
									Object value = guessParamValue(paramNames[i],parameterObject);
									sb.append(value);
								}
							}
							String paramKey = sb.toString();
	
							Object cacheObj = getCachedData(paramKey,cacheModel.getCacheMode());
							// A cached list gets the new key appended and is replaced in place;
							// any other real cached value is left alone.
							if(cacheObj != null && !(cacheObj instanceof NullObject)){
								if(cacheObj instanceof List && flushType == FlushModel.FLUSHMODE_INSERT){
									List listData = (List) cacheObj;
									listData.add(pkkey);
									updateCacheData(paramKey,cacheObj,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),0,null,cacheModel.isBroadcast());
								}
								continue;
							}
							// An absent entry or a null marker is removed, so the next read of
							// that query goes to the database and sees the new row.
							removeCacheData(paramKey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
						}
					}
					
				}else if(flushType == FlushModel.FLUSHMODE_DELETE || flushType == FlushModel.FLUSHMODE_RELOAD){
					
					// For the class itself, every object key derived from the parameter is
					// removed; a collection parameter yields one key per element.
					if(targetClass.getName().equals(statementId)){
						List<String> pkKeys = guessPrimaryKeyValue(parameterObject);
						if(pkKeys != null){
							for(String pkkey:pkKeys){
								if(!cachedKeys.containsKey(pkkey)){
									removeCacheData(pkkey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
									cachedKeys.put(pkkey, DUMMY);
								}
							}
						}
						continue;
					}
					
					// Builds the same index key as the insert branch, then acts on what that key
					// holds.
					StringBuilder sb = new StringBuilder(statementId);
					String[] paramNames = model.getFlushParam();
					if(paramNames!=null){
						for(int i=0;i<paramNames.length;i++){
							sb.append(SEPARATOR);
							Object value = guessParamValue(paramNames[i],parameterObject);
							sb.append(value);
						}
					}
					String paramKey = sb.toString();

					Object cacheObj = getCachedData(paramKey,cacheModel.getCacheMode());
					if(cacheObj == null || cacheObj instanceof NullObject){
						removeCacheData(paramKey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
						continue;
					}
					// An object stored directly under the index key is removed with its key.
					if(targetClass.isInstance(cacheObj)){
						if(!cachedKeys.containsKey(paramKey)){
							removeCacheData(paramKey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
							cachedKeys.put(paramKey, DUMMY);
						}
					}else if(cacheObj instanceof String){ //索引缓存保存的是主键key
						// A single key string: the index entry and the object it points at are
						// both removed.
						String pkkey = (String) cacheObj;
						removeCacheData(paramKey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
						if(!cachedKeys.containsKey(pkkey)){
							removeCacheData(pkkey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
							cachedKeys.put(pkkey, DUMMY);
						}
					}else if(cacheObj instanceof List){
						// A list: this parameter's key is taken out, the shortened list is written
						// back with a set, and the object itself is removed.
						List listData = (List) cacheObj;
						String pkkey = _guessPrimaryKeyValue(parameterObject);
						listData.remove(pkkey);
						addCacheData4Flush(paramKey,cacheObj,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds());
						if(!cachedKeys.containsKey(pkkey)){
							removeCacheData(pkkey,cacheModel.getCacheMode(),cacheModel.isBroadcast());
							cachedKeys.put(pkkey, DUMMY);
						}
					}
				}else if(flushType == FlushModel.FLUSHMODE_CLEAN){
					// A map stored under the bare statement id is read as a registry; each of its
					// keys is removed, then the statement id entry itself.
					Object obj = getCachedData(statementId,cacheModel.getCacheMode());
					if(obj instanceof Map){
						Iterator<Object> lit = ((Map)obj).keySet().iterator();
						while(lit.hasNext()){
							removeCacheData((String)lit.next(),cacheModel.getCacheMode(),cacheModel.isBroadcast());
						}
					}
					removeCacheData(statementId,cacheModel.getCacheMode(),cacheModel.isBroadcast());
				}
			}
			cachedKeys.clear();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}

	@Override
	public Object getObject(CacheModel cacheModel,Object key) {
		
		Object value = null;
		try {
			CacheKey cacheKey = ((CacheKey) key);
			CachingStatement cachingStatement = cacheKey.getCachingStatement();
			Object parameterObject = cacheKey.getParameterObject();
			
			String statementId = cachingStatement.getId();
			
			// Here the parameter itself names the objects: one key is a single read, several keys
			// a batch read, and an empty batch result counts as a miss.
			if(cachingStatement.isCacheOnlyObject()){
				
				//只获取对象主键缓存
				List<String> pkKeys = guessPrimaryKeyValue(parameterObject);
				if(pkKeys != null){
					if(pkKeys.size() == 1){
						value = getCachedData(pkKeys.get(0),cacheModel.getCacheMode());
					}else{					
						value = getCachedDatas(pkKeys,cacheModel.getCacheMode(),cachingStatement.isSorted());
						if(value != null && ((Collection)value).size() == 0){
							value = null;
						}
					}
				}
				
			}else{
				//先获取,当前parameter对应的主键缓存
				StringBuilder sb = new StringBuilder(statementId);
				// Index key is the statement id plus every value of the parameter, as built by
				// makeParameterObjectValueStr.
				makeParameterObjectValueStr(sb,parameterObject);
				String paramkey = sb.toString();
				value = getCachedData(paramkey, cacheModel.getCacheMode());
				if (value != null) {
					// A string value is an object key; if that object is gone, the index entry is
					// deleted at once, outside any transaction, so later lookups do not follow it
					// again.
					if (value instanceof String) { // 替换为对象缓存
						value = getCachedData((String) value, cacheModel.getCacheMode());
						if (value == null) { // 主键缓存为空，将索引缓存删除
							removeCacheDataForce(paramkey, cacheModel.getCacheMode());
						}
					} else if (value instanceof List) {
						if (((List) value).size() == 0) {
							// An empty list is a cached empty result, returned as a new empty list
							// so the caller treats it as a hit.
							value = new ArrayList(1);
						} else {
							List<String> keys = (List<String>) value;
							if (keys.size() > 0) {
								// A null batch result (some keys missing) leaves the index entry
								// in place; an empty one deletes it and counts as a miss.
								value = getCachedDatas(keys, cacheModel.getCacheMode(),cachingStatement.isSorted());
								if (value != null && ((Collection) value).size() == 0) {
									value = null;
									removeCacheDataForce(paramkey, cacheModel.getCacheMode());
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			value = null;
		}
		
		return value;
	}

	@Override
	public Object putObject(CacheModel cacheModel,Object key, Object object) {

		// Results that were empty are only recorded when null caching is on and the lookup named
		// exactly one object key; no index entry is written for them. Returns null.
		if(object == CacheModel.NULL_OBJECT){ //空结果只对单个主键缓存记录空对象
			cacheTmpDatas.remove(); //丢弃本线程暂存的缓存数据
			if(cacheModel.isUseNullCache()){
				try {
					CacheKey cacheKey = ((CacheKey) key);
					CachingStatement cachingStatement = cacheKey.getCachingStatement();
					Object parameterObject = cacheKey.getParameterObject();
					
					//只获取对象主键缓存
					if(cachingStatement.isCacheOnlyObject()){
						List<String> pkKeys = guessPrimaryKeyValue(parameterObject);
						if(pkKeys != null && pkKeys.size() == 1){
							addCacheData4PutObject(pkKeys.get(0),object,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),false);
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
			return null;
		}
		
		try {
			CacheKey cacheKey = ((CacheKey) key);
			CachingStatement cachingStatement = cacheKey.getCachingStatement();
			Object parameterObject = cacheKey.getParameterObject();

			String statementId = cachingStatement.getId();
			
			if (targetClass.isInstance(object)) { //对象
				
				StringBuilder sb = new StringBuilder(miniClassName);
				makePrimaryKeyValueStr(sb,object);
				String pkkey = sb.toString();
				// Without cacheOnlyObject, a copy already in the cache wins over the database row
				// and is returned instead; the index key then maps to the object key string.
				if(cachingStatement.isCacheOnlyObject()){
					addCacheData4PutObject(pkkey,object,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),false);
				}else {
					Object tmp = getCachedData(pkkey,cacheModel.getCacheMode());
					if(tmp != null && !(tmp instanceof NullObject)){
						object = tmp;
						if(log.isDebugEnabled()){
							log.debug("\u6570\u636e\u5df2\u7ecf\u5728\u7f13\u5b58\u4e2d\uff0c\u653e\u5f03\u6570\u636e\u5e93\u4e2d\u83b7\u5f97\u7684\u6570\u636e...");
						}
					}else{
						addCacheData4PutObject(pkkey,object,cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),false);
					}
					//获取paramter的连接关系key
					StringBuilder sbPara = new StringBuilder(statementId);
					makeParameterObjectValueStr(sbPara,parameterObject);
					addCacheData4PutObject(sbPara.toString(),pkkey, cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),false);
				}
				
			} else if (object instanceof List) {  //collection
				List coll = (List) object;
				boolean hasTransData = false;
				int size = coll.size();
				// Object keys are built in result order, so pkList and coll line up by position.
				List<String> pkList = new ArrayList<String>(coll.size());
				if(size>0){
					Iterator lit = coll.iterator();
					while(lit.hasNext()){
						Object value = lit.next();
						StringBuilder sb = new StringBuilder(miniClassName);
						makePrimaryKeyValueStr(sb,value);
						String pkkey = sb.toString();
						pkList.add(pkkey);
					}
					
					// Leftovers from a failed batch read in this thread are used alone; without
					// them all keys are fetched from memcached in one call.
					Map<String,Object> lostDataCache = cacheTmpDatas.get();
					Map<String,Object> remoteDatas = null;
					if(lostDataCache == null){
						remoteDatas = MemcachedManager.get(pkList,1); //注意，某些记录可能查询出来在缓存过程中被删除
					}
					
					int i=0;
					lit = coll.iterator();
					while(lit.hasNext()){
						Object value = lit.next();
						String pkkey = pkList.get(i);
						
						//是否在事物中，并且事物中存在缓存数据
						ThreadLocalCacheData.PrepareCachedData localData = null;
						// In a transaction, a thread-local entry that is not a null marker wins: a
						// delete drops the element from both lists, anything else replaces it, and
						// hasTransData is set.
						if(ThreadLocalCacheData.isInTrans()){
							localData = ThreadLocalCacheData.getData(pkkey);
						}
						if(localData != null && !(localData.getData() instanceof NullObject)){
							hasTransData = true;
							value = localData.getData();
							if(localData.getType() == ThreadLocalCacheData.DELETE){
								lit.remove();
								pkList.remove(i);
								continue; //元素已移除，下标保持不变
							}else{
								coll.set(i, value);
							}
						}else{
							//优先用之前批量获取时留下的缓存数据替换数据库数据
							if(lostDataCache != null){
								Object cachedData = lostDataCache.get(pkkey);
								if(cachedData != null && !(cachedData instanceof NullObject)){ 
									if(log.isDebugEnabled()){
										log.debug("use cache data replace db data:"+pkkey);
									}
									coll.set(i, cachedData);
									i++;
									continue ;
								}
							}
							
							//其次用远程缓存数据替换数据库数据
							if(remoteDatas != null){
								Object cachedData = remoteDatas.get(pkkey);
								if(cachedData != null && !(cachedData instanceof NullObject)){ 
									if(log.isDebugEnabled()){
										log.debug("use remote cache data replace db data:"+pkkey);
									}
									coll.set(i, cachedData);
									i++;
									continue ;
								}
							}
							
							// The last argument makes the write skip the reply except at positions
							// divisible by 50 and the last one; with 120 rows, positions 0, 50,
							// 100 and 119 wait.
							addCacheData4PutObject(pkkey, value, cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),i%50 != 0 && i != size-1);
						}
						i++;
					}
				}
				// The key list is stored even when empty, which getObject later reads as a cached
				// empty result.
				if(!cachingStatement.isCacheOnlyObject()){
					//获取paramter的连接关系key
					StringBuilder sbPara = new StringBuilder(statementId);
					makeParameterObjectValueStr(sbPara,parameterObject);
					String sbParaKey = sbPara.toString();
					// When transaction data changed the rows, the index list is kept only in
					// thread-local data, not sent to memcached.
					if(hasTransData){
						addThreadLocalData4PutObject(sbParaKey, pkList, cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds());
					}else{						
						addCacheData4PutObject(sbParaKey, pkList, cacheModel.getCacheMode(),cacheModel.getFlushIntervalSeconds(),false);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}finally{ //用完后丢弃本线程暂存的缓存数据
			// Always dropped, so leftovers never carry over to another query on this thread.
			cacheTmpDatas.remove();
		}
		
		return object;
	}

	@Override
	public Object removeObject(CacheModel cacheModel,Object key) {
		return null;
	}

	/**
	 * 根据当前连接的autoCommit设置事务标志
	 * @param statementScope
	 */
	@Deprecated
	public void checkTransaction(StatementScope statementScope){
		try {
			ThreadLocalCacheData.setInTrans(!statementScope.getSession().getTransaction().getConnection().getAutoCommit());
		}catch(Exception e){
		}
	}
	
	@Override
	public void setProperties(Properties props) {
		CacheModel cacheModel = (CacheModel)props.get("model");
		typeHandlerFactory = (TypeHandlerFactory)props.get("TypeHandlerFactory");
		String className = props.getProperty("class");
		if(className == null){
			return;
		}
		className = typeHandlerFactory.resolveAlias(className);
		try {
			targetClass = getClass().getClassLoader().loadClass(className);
			miniClassName = MemcachedManager.getShortClassName(targetClass);
		} catch (Exception e) {         
			log.error("cache config error:",e);
		}
		if(targetClass == null){
			throw new RuntimeException("cache model("+cacheModel.getId()+")'s class name is error:"+className);
		}
		
		String pk = props.getProperty("pk");
		if (pk != null) { 
			try {
				// Each name becomes a getter name by capitalising its first letter, so id,type
				// gives getId and getType; names are not trimmed. A missing getter makes getMethod
				// throw, which is logged here and then rejected by the size check.
				primaryKey = pk.split(",");
				primaryKeyMethods = new ArrayList<Method>();
				
				for(int i=0;i<primaryKey.length;i++){
					String first = primaryKey[i].substring(0,1);
					StringBuilder sb = new StringBuilder("get");
					sb.append(first.toUpperCase());
					sb.append(primaryKey[i].substring(1));
					String methodName = sb.toString();
					
					Method method = getMethod(targetClass,methodName);
					if(method != null){
						primaryKeyMethods.add(method);
					}else{
						log.warn("cache Model not found pk method: class="+targetClass+",methodname="+methodName);
					}
				}
				
			} catch (Exception e) {
				log.error("cache config error:",e);
			}
		}
		if(primaryKey == null || primaryKey.length ==0 
			||primaryKey.length!=primaryKeyMethods.size()){
			throw new RuntimeException("cache model("+cacheModel.getId()+")'s pk is error:"+pk);
		}
	}
	
	/**
	 * Null gives null, and a collection gives one key per element. A map holding every key name
	 * gives one key; otherwise the first value in iteration order that is a target object gives
	 * its key, or the first nested collection or map is searched instead, and none gives null. Any
	 * other value gives one key.
	 */
	private List<String> guessPrimaryKeyValue(Object parameterObject){
		
		if(parameterObject == null){
			return null;
		}
		
		if(parameterObject instanceof Collection){
			Collection tmp = (Collection) parameterObject;
			List<String> keys =  new ArrayList<String>(tmp.size());
			Iterator<Object> lit = tmp.iterator();
			while(lit.hasNext()){
				Object obj = lit.next();
				keys.add(_guessPrimaryKeyValue(obj));
			}
			return keys;
		}
		
		if(parameterObject instanceof Map){
			Map<Object, Object> tmp = (Map<Object, Object>) parameterObject;
			boolean allFind = true;
			for(int i=0;i<primaryKey.length;i++){
				if(tmp.get(primaryKey[i])==null){
					allFind = false;
					break;
				}
			}
			if(allFind){
				StringBuilder sb = new StringBuilder(miniClassName);
				for(int i=0;i<primaryKey.length;i++){
					sb.append(SEPARATOR).append(tmp.get(primaryKey[i]));
				}
				List<String> keys =  new ArrayList<String>(1);
				keys.add(sb.toString());
				return keys;
			}else{
				Iterator<Object> lit = tmp.values().iterator();
				while(lit.hasNext()){
					Object litObj = lit.next();
					if(targetClass.isInstance(litObj)){
						StringBuilder sb = new StringBuilder(miniClassName);
						makePrimaryKeyValueStr(sb,litObj);
						List<String> keys =  new ArrayList<String>(1);
						keys.add(sb.toString());
						return keys;
					}else if(litObj instanceof Collection || litObj instanceof Map){
						return guessPrimaryKeyValue(litObj);
					}
				}
				return null;
			}
		}
		
		List<String> keys =  new ArrayList<String>(1);
		keys.add(_guessPrimaryKeyValue(parameterObject));
		return keys;
	}
	
	/**
	 * A target object uses its getters; a map uses its entries by key name, appending null for
	 * missing ones; anything else is the sole value, so Integer 7 gives Acct_7 and only matches
	 * single-column keys.
	 */
	private String _guessPrimaryKeyValue(Object parameterObject){
		if(parameterObject == null){
			return null;
		}

		StringBuilder sb = new StringBuilder(miniClassName);
		
		if(targetClass.isInstance(parameterObject)){
	 		makePrimaryKeyValueStr(sb,parameterObject);
		}else if(parameterObject instanceof Map){
			Map<Object, Object> tmp = (Map<Object, Object>) parameterObject;
			for(int i=0;i<primaryKey.length;i++){
				sb.append(SEPARATOR).append(tmp.get(primaryKey[i]));
			}
		}else{
			sb.append(SEPARATOR).append(parameterObject);
		}
		
		return sb.toString();
	}
	
	/**
	 * Simple values such as strings, boxed numbers, booleans, dates and BigDecimal are returned
	 * whole whatever the name; a map gives its entry by name; any other object follows a dotted
	 * path, so owner.id calls getOwner and then getId.
	 */
	private Object guessParamValue(String paraName, Object parameterObject) {
        if (parameterObject == null) {
            return null;
        }

        Object input = null;
        if ((parameterObject instanceof String) || (parameterObject instanceof Integer)
                || (parameterObject instanceof Byte) || (parameterObject instanceof Long)
                || (parameterObject instanceof Short) || (parameterObject instanceof Double)
                || (parameterObject instanceof Float) || (parameterObject instanceof Boolean)
                || (parameterObject instanceof Date) || (parameterObject instanceof java.sql.Date)
                || (parameterObject instanceof Time) || (parameterObject instanceof Timestamp)
                || (parameterObject instanceof BigDecimal)) {
            input = parameterObject;
        } else {
            input = parameterObject;
            if(input instanceof Map){ //Map中通过键值
            	input = ((Map)input).get(paraName);
            }else{
                String[] keys = paraName.split("\\.");
                for (String key : keys) {
                	input = invokeGetMethod(input,key);
                }
            }
        }
        return input;
    }

	
	/**
	 * Builds the getter name from the property name and calls it; reflection failures are rethrown
	 * as ShardingConfigException.
	 */
	private Object invokeGetMethod(Object object,String name){
		Object output = null;
		String first = name.substring(0, 1);
		StringBuilder sb = new StringBuilder("get");
		sb.append(first.toUpperCase());
		sb.append(name.substring(1));
		String methodName = sb.toString();
		
		try {
			Method method = getMethod(object.getClass(),methodName);
			output = method.invoke(object);
		} catch (SecurityException e) {
			throw new ShardingConfigException(e);
		} catch (IllegalArgumentException e) {
			throw new ShardingConfigException(e);
		} catch (IllegalAccessException e) {
			throw new ShardingConfigException(e);
		} catch (InvocationTargetException e) {
			throw new ShardingConfigException(e);
		}
		return output;
	}
	
	/**
	 * Uses Class.getMethod, so only public no-argument methods, inherited ones included, are
	 * found; a missing one becomes a ShardingConfigException.
	 */
	private Method getMethod(Class methodClass,String methodName){
		String key = methodClass.getName()+"."+methodName;
		Method method = methodCache.get(key);
		if(method == null){
			try {
				method = methodClass.getMethod(methodName);
				if(method != null){
					methodCache.put(key, method); //仅在这里设置缓存，异常时不需设置。
				}
			} catch (SecurityException e) {
				throw new ShardingConfigException(e);
			} catch (NoSuchMethodException e) {
				throw new ShardingConfigException(e);
			} catch (IllegalArgumentException e) {
				throw new ShardingConfigException(e);
			}
		}
		return method;
	}
	
	/**
	 * A map supplies values by key name, any other object calls the configured getters in order; a
	 * getter that throws contributes null to the key.
	 */
	private void makePrimaryKeyValueStr(StringBuilder sb,Object obj){
		if(obj instanceof Map){
			Map tmp = (Map) obj;
			for(int i=0;i<primaryKey.length;i++){
				sb.append(SEPARATOR);
				Object value = tmp.get(primaryKey[i]);
				sb.append(value);
			}
		}else{
			for(Method method:primaryKeyMethods){
				Object value = null;
				try{ 
					value = method.invoke(obj);
				}catch(Exception e){ //取值失败时按null拼接
				}
				sb.append(SEPARATOR).append(value);
			}
		}
	}
	
	/**
	 * 获取parametermap中所有属性组合
	 */
	private void makeParameterObjectValueStr(StringBuilder sb,Object parameterObject){
		if(parameterObject == null){
			return ;
		}

		if(parameterObject instanceof Map){
			Map maps = (Map) parameterObject;
			Iterator<Object> lit = maps.keySet().iterator();
			while(lit.hasNext()){
				makeParameterObjectValueStr(sb,maps.get(lit.next()));
			}
		}else if(parameterObject instanceof Collection){
			Iterator<Object> lit = ((Collection)parameterObject).iterator();
			while(lit.hasNext()){
				makeParameterObjectValueStr(sb,lit.next());
			}
		}else{
			sb.append(SEPARATOR).append(parameterObject.toString());
		}
	}
	
	/**
	 * 获取数据，事务中优先取线程本地的缓存数据
	 */
	private static Object getCachedData(String key,int cacheMode){
		
		Object obj = null;
		
		try {
			if(ThreadLocalCacheData.isInTrans()){
				ThreadLocalCacheData.PrepareCachedData data = ThreadLocalCacheData.getData(key);
				if(data != null){
					obj = data.getType() == ThreadLocalCacheData.DELETE ? null : data.getData();
					if(log.isDebugEnabled() && obj != null){
						log.debug("get Transaction cache,key="+key+",value="+data.getData());
					}
				}else{
					obj = MemcachedManager.get(key,cacheMode);
					ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, obj == null ? CacheModel.NULL_OBJECT:obj,cacheMode,0);
				}
			}else{
				obj = MemcachedManager.get(key,cacheMode);
			}
		}catch(OperationTimeoutException e){ //缓存操作超时
			log.error("memcache timeout", e);
		}
		
		return obj;
	}


	/**
	 * 批量获取数据，事务中优先取线程本地的缓存数据
	 */
	private static List<Object> getCachedDatas(List<String> keys,int cacheMode,boolean sorted){
		
		if(sorted){
			return getSortedCachedDatas(keys,cacheMode);
		}
		
		List<Object> retu = new ArrayList<Object>(keys.size());
		Map<String,Object> cacheKeys = new HashMap<String, Object>();
		
		try {
			if(ThreadLocalCacheData.isInTrans()){
				List<String> lostKeys = ThreadLocalCacheData.getDataList(keys,retu,cacheKeys);
				if(lostKeys == null){
					return retu;
				}
				keys = lostKeys;
			}
			
			Map<String,Object> remoteDatas = MemcachedManager.get(keys,cacheMode);
			if(remoteDatas != null){
				// Fewer values than keys counts as a miss: what was found is saved for the next
				// putObject and null is returned.
				if(remoteDatas.size() != keys.size()){
					log.warn("some key lost,maybe error......");
					cacheKeys.putAll(remoteDatas);
					cacheTmpDatas.set(cacheKeys);
					return null;
				}else{
					if(ThreadLocalCacheData.isInTrans()){
						Iterator<Map.Entry<String, Object>> lit = remoteDatas.entrySet().iterator();
						while(lit.hasNext()){
							Map.Entry<String, Object> entry = lit.next();
							Object tmp = entry.getValue();
							if(tmp != null && !(tmp instanceof NullObject)){
								retu.add(tmp);
								ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, entry.getKey(), tmp,cacheMode,0);
							}
						}
					}else{
						Iterator<Object> lit = remoteDatas.values().iterator();
						while(lit.hasNext()){
							Object tmp = lit.next();
							if(tmp != null && !(tmp instanceof NullObject)){
								retu.add(tmp);
							}
						}
					}
					return retu;
				}
			}else{
				if(cacheKeys.size()>0){
					cacheTmpDatas.set(cacheKeys);
				}
				return null;
			}
		}catch(OperationTimeoutException e){ //缓存操作超时
			log.error("memcache timeout", e);
			return null;
		}
	}
	
	/**
	 * Same lookup, but results follow the order of keys; for keys A, B, C all present the values
	 * come back as A, B, C, with null markers and absent values skipped.
	 */
	private static List<Object> getSortedCachedDatas(List<String> keys,int cacheMode){
		
		List<Object> retu = new ArrayList<Object>(keys.size());
		
		Map<String,Object> dataMaps = new HashMap<String, Object>();
		try {
			List<String> lostKeys = null;
			if(ThreadLocalCacheData.isInTrans()){
				lostKeys = ThreadLocalCacheData.getDataMap(keys,dataMaps);
				if(lostKeys == null){
					for(String key:keys){
						Object obj = dataMaps.get(key);
						if(obj != null){
							retu.add(obj);
						}
					}
					return retu;
				}
				
				Map<String,Object> remoteDatas = MemcachedManager.get(lostKeys,cacheMode);
				if(remoteDatas != null && remoteDatas.size() == lostKeys.size()){
					Iterator<Map.Entry<String, Object>> lit = remoteDatas.entrySet().iterator();
					while(lit.hasNext()){
						Map.Entry<String, Object> entry = lit.next();
						Object tmp = entry.getValue();
						String key = entry.getKey();
						if(tmp != null && !(tmp instanceof NullObject)){
							dataMaps.put(key, tmp);
							ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, tmp,cacheMode,0);
						}
					}
					for(String key:keys){
						Object obj = dataMaps.get(key);
						if(obj != null){
							retu.add(obj);
						}
					}
					return retu;
				}else{
					log.warn("some key lost,maybe error......");
					if(remoteDatas != null){
						dataMaps.putAll(remoteDatas);
					}
					cacheTmpDatas.set(dataMaps);
					return null;
				}
			}else{
				dataMaps = MemcachedManager.get(keys,cacheMode);
				if(dataMaps != null){
					if(dataMaps.size() != keys.size()){
						log.warn("some key lost,maybe error......");
						cacheTmpDatas.set(dataMaps);
						return null;
					}else{
						for(String key:keys){
							Object obj = dataMaps.get(key);
							if(obj != null && !(obj instanceof NullObject)){
								retu.add(obj);
							}
						}
					}
					return retu;
				}else{
					return null;
				}
			}
		}catch(OperationTimeoutException e){ //缓存操作超时
			log.error("memcache timeout", e);
			return null;
		}
	}
	
	/**
	 * Always writes to memcached; in a transaction it also records the value as a READ entry.
	 */
	public static void addCacheData4PutObject(String key,Object obj,int cacheMode,long exp,boolean noReply){
		if(ThreadLocalCacheData.isInTrans()){
			ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, obj,cacheMode,0);
		}
		MemcachedManager.set(key, obj, cacheMode,(int)exp,noReply);
	}
	
	/**
	 * Records a READ entry only; nothing is sent to memcached.
	 */
	public static void addThreadLocalData4PutObject(String key,Object obj,int cacheMode,long exp){
		ThreadLocalCacheData.addData(ThreadLocalCacheData.READ, key, obj,cacheMode,0);
	}

	/**
	 * In a transaction the write is kept as an INSERT entry with its expiry; otherwise it is set
	 * at once.
	 */
	public static void addCacheData4Flush(String key,Object obj, int cacheMode,long exp) {
		if(ThreadLocalCacheData.isInTrans()){
			ThreadLocalCacheData.addData(ThreadLocalCacheData.INSERT, key, obj,cacheMode,(int)exp);
			if(log.isDebugEnabled()){
				log.debug("set transaction data "+" ,key="+key+",value="+obj);
			}
		}else{
			MemcachedManager.set(key, obj, cacheMode,(int)exp);
		} 
	}

	
	/**
	 * In a transaction the replace is kept as an UPDATE entry with its async setting, broadcast
	 * flag and statement id; otherwise it is sent at once.
	 */
	public static void updateCacheData(String key,Object obj, int cacheMode,long exp,int asyncUpdate,String statementId,boolean broadcast) {
		
		if(ThreadLocalCacheData.isInTrans()){
			ThreadLocalCacheData.addData(ThreadLocalCacheData.UPDATE, key, obj,cacheMode,(int)exp,asyncUpdate,broadcast,statementId);
			if(log.isDebugEnabled()){
				log.debug("replace transaction cache data "+" ,key="+key+",value="+obj);
			}
		}else{
			MemcachedManager.replace(key, obj, cacheMode,(int)exp,broadcast); 
		}
	}
	
	/**
	 * A transaction keeps the delete as a DELETE entry; otherwise it is sent at once with the
	 * broadcast flag.
	 */
	public static void removeCacheData(String key,int cacheMode,boolean broadcast) {
		
		if(ThreadLocalCacheData.isInTrans()){ //事务中将删除操作延后
			if(log.isDebugEnabled()){
				log.debug("transaction cache delete key="+key);
			}
			ThreadLocalCacheData.addData(ThreadLocalCacheData.DELETE, key, null,cacheMode,broadcast,0);
		}else{
			MemcachedManager.delete(key, cacheMode,broadcast);
		}
	}
	
	/**
	 * Deletes at once even inside a transaction, without a broadcast flag.
	 */
	public static void removeCacheDataForce(String key,int cacheMode){
		MemcachedManager.delete(key, cacheMode);
	}
	
	@Override
	public String getType() {
		return "MEMCACHED";
	}

}
