/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.impl;

import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;

import java.util.HashMap;
import java.util.Map;

public class SqlMapExecutorDelegate {

	private final Map<String, MappedStatement> mappedStatements = new HashMap<String, MappedStatement>();

	public void addMappedStatement(MappedStatement ms) {
		mappedStatements.put(ms.getId(), ms);
	}

	public MappedStatement getMappedStatement(String id) {
		return mappedStatements.get(id);
	}
}
