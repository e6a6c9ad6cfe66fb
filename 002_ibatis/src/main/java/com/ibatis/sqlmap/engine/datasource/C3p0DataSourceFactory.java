/*
 * Adapts the c3p0 configuration builder to DataSourceFactory: initialize builds a pool from the
 * map, and getDataSource returns it, or null before initialize.
 */
package com.ibatis.sqlmap.engine.datasource;

import com.ibatis.common.jdbc.C3p0Configuration;

import java.util.Map;

import javax.sql.DataSource;

public class C3p0DataSourceFactory implements DataSourceFactory {

    private DataSource dataSource;

    public DataSource getDataSource() {
      return dataSource;
    }

    public void initialize(Map map) {
      C3p0Configuration c3p0 = new C3p0Configuration(map);
      dataSource = c3p0.getDataSource();
    }
}
