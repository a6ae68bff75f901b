/*
 * Records one run of a named process as a row in the process_monitor table. A caller first calls
 * createProcess to stamp the name, start time and ACTIVE status, then completeProcess or
 * errorProcess to stamp the end time, status and information and write the row through addEntry.
 * The instance fields carry state between these calls, so one instance tracks one run at a time.
 */
package uk.co.quarator.framework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class InitiateProcess {
	/**
	 * ProcessID is never written by addEntry; only its setter assigns it.
	 */
	private int ProcessID;
	private String ProcessName;
	private Timestamp ProcessStartDate;
	private Timestamp ProcessEndDate;
	private String ProcessStatus;
	private String ProcessInformation;
	/**
	 * dbserver and server are passed with the database name to
	 * ConnManager.getTransactionConnection on each write.
	 */
	private String dbserver;
	private String server;
		
		public InitiateProcess(String dbserver, String server) {
			this.dbserver = dbserver;
			this.server = server;
		}
	
		public int getProcessID() {
		return ProcessID;
	}
	public void setProcessID(int processID) {
		ProcessID = processID;
	}
	public String getProcessName() {
		return ProcessName;
	}
	public void setProcessName(String processName) {
		ProcessName = processName;
	}
	public Timestamp getProcessStartDate() {
		return ProcessStartDate;
	}
	public void setProcessStartDate(Timestamp processStartDate) {
		ProcessStartDate = processStartDate;
	}
	public Timestamp getProcessEndDate() {
		return ProcessEndDate;
	}
	public void setProcessEndDate(Timestamp processEndDate) {
		ProcessEndDate = processEndDate;
	}
	public String getProcessStatus() {
		return ProcessStatus;
	}
	public void setProcessStatus(String processStatus) {
		ProcessStatus = processStatus;
	}
	public String getProcessInformation() {
		return ProcessInformation;
	}
	public void setProcessInformation(String processInformation) {
		ProcessInformation = processInformation;
	}
	public void createProcess(String processname) {
		ProcessName=processname;
		// The start time is the wall-clock time, in epoch milliseconds, at the moment of the call.
		ProcessStartDate = new Timestamp((new java.util.Date()).getTime());
		ProcessStatus = "ACTIVE";
	}
	public void completeProcess(String database) {
		ProcessEndDate = new Timestamp((new java.util.Date()).getTime());
		ProcessStatus = "COMPLETED";
		// A completed run always stores the literal NA as its information.
		ProcessInformation = "NA";
		addEntry(database);
	}
	public void errorProcess(String error, String database) {
		ProcessEndDate = new Timestamp((new java.util.Date()).getTime());
		ProcessStatus = "ERROR";
		ProcessInformation = error;
		addEntry(database);
	}
	/**
	 * Writes the fields as they stand, so if createProcess was never called, name and start time
	 * go in as null. Any exception, including a connection failure, is printed and not rethrown,
	 * so callers are not told the insert failed.
	 */
	public void addEntry(String database)  {
		try (
				Connection con = ConnManager.getTransactionConnection(dbserver, database, server);
			) {
				String query="INSERT INTO process_monitor (ProcessName, ProcessStartDate, ProcessEndDate, ProcessStatus, ProcessInformation) VALUES(?,?,?,?,?)";
				
				query = BBCCommonFunctions.convertQueryToDBSpecific(query, con);				
				try (
						PreparedStatement ps  = con.prepareStatement(query);
					) {	
				  ps.setString(1, ProcessName);
				  ps.setTimestamp(2, ProcessStartDate);
				  ps.setTimestamp(3, ProcessEndDate);
				  ps.setString(4, ProcessStatus);
				  ps.setString(5, ProcessInformation);
				  
				  
				  ps.execute();
				  // The insert is committed explicitly before the connection is closed.
				  con.commit();
				}
				
				} catch (Exception e) {			
					e.printStackTrace();
				} 
				
	}
	public static void main(String[] args) throws InterruptedException {
		// Sample run: the two-second sleep gives a row whose end time is about 2000 ms after its
		// start.
		InitiateProcess p = new InitiateProcess("localhost","2:root:PASSWORD");
		p.createProcess("TEST");
		Thread.sleep(2000);		
		p.completeProcess("bbcjia");	
	}

}
