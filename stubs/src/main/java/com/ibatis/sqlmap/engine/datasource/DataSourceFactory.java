/* Stand-in for the iBATIS SQL Maps engine, which this project does not contain. */
package com.ibatis.sqlmap.engine.datasource;

import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceFactory {

	void initialize(Map map);

	DataSource getDataSource();
}
