/*
 * Takes lists of AsyncDBData records in update and exposes a boolean isValidate check.
 */
package com.ibatis.sqlmap.engine.cache.memcached;

import java.util.List;

/**
 * 异步DB更新器
 *
 */

public interface IAsyncDBUpdater {
	void update(List<AsyncDBData> datas);
	boolean isValidate();
}
