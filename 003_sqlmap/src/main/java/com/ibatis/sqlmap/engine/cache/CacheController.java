package com.ibatis.sqlmap.engine.cache;

import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.scope.StatementScope;

import java.util.Properties;

/**
 * The CacheController interface allows for customizable implementations of cache behavior
 * for data caching of mapped statement results.
 */
public interface CacheController {

    /**
     * Flush the data cache for the given cache model.
     * @param cacheModel - the cache model to flush data for
     */
    void flush(CacheModel cacheModel, MappedStatement stmt, StatementScope statement, Object param);

    /**
     * Get an object from the cache.
     *
     * @param key - the cache key
     * @return - the object in the cache or null if it is not in the cache
     */
    Object getObject(CacheModel cacheModel, Object key);

    /**
     * Remove an object from the cache.
     *
     * @param key - the cache key
     */
    Object removeObject(CacheModel cacheModel, Object key);

    /**
     * Put an object in the cache.
     *
     * @param key    - the cache key
     * @param object - the object to cache
     */
    Object putObject(CacheModel cacheModel, Object key, Object object);

    /**
     * Hands this controller its settings as a Properties object; which keys are read is up to each
     * implementation.
     */
    void setProperties(Properties props);
    
    /**
     * Returns the name identifying this kind of controller; each implementation supplies its own
     * value.
     */
    String getType();
    
}
