/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.cache;

import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

import java.util.HashMap;
import java.util.Map;

public class CacheModel {

	public static final Object NULL_OBJECT = new NullObject();

	private String id;
	private int cacheMode;
	private long flushIntervalSeconds;
	private boolean broadcast;
	private boolean useNullCache;
	private SqlMapExecutorDelegate delegate;
	private final Map<String, FlushTriggerStatement> flushTriggerStatements = new HashMap<String, FlushTriggerStatement>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	public long getFlushIntervalSeconds() {
		return flushIntervalSeconds;
	}

	public void setFlushIntervalSeconds(long flushIntervalSeconds) {
		this.flushIntervalSeconds = flushIntervalSeconds;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public boolean isUseNullCache() {
		return useNullCache;
	}

	public void setUseNullCache(boolean useNullCache) {
		this.useNullCache = useNullCache;
	}

	public SqlMapExecutorDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(SqlMapExecutorDelegate delegate) {
		this.delegate = delegate;
	}

	public void addFlushTriggerStatement(FlushTriggerStatement flushTriggerStatement) {
		flushTriggerStatements.put(flushTriggerStatement.getStatement(), flushTriggerStatement);
	}

	public FlushTriggerStatement getFlushTriggerStatementByStatementId(String statementId) {
		return flushTriggerStatements.get(statementId);
	}
}
