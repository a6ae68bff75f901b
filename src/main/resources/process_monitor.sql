-- Schema for InitiateProcess: one row of process_monitor a process run. ProcessID is the key.
CREATE DATABASE IF NOT EXISTS bbcjia;
USE bbcjia;
CREATE TABLE IF NOT EXISTS process_monitor (
	ProcessID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ProcessName VARCHAR(255),
	ProcessStartDate DATETIME,
	ProcessEndDate DATETIME,
	ProcessStatus VARCHAR(50),
	ProcessInformation TEXT
);
