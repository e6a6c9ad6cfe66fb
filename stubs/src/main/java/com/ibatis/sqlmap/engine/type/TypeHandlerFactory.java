/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.type;

import java.util.HashMap;
import java.util.Map;

public class TypeHandlerFactory {

	private final Map<String, String> typeAliases = new HashMap<String, String>();

	public void putTypeAlias(String alias, String value) {
		typeAliases.put(alias.toLowerCase(), value);
	}

	public String resolveAlias(String string) {
		String value = typeAliases.get(string.toLowerCase());
		return value == null ? string : value;
	}
}
