/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.cache;

import com.ibatis.sqlmap.engine.mapping.statement.CachingStatement;

public class CacheKey {

	private final CachingStatement cachingStatement;
	private final Object parameterObject;

	public CacheKey(CachingStatement cachingStatement, Object parameterObject) {
		this.cachingStatement = cachingStatement;
		this.parameterObject = parameterObject;
	}

	public CachingStatement getCachingStatement() {
		return cachingStatement;
	}

	public Object getParameterObject() {
		return parameterObject;
	}
}
