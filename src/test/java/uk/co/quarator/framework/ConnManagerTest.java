/*
 * Checks how ConnManager turns a host, a database and a setting string into a JDBC connection, and
 * how its commit, rollback and close helpers behave. The helpers count and insert work on the
 * process_monitor table that InitiateProcessTest also writes. count opens its own connection, so
 * it sees only rows that another connection has committed. createStandInTables has to run before
 * any test that reads the setting "3" tables, because those databases do not hold them otherwise.
 */
package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * ConnManager's four settings: "2" MariaDB, "1" the simple-jndi DataSource, "3" the SQL Server
 * stand-in (all from stubs/), anything else the embedded HSQLDB.
 */
public class ConnManagerTest {

	/**
	 * Reuses InitiateProcessTest's MariaDB setting, so both classes connect with the same
	 * colon-separated setting, login and password.
	 */
	static final String MYSQL = InitiateProcessTest.MYSQL;

	/** The tables a SQL Server host would already hold, made in the stand-in's databases. */
	static void createStandInTables() throws Exception {
		// The three tables below are created in the bbcjia database, before the catalog changes.
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", "3");
		Statement stmt = con.createStatement();
		// IF NOT EXISTS lets InitiateProcessTest and QueryRewriteTest each call this without
		// failing when an earlier call has already made the tables.
		stmt.execute("CREATE TABLE IF NOT EXISTS process_monitor (ProcessID INT IDENTITY PRIMARY KEY, ProcessName VARCHAR(255), ProcessStartDate DATETIME, ProcessEndDate DATETIME, ProcessStatus VARCHAR(50), ProcessInformation VARCHAR(4000))");
		stmt.execute("CREATE TABLE IF NOT EXISTS bbcjia_sap_division (id VARCHAR(10))");
		stmt.execute("CREATE TABLE IF NOT EXISTS bbcjia_sap_department (id VARCHAR(10))");
		// setCatalog moves this same connection to bbclocation, so bbclocation_building is created
		// there rather than beside the bbcjia tables. QueryRewriteTest finds it there after its
		// own setCatalog.
		con.setCatalog("bbclocation");
		con.createStatement().execute("CREATE TABLE IF NOT EXISTS bbclocation_building (id VARCHAR(10))");
		DataUtils.closeAll(null, stmt, con);
	}

	/**
	 * Counts through a fresh connection, so a row inserted but not yet committed on another
	 * connection is not counted. This is how the rollback test tells a rolled-back row from a
	 * committed one.
	 */
	static int count(String name) throws Exception {
		try (Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", MYSQL);
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM process_monitor WHERE ProcessName = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Sets only ProcessName and does not commit. Whether the row lasts depends on what the caller
	 * does next with the connection.
	 */
	static void insert(Connection con, String name) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO process_monitor (ProcessName) VALUES (?)")) {
			ps.setString(1, name);
			ps.execute();
		}
	}

	/**
	 * The MariaDB setting must give a MYSQL-typed connection with auto-commit off. A non-empty
	 * Ssl_cipher status shows the session runs over TLS.
	 */
	@Test
	public void mysqlSettingGivesATransactionConnection() throws Exception {
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", MYSQL);
		assertEquals("MYSQL", ConnManager.getDBType(con));
		assertFalse(con.getAutoCommit());
		ResultSet rs = con.createStatement().executeQuery("SHOW STATUS LIKE 'Ssl_cipher'");
		rs.next();
		assertFalse("TLS in use", rs.getString(2).isEmpty());
		con.close();
	}

	@Test
	public void rollbackUndoesAndCloseConnectionCommits() throws Exception {
		// The nanoTime suffix keeps the name unique, so rows left by earlier runs do not change
		// the counts.
		String name = "tx-" + System.nanoTime();
		// One connection goes through both outcomes. The first insert is rolled back, so count
		// gives 0. The second is still visible after closeConnection, so count gives 1, which
		// shows the close committed it.
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", MYSQL);
		insert(con, name);
		ConnManager.rollback(con);
		assertEquals(0, count(name));
		insert(con, name);
		assertTrue(ConnManager.closeConnection(con));
		assertEquals(1, count(name));
		// getConnection takes the setting before the database, the reverse of
		// getTransactionConnection's argument order.
		Connection autoCommit = ConnManager.getConnection("localhost", MYSQL, "bbcjia");
		assertTrue(ConnManager.closeConnection(autoCommit));
		assertTrue(autoCommit.isClosed());
	}

	/**
	 * Each failure comes back as a CommonException whose code names the step that failed.
	 * COMMIT_ERROR is for a commit on a closed connection, and CONN_ERROR is for a setting that
	 * gives a user but no password.
	 */
	@Test
	public void failuresCarryTheirCodes() throws Exception {
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", MYSQL);
		con.close();
		try {
			ConnManager.commit(con);
			fail("commit on a closed connection");
		} catch (CommonException e) {
			assertEquals(ErrorConstants.COMMIT_ERROR, e.getErrorCode());
		}
		try {
			ConnManager.getTransactionConnection("localhost", "bbcjia", "2:root");
			fail("a setting without a password");
		} catch (CommonException e) {
			assertEquals(ErrorConstants.CONN_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void otherSettingGivesTheEmbeddedDatabase() throws Exception {
		// Any setting other than 1, 2 or 3, here "0", goes to the embedded database through the
		// two-argument form. That database must already hold BBC_EG and RUNNING_PROCESS for the
		// query to run.
		Connection con = ConnManager.getTransactionConnection("egdb", "0");
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM BBC_EG, RUNNING_PROCESS");
		assertTrue(rs.next());
		// closeAll closes the result set, the statement and the connection in one call, and the
		// assertion below checks all three.
		DataUtils.closeAll(rs, stmt, con);
		assertTrue(rs.isClosed() && stmt.isClosed() && con.isClosed());
	}

	@Test
	public void jndiSettingReadsThroughTheDataSource() throws Exception {
		// The JNDI setting needs only the database name. The query names the schema itself, and
		// the DataSource's connection reports MYSQL.
		Connection con = ConnManager.getTransactionConnection("bbcjia", "1");
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM bbcjia.process_monitor");
		assertTrue(rs.next());
		assertEquals("MYSQL", ConnManager.getDBType(con));
		ConnManager.closeConnection(con);
	}

	@Test
	public void sqlServerSettingsCarryTheCatalog() throws Exception {
		// The long form with a login and the bare "3" must both give an MSSQL connection whose
		// catalog is already the requested database.
		for (String server : new String[] { "3:sa:secret", "3" }) {
			Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", server);
			assertEquals("MSSQL", ConnManager.getDBType(con));
			assertEquals("bbcjia", con.getCatalog());
			con.close();
		}
	}
}
