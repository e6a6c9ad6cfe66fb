/*
 * Feeds a string property map to the factory, casts the result to c3p0's pool type, creates, fills
 * and reads an in-memory H2 table, then prints the pool settings the factory applied and shuts the
 * pool down.
 */
import com.ibatis.sqlmap.engine.datasource.C3p0DataSourceFactory;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the iBATIS engine's part for a
 * &lt;dataSource type="com.ibatis.sqlmap.engine.datasource.C3p0DataSourceFactory"&gt; element:
 * hands the element's properties to initialize(map), then uses getDataSource().
 */
public class C3p0DataSourceExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("JDBC.Driver", "org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// until the JVM exits.
		properties.put("JDBC.ConnectionURL", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		properties.put("JDBC.Username", "sa");
		properties.put("JDBC.Password", "");
		properties.put("Pool.initialPoolSize", "2");
		properties.put("Pool.maxPoolSize", "5");
		// c3p0 reads checkoutTimeout in milliseconds, so a caller waits at most 3 seconds for a
		// free connection once all 5 are in use.
		properties.put("Pool.checkoutTimeout", "3000");

		C3p0DataSourceFactory factory = new C3p0DataSourceFactory();
		// initialize has to run before getDataSource, because the pool is built from these
		// properties.
		factory.initialize(properties);
		// The cast only succeeds if the factory hands back a ComboPooledDataSource; it is needed
		// for the pool getters and close() below.
		ComboPooledDataSource dataSource = (ComboPooledDataSource) factory.getDataSource();

		Connection connection = dataSource.getConnection();
		try {
			Statement statement = connection.createStatement();
			statement.execute("create table ACCOUNT(ID int primary key, NAME varchar(20))");
			statement.executeUpdate("insert into ACCOUNT values(1, 'alice')");
			statement.executeUpdate("insert into ACCOUNT values(2, 'bob')");
			ResultSet rs = statement.executeQuery("select ID, NAME from ACCOUNT order by ID");
			while (rs.next()) {
				System.out.println("row: " + rs.getInt("ID") + " " + rs.getString("NAME"));
			}
		} finally {
			// Closing a pooled connection returns it to the pool rather than ending the physical
			// connection.
			connection.close();
		}
		System.out.println("initialPoolSize=" + dataSource.getInitialPoolSize()
				+ " maxPoolSize=" + dataSource.getMaxPoolSize()
				+ " checkoutTimeout=" + dataSource.getCheckoutTimeout());
		dataSource.close();
	}
}
