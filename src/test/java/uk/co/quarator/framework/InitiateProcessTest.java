/*
 * Runs InitiateProcess through a create-then-finish cycle and reads the process_monitor row back
 * through ConnManager, on MariaDB and on the setting "3" database. record makes a unique process
 * name, so each test sees only the row it wrote. rows matches only rows whose end date is not
 * before their start date, so a row left without an end date is not returned.
 */
package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * InitiateProcess as a caller runs it: against MariaDB (stubs/mariadb.sh) and the SQL Server
 * stand-in, reading back through ConnManager.
 */
public class InitiateProcessTest {

	/**
	 * Setting 2, followed by a login and a password, separated by colons. ConnManagerTest and
	 * QueryRewriteTest reuse it.
	 */
	static final String MYSQL = "2:root:PASSWORD";

	/** Returns "status|information;" for each row of that process name. */
	static String rows(String name, String server) throws Exception {
		StringBuilder out = new StringBuilder();
		try (Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", server);
				PreparedStatement ps = con.prepareStatement("SELECT ProcessStatus, ProcessInformation FROM process_monitor WHERE ProcessName = ? AND ProcessEndDate >= ProcessStartDate")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					out.append(rs.getString(1)).append('|').append(rs.getString(2)).append(';');
				}
			}
		}
		return out.toString();
	}

	static String record(String server, String error) throws Exception {
		String name = "run-" + System.nanoTime();
		InitiateProcess p = new InitiateProcess("localhost", server);
		// createProcess has to come first. completeProcess or errorProcess then finishes the row,
		// naming the bbcjia database.
		p.createProcess(name);
		if (error == null) {
			p.completeProcess("bbcjia");
		} else {
			p.errorProcess(error, "bbcjia");
		}
		return rows(name, server);
	}

	@Test
	public void completeProcessWritesOneCompletedRow() throws Exception {
		assertEquals("COMPLETED|NA;", record(MYSQL, null));
	}

	@Test
	public void errorProcessWritesTheErrorText() throws Exception {
		assertEquals("ERROR|disk full;", record(MYSQL, "disk full"));
	}

	@Test
	public void recordsThroughTheSqlServerStandIn() throws Exception {
		// The table has to exist in the setting "3" database before InitiateProcess writes to it.
		ConnManagerTest.createStandInTables();
		assertEquals("COMPLETED|NA;", record("3:sa:secret", null));
	}
}
