/*
 * Passes C3p0DataSourceFactory the JDBC.* and Pool.* property map and checks the
 * ComboPooledDataSource it builds. Pool.* values reach the matching pool settings. A value that
 * equals its own setting name ignoring case, or an empty value, leaves c3p0's default. Without
 * JDBC.Driver no data source is made.
 */
package com.ibatis.sqlmap.engine.datasource;

import static org.junit.Assert.*;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Calls the factory as the iBATIS engine does with a dataSource element's properties. */
public class C3p0DataSourceFactoryTest {

	private Map<String, String> jdbcProperties() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("JDBC.Driver", "org.h2.Driver");
		// This is an in-memory H2 database, so H2 must be on the test classpath.
		map.put("JDBC.ConnectionURL", "jdbc:h2:mem:c3p0test");
		map.put("JDBC.Username", "sa");
		map.put("JDBC.Password", "");
		return map;
	}

	private ComboPooledDataSource initialize(Map<String, String> map) {
		C3p0DataSourceFactory factory = new C3p0DataSourceFactory();
		factory.initialize(map);
		return (ComboPooledDataSource) factory.getDataSource();
	}

	@Test
	public void poolHandsOutWorkingConnectionsWithPoolSettings() throws Exception {
		Map<String, String> map = jdbcProperties();
		map.put("Pool.maxPoolSize", "7");
		map.put("Pool.autoCommitOnClose", "true");
		map.put("Pool.preferredTestQuery", "select 1");
		ComboPooledDataSource ds = initialize(map);
		try {
			assertEquals(7, ds.getMaxPoolSize());
			assertTrue(ds.isAutoCommitOnClose());
			assertEquals("select 1", ds.getPreferredTestQuery());
			Connection connection = ds.getConnection();
			try {
				// A real query shows that the pool hands out working H2 connections, not just that
				// the settings were copied.
				ResultSet rs = connection.createStatement().executeQuery("select 40 + 2");
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
			} finally {
				connection.close();
			}
		} finally {
			// Closing the pool stops its helper threads even when an assertion above fails.
			ds.close();
		}
	}

	@Test
	public void poolValueEqualToItsOwnNameIsSkipped() {
		Map<String, String> map = jdbcProperties();
		map.put("Pool.maxPoolSize", "MAXPOOLSIZE");
		map.put("Pool.minPoolSize", "");
		ComboPooledDataSource ds = initialize(map);
		// A fresh pool supplies the default values to compare against, so none of c3p0's defaults
		// are written into the test.
		ComboPooledDataSource defaults = new ComboPooledDataSource();
		assertEquals(defaults.getMaxPoolSize(), ds.getMaxPoolSize());
		assertEquals(defaults.getMinPoolSize(), ds.getMinPoolSize());
		ds.close();
		defaults.close();
	}

	@Test
	public void noDriverGivesNoDataSource() {
		Map<String, String> map = jdbcProperties();
		map.remove("JDBC.Driver");
		// The factory leaves getDataSource null instead of throwing.
		assertNull(initialize(map));
	}
}
