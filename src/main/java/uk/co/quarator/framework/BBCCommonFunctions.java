/*
 * Static helpers for batch jobs: writing text files, moving files into an archive folder, clearing
 * directories, building password-protected zips, exporting JSON rows to CSV, shifting dates, and
 * adapting SQL written for MySQL so it runs on MSSQL. The archive methods work one file at a time
 * and return readable status text rather than throwing; the folder-level methods join one status
 * line per entry. generateID calls getMaximumID, which passes its SELECT through
 * convertQueryToDBSpecific before running it, so table names can be written in MySQL schema.table
 * form. Most errors are logged through the shared logger and turned into messages or default
 * values.
 */
package uk.co.quarator.framework;

import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.mail.Session;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class BBCCommonFunctions {

	public  Session session;
	public String fromemail;
	public String fromgroupname;


	public String username;


	public String password;

	public String defaultEmail;

	private static final Logger logger = Logger.getLogger(BBCCommonFunctions.class.getName());

/**
 * Writes a string to a file
 * @param filename
 * @param content
 */

	public static void writeToFile(String filename, String content){
		// Opens in append mode, so each call adds content plus a newline after any existing text;
		// an I/O failure is only logged and the caller is not told.
		try{
			File file = new File(filename);


			// if file doesn't exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile(),true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			bw.write("\n");
			bw.close();

		} catch(IOException e){
			logger.error("Error occurred: " + e.toString());
		}

	}


	/**
	 * Returns the current date and time formatted as ddMMyyyyHHmmss.
	 * @return the formatted date suffix
	 */

	public static String getDateSuffix(){


		// Day-first order, unlike the year-first timestampFile, so these suffixes do not sort
		// chronologically as strings.
		Date date = Calendar.getInstance().getTime();
		// HH is the 24-hour clock, as in timestampFile.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        String strDate = sdf.format(date);
        return strDate;

	}

	/**
	 * Writes a string to a file
	 * @param filename
	 * @param content
	 */

	public static void writeToNewFile(String filename, String content){
		// Unlike writeToFile, FileWriter is opened without append, so any previous contents are
		// replaced by content and a trailing newline.
		try{
			File file = new File(filename);


			// if file doesn't exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			bw.write("\n");
			bw.close();

		} catch(IOException e){
			logger.error("Error occurred: " + e.toString());
		}

	}

	/**
	 * Passes every entry of filePath to archiveAndRenameFiles and collects one status line per
	 * entry. listFiles returns null when filePath is not a directory or cannot be read, and that
	 * case is reported the same way as an empty folder. Subdirectories are entries too, so they
	 * are moved and renamed like files.
	 */
	public static String archiveAndRenameAllFilesInFolder(String filePath, String archivePath){
		StringBuilder result = new StringBuilder();
		  File[] paths = new File(filePath).listFiles();
		  if(paths == null || paths.length == 0){
			  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
		  }else{
		  try{
		      for(File path:paths)
		      {
		    	  // A failure on one entry is caught here, so the remaining entries are still
		    	  // processed.
		    	  try{
		    		  result.append(archiveAndRenameFiles(path.toString(),archivePath));
			    	  result.append("\n");
		    	  }catch(NullPointerException e){
		    		  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
		    		  result.append("\n");
		    	  }catch(Exception e){
		    		  logger.error("Error occurred: " + e.toString());
		    		  result.append("Error moving files from "+filePath+" to archive folder "+archivePath);
		    		  result.append("\n");
		    	  }

		      }
		  }
		  catch(NullPointerException e){
			  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
	      }
	      catch(Exception e){
	    	  logger.error("Error occurred: " + e.toString());
    		  result.append("Error moving files from "+filePath+" to archive folder "+archivePath);
	      }
		  }
		  return result.toString();
	}


	/**
	 * Same loop as archiveAndRenameAllFilesInFolder but through archiveFiles, so archived entries
	 * keep their names and replace any archived file of the same name.
	 */
	public static String archiveAllFilesInFolder(String filePath, String archivePath){
		StringBuilder result = new StringBuilder();
		  File[] paths = new File(filePath).listFiles();
		  if((paths != null) && (paths.length != 0)){
		  try{
		      for(File path:paths)
		      {
		    	  try{
		    		  result.append(archiveFiles(path.toString(),archivePath));
			    	  result.append("\n");
		    	  }catch(NullPointerException e){
		    		  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
		    		  result.append("\n");
		    	  }catch(Exception e){
		    		  logger.error("Error occurred: " + e.toString());
		    		  result.append("Error moving files from "+filePath+" to archive folder "+archivePath);
		    		  result.append("\n");
		    	  }

		      }
		  }
		  catch(NullPointerException e){
			  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
	      }
	      catch(Exception e){
	    	  logger.error("Error occurred: " + e.toString());
    		  result.append("Error moving files from "+filePath+" to archive folder "+archivePath);
	      }
		  }else{
			  result.append("No Files found at "+filePath+". Files not moved to archive folder "+archivePath);
		  }

		  return result.toString();
	}


	public static String archiveFiles(String path, String archivePath){

	       Path filePath = Paths.get(path);
	       // archivePath is joined to the file name by plain concatenation, so it must end with a
	       // separator: archive/ plus a.txt gives archive/a.txt, while archive gives archivea.txt
	       // beside it.
	       Path archivefilePath = Paths.get(archivePath+filePath.getFileName());
	       try {
				if(filePath.toFile().exists()){
			    	   Files.move(filePath, archivefilePath,StandardCopyOption.REPLACE_EXISTING);
			    	   return "File "+filePath.getFileName()+" moved successfully to archive folder "+archivePath;
			       }else{
			    	   return "File "+filePath.getFileName()+" not found";
			       }
				}
			 catch (Exception e) {
				// Every exception type ends here, so a caller only ever sees the returned text.
				logger.error("Error occurred: " + e.toString());
				return "Error moving file "+filePath.getFileName()+" to archive folder "+archivePath;
			}
	}

	/**
	 * Inserts an underscore and a 14-digit yyyyMMddHHmmss stamp between the name and the
	 * extension; the extension is appended as given, so it must include its dot, as in
	 * timestampFile("report", ".csv").
	 */
	public static String timestampFile(String filename, String extension){
		return filename +"_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+extension;
	}

	public static String archiveAndRenameFiles(String path, String archivePath){

	       Path filePath = Paths.get(path);
	       Path archivefilePath;
	       try {
	    	   if(Files.exists(filePath)){
			       // The original extension is dropped and .csv is always used, so report.txt
			       // becomes report_ plus the stamp plus .csv. Two files with the same base name
			       // archived in the same second map to one target, and REPLACE_EXISTING lets the
			       // second overwrite the first.
			       String fileNameWithoutExt = FilenameUtils.getBaseName(filePath.getFileName().toString());
			       String newFileName = timestampFile(fileNameWithoutExt, ".csv");
			       archivefilePath = Paths.get(archivePath+newFileName);
			       Files.move(filePath, archivefilePath,StandardCopyOption.REPLACE_EXISTING);
			       return "File "+filePath.getFileName()+" successfully renamed to "+newFileName+" and moved to archive folder "+archivePath;

		       }else{
		    	   return "File "+path+" not found";
		       }}
	       catch (IOException e) {
				logger.error("Error occurred: " + e.toString());
			return "Error moving file "+filePath.getFileName()+" to archive folder "+archivePath;
			}

	}

	/**
	 * Creates only the last path element; a missing parent or an existing directory raises an
	 * exception that is logged and swallowed.
	 */
	public static void createDirectory(String directory){
	       Path path = Paths.get(directory);
	       try {
			Files.createDirectory(path);
			} catch (Exception e) {
				logger.error("Error occurred: " + e.toString());
			}
	}

	public static void deleteDirectory(String directory){

		try {
				// Deletes bottom-up: files as they are visited, and each directory in
				// postVisitDirectory only after all its children, so the root is deleted last. The
				// first failure ends the walk and is only logged, leaving whatever was not yet
				// deleted.
				Files.walkFileTree(new File(directory).toPath(), new SimpleFileVisitor<Path>() {

			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
			            throws IOException {
			        Files.delete(file);
			        return FileVisitResult.CONTINUE;
			    }

			    @Override
			    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			        Files.delete(dir);
			        return FileVisitResult.CONTINUE;
			    }

			    });
		}
			catch (Exception e) {
				logger.error("Error occurred: " + e.toString());
			}

	}


	public static String deleteDirectoryContents(String directory){

	    try{
	        // Removes everything inside the directory but keeps the directory itself, unlike
	        // deleteDirectory.
	        FileUtils.cleanDirectory(new File(directory));
	        return "Successfully deleted directory "+directory+" contents.";
	    } catch (IOException e) {
	    	logger.error("Error occurred: " + e.toString());
	        return "Error deleting directory "+directory+" contents.";
	    }
	}



	public static boolean fileExists(String filepath){
		Path path = Paths.get(filepath);
		// NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing.
		return Files.exists(path, LinkOption.NOFOLLOW_LINKS);

	}

	/**
	 * Converts a MYSQL query to the corresponding query of each database.
	 * @param query
	 * @param connection
	 * @return
	 */
	public static String convertQueryToDBSpecific(String query, Connection connection){
		// Rewrites only when the connection reports MSSQL; any other database gets the query back
		// unchanged. Because query is reassigned step by step, an exception midway returns the
		// partly converted text.
		try{
			//Check if the database is mssql
			if(ConnManager.getDBType(connection).equalsIgnoreCase("MSSQL")){
			    //Replace the database names with the MSSQL specific structure.
				if(query.contains("bbcjia.running_process"))
				query = query.replace("bbcjia.running_process","[bbcjia].[dbo].running_process");

				if(query.contains("bbcjia.process_monitor"))
				query = query.replace("bbcjia.process_monitor","[bbcjia].[dbo].process_monitor");

				if(query.contains("bbclocation.process_monitor"))
				query = query.replace("bbclocation.process_monitor","[bbclocation].[dbo].process_monitor");

				if(query.contains("itcadmin.process_monitor"))
				query = query.replace("itcadmin.process_monitor","[itcadmin].[dbo].process_monitor");

				if(query.contains("bbciam.process_monitor"))
				query = query.replace("bbciam.process_monitor","[bbciam].[dbo].process_monitor");

				// Prefix removal must follow the process_monitor and running_process rewrites, or
				// those tables would lose their schema before being qualified; the bracketed forms
				// no longer contain bbcjia. and so survive this step.
				if(query.contains("bbcjia."))
				query = query.replace("bbcjia.","");

				if(query.contains("bbclocation."))
				query = query.replace("bbclocation.","");

				if(query.contains("itcadmin."))
				query = query.replace("itcadmin.","");

				if(query.contains("bbciam."))
				query = query.replace("bbciam.","");

				// Tables whose names carry a schema prefix are then fully qualified:
				// bbcjia.bbcjia_user became bbcjia_user above and becomes
				// [bbcjia].[dbo].bbcjia_user here.
				if(query.contains("bbcjia_"))
				query = query.replace("bbcjia_","[bbcjia].[dbo].bbcjia_");

				if(query.contains("bbclocation_"))
				query = query.replace("bbclocation_","[bbclocation].[dbo].bbclocation_");

				if(query.contains("itcadmin_"))
				query = query.replace("itcadmin_","[itcadmin].[dbo].itcadmin_");

				if(query.contains("bbciam_"))
				query = query.replace("bbciam_","[bbciam].[dbo].bbciam_");

				if(query.contains("IFNULL"))
				query = query.replace("IFNULL", "ISNULL");

				// A MySQL counter reset becomes an MSSQL reseed of the last word: ALTER TABLE t
				// AUTO_INCREMENT = 1 is trimmed to ALTER TABLE t, giving DBCC CHECKIDENT ('t',
				// RESEED, 1);. Only the exact spacing "= 1" is matched.
				if(query.contains("AUTO_INCREMENT = 1")){
					query = query.replace("AUTO_INCREMENT = 1","").trim();
					query = "DBCC CHECKIDENT ('"+query.split(" ")[query.split(" ").length-1]+"', RESEED, 1);";
				}
			}
		}catch (Exception e) {
			logger.error("Error occurred: " + e.toString());
		}
		return query;

	}


	/**
	 * Generate a zip file containing the files provided, protected by the
	 * password provided.
	 * @param filespath
	 * @param zipPath
	 * @param password
	 */

	   public static void createZipPasswordProtected(ArrayList<String> filespath, String zipPath, String password){
		   try{
		      // All files are added in one call with the same settings: deflate at normal level
		      // and AES-256 encryption under the given password. Only ZipException is caught.
		      ZipFile zipFile = new ZipFile(zipPath);
		      ArrayList<File> filesToAdd = new ArrayList<File>();
		      for(int i=0;i<filespath.size();i++){
		    	  filesToAdd.add(new File (filespath.get(i)));

		      }
		      ZipParameters parameters = new ZipParameters();
		      parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		      parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		      parameters.setEncryptFiles(true);
		      parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		      parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		      parameters.setPassword(password);

		      zipFile.addFiles(filesToAdd, parameters);
		   } catch(ZipException e){
			   logger.error("Error occurred: " + e.toString());
		   }
	   }

		public static int generateID(Connection connection, String tablename, String column) throws Exception{
			// Next id is current maximum plus one, raised to a per-table floor. A maximum of 500
			// in bbclocation_building gives 1000. An empty table yields a null maximum, counted
			// as 0. Table matching is by substring.
			String maximum = getMaximumID(connection, tablename, column);
			int id = (maximum == null ? 0 : Integer.parseInt(maximum))+1;

			//Check if a default minimum has been set

			if(tablename.contains("bbclocation_building") && id<1000){
				id = 1000;
			} else if(tablename.contains("bbcjia_sap_division") && id<90000000){
				id = 90000000;
			} else if(tablename.contains("bbcjia_sap_department") && id<90000000){
				id = 90000000;
			}
			return id;
		}


		/**
		 * Return the maximum value from a table given a column name.
		 * This function assumes that the column is of type Integer.
		 * @param connection
		 * @param tablename
		 * @param column
		 * @return
		 * @throws Exception
		 */
		public static String getMaximumID(Connection connection, String tablename, String column) throws Exception{
			String id =  null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try{

				// CAST to INT makes MAX compare numerically even when the column holds text, so
				// '10' ranks above '9'.
				String query = "SELECT MAX(CAST("+column+" AS INT)) FROM "+tablename;
				query = BBCCommonFunctions.convertQueryToDBSpecific(query, connection);
				ps = connection.prepareStatement(query);
				rs = ps.executeQuery();
				// An aggregate without GROUP BY returns exactly one row, so the result of next()
				// is not checked; on an empty table that row holds NULL and id stays null.
				rs.next();
				id =  rs.getString(1);

			}catch (Exception e) {
				logger.error("Error occurred: " + e.toString());
				// Errors are logged and rethrown, and the finally block closes the result set and
				// the statement either way.
				throw e;
			}
			finally{
				if(rs != null)
				rs.close();
				if(ps != null)
				ps.close();
		    }
			return id;
		}

   public static String jsonArrayToFile(JSONArray arrayData,String filename,String extension,String[] header, String serverPath, String applicationURL){

		CSVWriter detailWriter = null;
		// Header names double as JSON keys and set the column order. One row buffer is reused,
		// which works because writeNext writes each row out before the next fill.
		String[] detailData = new String[header.length];
		File file = new File(serverPath+File.separator+filename+"."+extension);
		 try {
			detailWriter = new CSVWriter(new FileWriter(file),',','"');
			detailWriter.writeNext(header);
			if(arrayData!=null){
				for(int i = 0;i < arrayData.length();i++){
				    JSONObject object = arrayData.getJSONObject(i);
				    if(object!=null){
				    	for(int j = 0;j<header.length;j++){
				    		  // Concatenating with an empty string turns numbers, booleans and
				    		  // JSON null into text; a row missing any header key makes get throw,
				    		  // and the export ends with the error message instead of a URL.
				    		  detailData[j] = object.get(header[j]) + "";
				    	}
				    	detailWriter.writeNext(detailData);
				    }
				}
			}
			detailWriter.close();
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
			IOUtils.closeQuietly(detailWriter);
			return "Error generating "+file.getName()+"!";
		}


      	// The link is built only from applicationURL and the name, so it points at the file only
      	// if serverPath is the folder served as output/.
      	String url = applicationURL+"output/"+filename+"."+extension;
      	return url;

	}

   public static String jsonObjecttoCSV(JSONObject data,String filename,String[] header, String serverPath, String applicationURL, String key){


		// getJSONArray runs outside the try, so a missing or non-array key throws to the caller
		// instead of producing the error message.
		JSONArray arrayData = data.getJSONArray(key);
		CSVWriter detailWriter = null;
		String[] detailData = new String[header.length];
		File file = new File(serverPath+File.separator+filename+".csv");
		 try {
			detailWriter = new CSVWriter(new FileWriter(file),',','"');
			detailWriter.writeNext(header);
			if(arrayData!=null){
				for(int i = 0;i < arrayData.length();i++){
				    JSONObject object = arrayData.getJSONObject(i);
				    if(object!=null){
				    	for(int j = 0;j<header.length;j++){
				    		  detailData[j] = object.get(header[j]) + "";
				    	}
				    	detailWriter.writeNext(detailData);
				    }
				}

				detailWriter.close();
			}
		} catch (Exception e) {
			logger.error("Error occurred: ", e);
			IOUtils.closeQuietly(detailWriter);
			return "Error generating "+file.getName()+"!";
		}


      	// Same link scheme as jsonArrayToFile, with the extension fixed to csv.
      	String url = applicationURL+"output/"+filename+".csv";
      	return url;

	}


   public static String addDays(String sourceDate, int days, SimpleDateFormat format){
	   // If sourceDate does not parse, myDate keeps the current time, so the result is today
	   // shifted by days. Calendar carries over month and year ends, so the 31st of a month plus 1
	   // is the 1st of the next; negative days move backwards.
	   Date myDate = new Date();
	   try {
		myDate = format.parse(sourceDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	   Calendar cal = Calendar.getInstance();
	   cal.setTime(myDate);
	   cal.add(Calendar.DATE, days);
	   return format.format(cal.getTime());

        }


    public static String timestampToDateString(String inputdate, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat){
    	  Date parsedDate = null;
    	  String date = "";
			try {
				parsedDate = inputFormat.parse(inputdate);
				// If parsing fails, the empty string is returned.
				date = outputFormat.format(parsedDate);
			} catch (Exception e) {
				logger.error("Error occurred: ", e);
			}
        return date;
    }


	public static void main(String[] args) {

	}



}
