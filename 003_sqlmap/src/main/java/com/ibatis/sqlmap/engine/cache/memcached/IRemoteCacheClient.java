/*
 * Client contract for a remote key-value cache. init and close bracket its use, and set and add
 * store a value with an expiration. The NoReply variants return nothing. incr and decr change a
 * numeric value by the given step and return a long.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.util.List;
import java.util.Map;

/**
 * 远程缓存数据
 *
 */

public interface IRemoteCacheClient {

	public void init();

	public void close();

	public boolean set(final String key, final int expiration, final Object value);

	public void setWithNoReply(final String key, final int expiration, final Object value);

	public boolean add(final String key, final int expiration, final Object value);

	public Object get(final String key);

	public boolean delete(final String key);

	public void deleteWithNoReply(final String key);

	public Map<String, Object> getBulk(final String[] keys);

	public Map<String, Object> getBulk(final List<String> keys);

	public long incr(final String key, int by);

	public long decr(final String key, int by);

	public void flush();

}
