package stubs.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for a Microsoft SQL Server host, which cannot run here (ConnManager setting "3").
 * Answers jdbc:sqlserver: URLs, with or without integrated security, with an in-memory H2
 * database in MSSQLServer mode holding a dbo schema. setCatalog(name) moves the connection to the
 * database of that name, and the metadata reports the product name "Microsoft SQL Server";
 * everything else is H2's. Registered through META-INF/services, so DriverManager tries it once
 * the real driver has failed to reach a server.
 */
public class SqlServerStubDriver implements Driver {

	private static final String PRODUCT_NAME = "Microsoft SQL Server";

	static {
		try {
			DriverManager.registerDriver(new SqlServerStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:sqlserver:");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection[] current = { open("master") };
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("setCatalog")) {
						Connection next = open((String) args[0]);
						next.setAutoCommit(current[0].getAutoCommit());
						current[0].close();
						current[0] = next;
						return null;
					}
					if (method.getName().equals("getMetaData")) {
						return metaData(current[0].getMetaData());
					}
					try {
						return method.invoke(current[0], args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	private static Connection open(String database) throws SQLException {
		Connection con = DriverManager.getConnection("jdbc:h2:mem:" + database
				+ ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
		try (Statement stmt = con.createStatement()) {
			stmt.execute("CREATE SCHEMA IF NOT EXISTS dbo");
			stmt.execute("SET SCHEMA dbo");
		}
		return con;
	}

	private static DatabaseMetaData metaData(DatabaseMetaData h2) {
		return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
				new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> {
					if (method.getName().equals("getDatabaseProductName")) {
						return PRODUCT_NAME;
					}
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
