/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.mapping.statement;

public class CachingStatement extends MappedStatement {

	private boolean cacheOnlyObject;
	private boolean sorted;

	public boolean isCacheOnlyObject() {
		return cacheOnlyObject;
	}

	public void setCacheOnlyObject(boolean cacheOnlyObject) {
		this.cacheOnlyObject = cacheOnlyObject;
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}
}
