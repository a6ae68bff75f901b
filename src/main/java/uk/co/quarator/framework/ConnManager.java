/*
 * Opens JDBC connections to one of four kinds of target, chosen by a server code string, and wraps
 * commit, rollback and close so that callers get a CommonException or a boolean instead of an
 * SQLException. getConnection is the entry point: it calls getDBConnection to pick a JNDI
 * DataSource, MySQL, SQL Server or an embedded HSQLDB database, then may run a probe query through
 * testConnection. The getTransactionConnection variants turn auto-commit off, so callers must end
 * with commit or rollback and then closeConnection. The static crtTbl flag is shared by all calls
 * and lets the embedded tables be created only until one attempt succeeds.
 */
package uk.co.quarator.framework;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ConnManager {
	private static final Logger logger = Logger.getLogger(ConnManager.class.getName());
	/**
	 * Starts true and is cleared only after the embedded tables have been created. It gates both
	 * the table creation and the probe in getConnection.
	 */
	private static boolean crtTbl = true;
	/**
	 * Uses databaseToConnect both as the lookup or host part and as the target database.
	 */
	public static Connection getTransactionConnection(String databaseToConnect, String server) throws CommonException {
		Connection conn = getConnection(databaseToConnect, server, databaseToConnect);
		try {
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException sqlexc) {
			throw new CommonException(ErrorConstants.CONN_ERROR,
					sqlexc);
		}
	}

	/**
	 * Takes its arguments in a different order from getConnection (db, databaseToConnect, server),
	 * so the last two are swapped when passed on.
	 */
	public static Connection getTransactionConnection(String db, String databaseToConnect,String server) throws CommonException {
		Connection conn = getConnection(db, server, databaseToConnect);
		try {
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException sqlexc) {
			throw new CommonException(ErrorConstants.CONN_ERROR,
					sqlexc);
		}
	}

	/**
	 * Runs a count query on TEST as a liveness check. On any failure it logs and closes conn, and
	 * it returns the same reference in both cases.
	 */
	private static Connection testConnection(Connection conn, String db, String server) throws CommonException {
		try {
			final PreparedStatement stmt = conn.prepareStatement("select count(*) from TEST");
			stmt.execute();
			stmt.close();
		}
		catch(final Throwable th){
			logger.error("Possible Stale Connection detected, closing and reconnecting");
			DataUtils.closeAll(null,null,conn);
		}
		return conn;
	}

	/**
	 * A null connection is a no-op that returns true. Pending work is committed before close,
	 * never discarded. Any SQLException gives false, and the connection is closed all the same.
	 */
	public static boolean closeConnection(Connection conn) {
		boolean bRet = true;
		try {
			if (conn != null)
			{
				try {
					// A connection in auto-commit mode has nothing pending to commit.
					if (!conn.getAutoCommit()) {
						conn.commit();
						conn.setAutoCommit(true);
					}
				} finally {
					conn.close();
				}
			}
		} catch (final SQLException sqlEx) {
			bRet = false;
			logger.error("Could not close connection successfully.", sqlEx);
		}
		return bRet;
	}

	public static void commit(Connection inCon) throws CommonException {
		try {
			inCon.commit();
		}catch(SQLException e){
			throw new CommonException(ErrorConstants.COMMIT_ERROR, e);
		}
	}

	/**
	 * Any Throwable, including one from a closed connection, is logged and swallowed, so a failed
	 * rollback never reaches the caller.
	 */
	public static void rollback(Connection inCon) {
		try {
			if (inCon != null) {
				inCon.rollback();
			}
		}catch(final Throwable e){
			logger.error(e);
		}
	}

	/**
	 * Wrapper for getDBConnection.
	 * @return created connection
	 * @throws CommonException
	 */
	public static Connection getConnection(String db,String server, String databaseToConnect) throws CommonException {	
		Connection con = null;
		try {
			con = getDBConnection(db,server,databaseToConnect);
			// getDBConnection has already run at this point, and on the embedded path it clears
			// crtTbl once its tables exist, so this check sees the updated flag.
			if(server.indexOf("3")==-1 && server.indexOf("2")==-1 && !server.equals("1") && crtTbl){
				con = testConnection(con,db,server);
			}
			return con;
		} catch(final Throwable th){
			// Every failure, including a null server, surfaces as CONN_ERROR.
			throw new CommonException(ErrorConstants.CONN_ERROR,th);
		}
	}

	/**
	 * Dispatches on server in this order: an exact "1", then any string containing "2", then any
	 * containing "3", and otherwise the embedded database. For example, "32:u:p" contains "2" and
	 * so goes to MySQL, not SQL Server.
	 */
	@SuppressWarnings("resource")
	private static Connection getDBConnection(String db, String server,String databaseToConnect) throws CommonException {
		Connection con = null;
		try {
			if(server.equals("1")){
				final Context initContext = new InitialContext();
				final Context envContext  = (Context)initContext .lookup("java:/comp/env");
				// db names the JNDI resource, so db "app" looks up java:/comp/env/jdbc/app.
				final DataSource ds = (DataSource)envContext.lookup("jdbc/"+db);
				con = ds.getConnection();
			}else if(server.indexOf("2")!=-1){
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				final String database = db + "/" + databaseToConnect;
				// server is split on ':' and its first token, the type code, is skipped. For
				// example, "2:user:pw" gives user "user" and password "pw". A password containing
				// ':' is cut at the colon. A missing token throws NoSuchElementException, which
				// becomes CONN_ERROR.
				final StringTokenizer tokens = new StringTokenizer(server, ":");
				tokens.nextToken();
				// TLS (1.2, which Java 17 still allows) is used whenever the server offers it; a
				// server without TLS is still reached in plain text. The certificate is not checked.
				con = DriverManager.getConnection("jdbc:mysql://" + database+"?autoReconnect=true&useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2",tokens.nextToken(),tokens.nextToken());
			}else if(server.indexOf("3")!=-1){
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
				final StringTokenizer tokens = new StringTokenizer(server, ":");
				// Type 3 without credentials uses integrated security
				if(tokens.countTokens()==1){
					con = DriverManager.getConnection("jdbc:sqlserver://" + db + "; integratedSecurity=true;");
				}else{
					tokens.nextToken();
					final String username = tokens.nextToken();
					final String password = tokens.nextToken();
					con = DriverManager.getConnection("jdbc:sqlserver://" + db,username, password);
				}
				// For SQL Server the target database is selected as the catalog, not in the URL.
				con.setCatalog(databaseToConnect);
			}else{	
				// The embedded database runs in-process under the name egdb.
				con = DriverManager.getConnection("jdbc:hsqldb:egdb", "SA", "");
				if(crtTbl){
					final Statement stmt = con.createStatement();
					final String crtSQL = "CREATE TABLE IF NOT EXISTS BBC_EG (STAFF_ID VARCHAR(8),NOT_USED VARCHAR(256),TITLE VARCHAR(256),GIVEN_NAME VARCHAR(256),MIDDLE_NAME VARCHAR(256),SURNAME VARCHAR(256),KNOWN_AS_NAME VARCHAR(256),COST_CENTRE VARCHAR(256),COST_CENTRE_TEXT VARCHAR(256),PROFIT_CENTRE VARCHAR(256),PROFIT_CENTRE_TEXT VARCHAR(256),CHIEF_POSITION_EID VARCHAR(256),DELEGATE_EID VARCHAR(256),PERS_O_CODE VARCHAR(256),PERS_O_DESCRIPTION VARCHAR(256),EMPLOYEE_GROUP VARCHAR(256),EMPLOYEE_SUB_GROUP VARCHAR(256),EMPLOYMENT_STATUS VARCHAR(256),CONTINUOUS_START_DATE VARCHAR(256),IT41_STAFF_JOIN_DATE VARCHAR(256),VALID_TO_DATE VARCHAR(256),CONTRACT_TEXT VARCHAR(256),CONTRACT_START_DATE VARCHAR(256),CONTRACT_END_DATE VARCHAR(256),FUTURE_VALID_TO_DATE VARCHAR(256),FUTURE_CONTRACT_TEXT VARCHAR(256),FUTURE_CONTRACT_START_DATE VARCHAR(256),FUTURE_CONTRACT_END_DATE VARCHAR(256),LEAVE_TYPE_NAME_OF_THE_ACTION_TYPE VARCHAR(256),LEAVE_TYPE_REASON_FOR_LEAVING VARCHAR(256),LEAVE_TYPE_DATE_EFFECTIVE VARCHAR(256),LEAVE_TYPE_END_DATE VARCHAR(256),ABSENCE_TYPE VARCHAR(256),ABSENCE_TYPE_DATE_EFFECTIVE VARCHAR(256),ABSENCE_EXPECTED_RETURN_DATE VARCHAR(256),DIVISION_ID VARCHAR(256),DIVISION VARCHAR(256),DIVISION_CODE VARCHAR(256),SUB_DIVISION_1 VARCHAR(256),SUB_DIVISION_1_CODE VARCHAR(256),ORGANISATION_ID_DEPARTMENT VARCHAR(256),ORGANISATION_DESCRIPTION_DEPARTMENT VARCHAR(256),DEPARTMENT_CODE VARCHAR(256),SUB_DEPARTMENT_NAME VARCHAR(256),OFFICE_ADDRESS_CODE VARCHAR(256),BUILDING VARCHAR(256),OFFICE_ADDRESS_SUB_LOCATION VARCHAR(256),ROOM_NUMBER VARCHAR(256),CITY VARCHAR(256),POST_CODE VARCHAR(256),COUNTRY VARCHAR(256),JOB_TITLE VARCHAR(256),EXTENSION_NUMBER VARCHAR(256),PABX VARCHAR(256),WORK_MOBILE VARCHAR(256),LOGIN_ID VARCHAR(256),INTERNAL_EMAIL_ADDRESS VARCHAR(256),PRIMARY KEY (STAFF_ID))";
					stmt.executeUpdate(crtSQL);
					final String crtLock = "CREATE TABLE IF NOT EXISTS RUNNING_PROCESS(START_TIME VARCHAR(25))";
					stmt.executeUpdate(crtLock);
					stmt.close();
					// Cleared only after both statements succeed. If either fails, the flag stays
					// true and the next call tries again.
					crtTbl = false;
				}
			}
			return con;
		}catch(final Throwable th){
			// con may still be null here, which closeConnection accepts.
			closeConnection(con);
			throw new CommonException(ErrorConstants.CONN_ERROR, th);
		}
	}

	/**
	 * Any product whose name does not contain "microsoft sql server" (case-insensitive) is
	 * reported as MYSQL, including HSQLDB. A null conn or an SQLException gives null.
	 */
	public static String getDBType(Connection conn){
		try{
			if (conn != null) {
				final DatabaseMetaData dm = conn.getMetaData();
				if(!dm.getDatabaseProductName().toLowerCase().contains("microsoft sql server"))
					return "MYSQL";
				else
					return "MSSQL";
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return null;
	}
}
