/*
 * Declares one method, which sends a notification naming a single key.
 */
package com.ibatis.sqlmap.engine.cache.memcached.broadcast;

/**
 * 缓存变更通知的广播发送器
 */
public interface IBroadcastProducer {
	void sendNotification(String key);
}
