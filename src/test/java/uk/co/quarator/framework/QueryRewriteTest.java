/*
 * Checks that convertQueryToDBSpecific rewrites MySQL-style SQL only on a connection of SQL Server
 * type and leaves it unchanged on MariaDB. It also checks that generateID returns the next ID for
 * a table. reset empties a table and inserts one id, so each generateID call sees exactly one
 * known value.
 */
package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * convertQueryToDBSpecific and generateID on the SQL Server stand-in (stubs/) and on MariaDB.
 */
public class QueryRewriteTest {

	static String convert(String query, Connection con) {
		return BBCCommonFunctions.convertQueryToDBSpecific(query, con);
	}

	@Test
	public void rewritesMysqlQueriesForSqlServerOnly() throws Exception {
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", "3");
		// Each database.table name becomes [database].[dbo].table. For example,
		// bbcjia.process_monitor becomes [bbcjia].[dbo].process_monitor, across the bbcjia,
		// bbclocation, itcadmin and bbciam databases. IFNULL becomes ISNULL.
		assertEquals("SELECT * FROM [bbcjia].[dbo].process_monitor, [bbciam].[dbo].process_monitor, [bbcjia].[dbo].running_process",
				convert("SELECT * FROM bbcjia.process_monitor, bbciam.process_monitor, bbcjia.running_process", con));
		assertEquals("SELECT ISNULL(a.x, 0) FROM [bbcjia].[dbo].bbcjia_a a, [bbclocation].[dbo].bbclocation_b, [itcadmin].[dbo].itcadmin_c, [bbciam].[dbo].bbciam_d",
				convert("SELECT IFNULL(a.x, 0) FROM bbcjia.bbcjia_a a, bbclocation.bbclocation_b, itcadmin.itcadmin_c, bbciam.bbciam_d", con));
		// An AUTO_INCREMENT reset becomes DBCC CHECKIDENT with RESEED to the same value.
		assertEquals("DBCC CHECKIDENT ('[bbcjia].[dbo].bbcjia_x', RESEED, 1);",
				convert("ALTER TABLE bbcjia.bbcjia_x AUTO_INCREMENT = 1", con));
		con.close();
		// The same text on a MYSQL connection comes back unchanged.
		Connection mysql = ConnManager.getTransactionConnection("localhost", "bbcjia", InitiateProcessTest.MYSQL);
		assertEquals("SELECT IFNULL(x, 0) FROM bbcjia.bbcjia_a", convert("SELECT IFNULL(x, 0) FROM bbcjia.bbcjia_a", mysql));
		mysql.close();
	}

	static void reset(Connection con, String table, String id) throws Exception {
		con.createStatement().execute("DELETE FROM " + table);
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (id) VALUES (?)")) {
			ps.setString(1, id);
			ps.execute();
		}
	}

	@Test
	public void generateIdIsMaximumPlusOneAboveEachFloor() throws Exception {
		ConnManagerTest.createStandInTables();
		Connection con = ConnManager.getTransactionConnection("localhost", "bbcjia", "3");
		reset(con, "bbcjia_sap_division", "90000005");
		// 90000005 gives 90000006. 7 gives 90000000, with or without the bbcjia. prefix, so a
		// maximum below that floor yields the floor. The department table behaves the same way,
		// including when it is empty.
		assertEquals(90000006, BBCCommonFunctions.generateID(con, "bbcjia_sap_division", "id"));
		reset(con, "bbcjia_sap_division", "7");
		assertEquals(90000000, BBCCommonFunctions.generateID(con, "bbcjia.bbcjia_sap_division", "id"));
		reset(con, "bbcjia_sap_department", "7");
		assertEquals(90000000, BBCCommonFunctions.generateID(con, "bbcjia_sap_department", "id"));
		con.createStatement().execute("DELETE FROM bbcjia_sap_department");
		assertEquals(90000000, BBCCommonFunctions.generateID(con, "bbcjia_sap_department", "id"));
		// Switches the database so that the unqualified bbclocation_building resolves there. In
		// that table the floor is 1000, so a maximum of 500 gives 1000.
		con.setCatalog("bbclocation");
		reset(con, "bbclocation_building", "500");
		assertEquals(1000, BBCCommonFunctions.generateID(con, "bbclocation_building", "id"));
		con.close();
	}
}
