/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.sharding;

public class ShardingConfigException extends RuntimeException {

	public ShardingConfigException(Throwable cause) {
		super(cause);
	}
}
