/*
 * Ties one update statement name to the FlushModel rules it fires. The list starts empty, so
 * addFlushModel works at once, and toString gives only the statement name.
 */
package com.ibatis.sqlmap.engine.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置中的更新Crud语句，更新时会触发缓存的flush或reload操作
 */
public class FlushTriggerStatement {

	private String statement;
	private List<FlushModel> flushModels = new ArrayList<FlushModel>();
	
	public FlushTriggerStatement(){}
	
	public FlushTriggerStatement(String statement){
		this.statement=statement;
	}
	
	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public List<FlushModel> getFlushModels() {
		return flushModels;
	}

	/**
	 * Replaces the list reference itself, and a null here makes later addFlushModel calls throw.
	 */
	public void setFlushModels(List<FlushModel> flushModels) {
		this.flushModels = flushModels;
	}

	public void addFlushModel(FlushModel flushModel) {
		flushModels.add(flushModel);
	}
	
	@Override
	public String toString() {
		return statement;
	}
}
