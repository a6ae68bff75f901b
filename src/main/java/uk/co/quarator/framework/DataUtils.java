package uk.co.quarator.framework;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class DataUtils {
	static final Logger logger = Logger.getLogger(DataUtils.class.getName());

	/**
	 * Closes the given connection, statement and recordset
	 * 
	 * @param rs
	 *            The App Record Set
	 * @param prepStmt
	 *            The App Prepared Statement
	 * @param conn
	 *            The App Connection
	 */
	public static void closeAll(ResultSet rs, Statement prepStmt,
			Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (final SQLException se) {
			logger.error("exception closing resultset", se);
		}
		try {
			if (prepStmt != null) {
				prepStmt.close();
			}
		} catch (final SQLException se) {
			logger.error("exception closing statement", se);
		}
		// Closing the connection.
		ConnManager.closeConnection(conn);
	}

	/**
	 * Passes a null connection, so the connection stays open.
	 */
	public static void closeAll(ResultSet rs, Statement prepStmt) {
		closeAll(rs, prepStmt, null);
	}

	public static void closeAll(Statement prepStmt) {
		closeAll(null, prepStmt, null);
	}
}
