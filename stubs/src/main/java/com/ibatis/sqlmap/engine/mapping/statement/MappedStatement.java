/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.mapping.statement;

public class MappedStatement {

	private String id;
	private int asyncUpdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getAsyncUpdate() {
		return asyncUpdate;
	}

	public void setAsyncUpdate(int asyncUpdate) {
		this.asyncUpdate = asyncUpdate;
	}
}
