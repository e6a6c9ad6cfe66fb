/*
 * Serializable type with one public byte field and no behavior.
 */
package com.ibatis.sqlmap.engine.cache;

import java.io.Serializable;

public class NullObject implements Serializable {
	public byte b;
}
