/*
 * A plain mutable holder: every field starts as null or zero and is read and written only through
 * its getter and setter pair, with no checks.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

/**
 * 事务提交后需要异步写入DB的数据
 */
public class AsyncDBData {

	private Object data;
	private String key;
	private String statementId;
	/**
	 * type and target are bare int codes; no values for them are defined or checked here.
	 */
	private int type;
	private int target;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getStatementId() {
		return statementId;
	}

	public void setStatementId(String statementId) {
		this.statementId = statementId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}
}
