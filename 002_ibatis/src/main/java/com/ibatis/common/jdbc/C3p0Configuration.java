/*
 * Builds a c3p0 ComboPooledDataSource from a flat map of string properties. The JDBC.* keys supply
 * the driver, URL, user and password, and the Pool.* keys optionally tune the pool. The
 * constructor does all the work once and stores the result for getDataSource. Any failure is
 * rethrown as a RuntimeException naming the factory. Each optional key is applied only when its
 * value is non-empty and differs from the property's own name. Numbers and booleans are parsed
 * from the text.
 */
package com.ibatis.common.jdbc;

import com.ibatis.common.beans.Probe;
import com.ibatis.common.beans.ProbeFactory;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.Map;

import javax.sql.DataSource;

public class C3p0Configuration {

  private static final Probe PROBE = ProbeFactory.getProbe();

  /**
   * Stays null when the map has no JDBC.Driver key, because the builder then returns null without
   * raising an error.
   */
  private DataSource dataSource;

  /**
   * Expects String values. A non-String value under any key that is read fails its cast with
   * ClassCastException, which is wrapped like every other failure below.
   */
  public C3p0Configuration(Map properties) {
    try {
      
      
      dataSource = legacyC3p0Configuration(properties);
      
    } catch (Exception e) {
      // Catches everything, so the caller sees one unchecked type with the cause attached. This
      // includes NumberFormatException from a malformed pool number and the RuntimeExceptions the
      // builder throws for driver or veto errors.
      throw new RuntimeException("Error initializing C3p0DataSourceFactory.  Cause: " + e, e);
    }
  }
  

  /**
   * Returns the instance built in the constructor, with no new pool per call. It is null when no
   * driver key was present.
   */
  public DataSource getDataSource() {
    return dataSource;
  }

  /**
   * True only for a non-null string of non-zero length. Whitespace counts as content, so " "
   * passes here and then fails Integer.parseInt for a numeric key.
   */
  private boolean notEmpty(String s) {
    if(null != s && s.length()>0)
      return true;
    return false;
  }  

  /**
   * Needs s to be non-null. Callers guarantee that by testing notEmpty first, because &&
   * short-circuits. The comparison ignores case, so Pool.maxPoolSize=MAXPOOLSIZE is skipped and
   * c3p0 keeps its default for that setting.
   */
  private boolean notSelfString(String s, String compareStr) {
    if(!s.equalsIgnoreCase(compareStr))
      return true;
    return false;
  }
  
  /**
   * Returns null and creates nothing when JDBC.Driver is absent. Otherwise it configures a new
   * pool. A missing URL, user or password is read as null and passed to its setter unchanged.
   */
  private DataSource legacyC3p0Configuration(Map map) {
    ComboPooledDataSource ds=null;
    try{
      if(map.containsKey("JDBC.Driver")) {
        ds = new ComboPooledDataSource();
        String dv = (String)map.get("JDBC.Driver");
        String jdbcUrl = (String)map.get("JDBC.ConnectionURL");
        String user = (String)map.get("JDBC.Username");
        String password = (String)map.get("JDBC.Password");
        // Loading the driver class first makes a wrong driver name fail with
        // ClassNotFoundException before any pool setting is applied.
        Class.forName(dv);
        // This setter can throw PropertyVetoException, which is why that checked exception is
        // caught below.
        ds.setDriverClass(dv);
        ds.setJdbcUrl(jdbcUrl);
        ds.setUser(user);
        ds.setPassword(password);
        
        // ============  parse configures begin ==============  
        
        String acquireIncrement = (String)map.get("Pool.acquireIncrement");
        // Every Pool.* key follows this guard: a value that is absent, empty or equal to its own
        // name is skipped. A value like "5" becomes 5. A value like "five" or "5 " throws
        // NumberFormatException, which propagates to the constructor and aborts construction.
        if(notEmpty(acquireIncrement) && notSelfString(acquireIncrement, "acquireIncrement")) {
          ds.setAcquireIncrement(Integer.parseInt(acquireIncrement));
        }
        String acquireRetryAttempts = (String)map.get("Pool.acquireRetryAttempts");
        if(notEmpty(acquireRetryAttempts) && notSelfString(acquireRetryAttempts, "acquireRetryAttempts")) {
          ds.setAcquireRetryAttempts(Integer.parseInt(acquireRetryAttempts));
        }
        String acquireRetryDelay = (String)map.get("Pool.acquireRetryDelay");
        if(notEmpty(acquireRetryDelay) && notSelfString(acquireRetryDelay, "acquireRetryDelay")) {
          ds.setAcquireRetryDelay(Integer.parseInt(acquireRetryDelay));
        }
        String autoCommitOnClose = (String)map.get("Pool.autoCommitOnClose");
        if(notEmpty(autoCommitOnClose) && notSelfString(autoCommitOnClose, "autoCommitOnClose")) {
          // Boolean.parseBoolean never throws. Only "true" in any letter case gives true, so "yes"
          // or "1" silently sets false.
          ds.setAutoCommitOnClose(Boolean.parseBoolean(autoCommitOnClose));
        }
        String automaticTestTable = (String)map.get("Pool.automaticTestTable");
        if(notEmpty(automaticTestTable) && notSelfString(automaticTestTable, "automaticTestTable")) {
          // String-valued settings such as this one are passed through as given, without trimming.
          ds.setAutomaticTestTable(automaticTestTable);
        }
        String breakAfterAcquireFailure = (String)map.get("Pool.breakAfterAcquireFailure");
        if(notEmpty(breakAfterAcquireFailure) && notSelfString(breakAfterAcquireFailure, "breakAfterAcquireFailure")) {
          ds.setBreakAfterAcquireFailure(Boolean.parseBoolean(breakAfterAcquireFailure));
        }
        String checkoutTimeout = (String)map.get("Pool.checkoutTimeout");
        if(notEmpty(checkoutTimeout) && notSelfString(checkoutTimeout, "checkoutTimeout")) {
          ds.setCheckoutTimeout(Integer.parseInt(checkoutTimeout));
        }
        String connectionCustomizerClassName = (String)map.get("Pool.connectionCustomizerClassName");
        if(notEmpty(connectionCustomizerClassName) && notSelfString(connectionCustomizerClassName, "connectionCustomizerClassName")) {
          ds.setConnectionCustomizerClassName(connectionCustomizerClassName);
        }
        String connectionTesterClassName = (String)map.get("Pool.connectionTesterClassName");
        if(notEmpty(connectionTesterClassName) && notSelfString(connectionTesterClassName, "connectionTesterClassName")) {
          ds.setConnectionTesterClassName(connectionTesterClassName);
        }
        String debugUnreturnedConnectionStackTraces = (String)map.get("Pool.debugUnreturnedConnectionStackTraces");
        if(notEmpty(debugUnreturnedConnectionStackTraces) && notSelfString(debugUnreturnedConnectionStackTraces, "debugUnreturnedConnectionStackTraces")) {
          ds.setDebugUnreturnedConnectionStackTraces(Boolean.parseBoolean(debugUnreturnedConnectionStackTraces));
        }
        String description = (String)map.get("Pool.description");
        if(notEmpty(description) && notSelfString(description, "description")) {
          ds.setDescription(description);
        }
        String factoryClassLocation = (String)map.get("Pool.factoryClassLocation");
        if(notEmpty(factoryClassLocation) && notSelfString(factoryClassLocation, "factoryClassLocation")) {
          ds.setFactoryClassLocation(factoryClassLocation);
        }
        String forceIgnoreUnresolvedTransactions = (String)map.get("Pool.forceIgnoreUnresolvedTransactions");
        if(notEmpty(forceIgnoreUnresolvedTransactions) && notSelfString(forceIgnoreUnresolvedTransactions, "forceIgnoreUnresolvedTransactions")) {
          ds.setForceIgnoreUnresolvedTransactions(Boolean.parseBoolean(forceIgnoreUnresolvedTransactions));
        }
        String idleConnectionTestPeriod = (String)map.get("Pool.idleConnectionTestPeriod");
        if(notEmpty(idleConnectionTestPeriod) && notSelfString(idleConnectionTestPeriod, "idleConnectionTestPeriod")) {
          ds.setIdleConnectionTestPeriod(Integer.parseInt(idleConnectionTestPeriod));
        }
        String initialPoolSize = (String)map.get("Pool.initialPoolSize");
        if(notEmpty(initialPoolSize) && notSelfString(initialPoolSize, "initialPoolSize")) {
          ds.setInitialPoolSize(Integer.parseInt(initialPoolSize));
        }
        String maxAdministrativeTaskTime = (String)map.get("Pool.maxAdministrativeTaskTime");
        if(notEmpty(maxAdministrativeTaskTime) && notSelfString(maxAdministrativeTaskTime, "maxAdministrativeTaskTime")) {
          ds.setMaxAdministrativeTaskTime(Integer.parseInt(maxAdministrativeTaskTime));
        }
        String maxConnectionAge = (String)map.get("Pool.maxConnectionAge");
        if(notEmpty(maxConnectionAge) && notSelfString(maxConnectionAge, "maxConnectionAge")) {
          // The integer is handed to c3p0 as is. Zero or a negative value is not rejected here, so
          // its meaning is left to the pool.
          ds.setMaxConnectionAge(Integer.parseInt(maxConnectionAge));
        }
        String maxIdleTime = (String)map.get("Pool.maxIdleTime");
        if(notEmpty(maxIdleTime) && notSelfString(maxIdleTime, "maxIdleTime")) {
          ds.setMaxIdleTime(Integer.parseInt(maxIdleTime));
        }
        String maxIdleTimeExcessConnections = (String)map.get("Pool.maxIdleTimeExcessConnections");
        if(notEmpty(maxIdleTimeExcessConnections) && notSelfString(maxIdleTimeExcessConnections, "maxIdleTimeExcessConnections")) {
          ds.setMaxIdleTimeExcessConnections(Integer.parseInt(maxIdleTimeExcessConnections));
        }
        String maxPoolSize = (String)map.get("Pool.maxPoolSize");
        if(notEmpty(maxPoolSize) && notSelfString(maxPoolSize, "maxPoolSize")) {
          // Minimum and maximum sizes are set independently. No check here ensures that
          // minPoolSize, read further down, does not exceed this value.
          ds.setMaxPoolSize(Integer.parseInt(maxPoolSize));
        }
        String maxStatements = (String)map.get("Pool.maxStatements");
        if(notEmpty(maxStatements) && notSelfString(maxStatements, "maxStatements")) {
          ds.setMaxStatements (Integer.parseInt(maxStatements));
        }
        String maxStatementsPerConnection = (String)map.get("Pool.maxStatementsPerConnection");
        if(notEmpty(maxStatementsPerConnection) && notSelfString(maxStatementsPerConnection, "maxStatementsPerConnection")) {
          ds.setMaxStatementsPerConnection(Integer.parseInt(maxStatementsPerConnection));
        }
        String minPoolSize = (String)map.get("Pool.minPoolSize");
        if(notEmpty(minPoolSize) && notSelfString(minPoolSize, "minPoolSize")) {
          ds.setMinPoolSize(Integer.parseInt(minPoolSize));
        }
        String overrideDefaultPassword = (String)map.get("Pool.overrideDefaultPassword");
        if(notEmpty(overrideDefaultPassword) && notSelfString(overrideDefaultPassword, "overrideDefaultPassword")) {
          ds.setOverrideDefaultPassword(overrideDefaultPassword);
        }
        String overrideDefaultUser = (String)map.get("Pool.overrideDefaultUser");
        if(notEmpty(overrideDefaultUser) && notSelfString(overrideDefaultUser, "overrideDefaultUser")) {
          ds.setOverrideDefaultUser(overrideDefaultUser);
        }
        String preferredTestQuery = (String)map.get("Pool.preferredTestQuery");
        if(notEmpty(preferredTestQuery) && notSelfString(preferredTestQuery, "preferredTestQuery")) {
          ds.setPreferredTestQuery(preferredTestQuery);
        }
        String propertyCycle = (String)map.get("Pool.propertyCycle");
        if(notEmpty(propertyCycle) && notSelfString(propertyCycle, "propertyCycle")) {
          ds.setPropertyCycle(Integer.parseInt(propertyCycle));
        }
        String testConnectionOnCheckin = (String)map.get("Pool.testConnectionOnCheckin");
        if(notEmpty(testConnectionOnCheckin) && notSelfString(testConnectionOnCheckin, "testConnectionOnCheckin")) {
          ds.setTestConnectionOnCheckin(Boolean.parseBoolean(testConnectionOnCheckin));
        }
        String testConnectionOnCheckout = (String)map.get("Pool.testConnectionOnCheckout");
        if(notEmpty(testConnectionOnCheckout) && notSelfString(testConnectionOnCheckout, "testConnectionOnCheckout")) {
          ds.setTestConnectionOnCheckout(Boolean.parseBoolean(testConnectionOnCheckout));
        }
        String unreturnedConnectionTimeout = (String)map.get("Pool.unreturnedConnectionTimeout");
        if(notEmpty(unreturnedConnectionTimeout) && notSelfString(unreturnedConnectionTimeout, "unreturnedConnectionTimeout")) {
          ds.setUnreturnedConnectionTimeout(Integer.parseInt(unreturnedConnectionTimeout));
        }
        String userOverridesAsString = (String)map.get("Pool.userOverridesAsString");
        if(notEmpty(userOverridesAsString) && notSelfString(userOverridesAsString, "userOverridesAsString")) {
          // Passed verbatim to c3p0, which parses the string itself. A malformed value can raise
          // PropertyVetoException, which the catch below turns into a RuntimeException.
          ds.setUserOverridesAsString(userOverridesAsString);
        }
        String usesTraditionalReflectiveProxies = (String)map.get("Pool.usesTraditionalReflectiveProxies");
        if(notEmpty(usesTraditionalReflectiveProxies) && notSelfString(usesTraditionalReflectiveProxies, "usesTraditionalReflectiveProxies")) {
          ds.setUsesTraditionalReflectiveProxies(Boolean.parseBoolean(usesTraditionalReflectiveProxies));
        }
        
        // ============  parse configures end ============== 
      }
    } catch (ClassNotFoundException e) {
      // Checked exceptions become RuntimeException here, and the constructor wraps them again, so
      // the original cause sits two levels deep.
      throw new RuntimeException(e);
    } catch (PropertyVetoException e) {
      throw new RuntimeException(e);
    }
      
    // Null when the driver key was missing. Otherwise this is a fully configured pool, ready to
    // hand out connections.
    return ds;
  }

}
