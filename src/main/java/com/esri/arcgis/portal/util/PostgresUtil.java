/*
 * Drives a bundled PostgreSQL installation by launching its command-line tools through ProcessUtil
 * with dbHomeDir and reading their standard output. initDB creates a cluster and startServer and
 * stopServer control it. createDB, createDBSuperUser and executeSQLFile act on a running server,
 * each first calling isServerRunning and throwing if it reports false. isServerRunning is the
 * shared probe: it runs pg_ctl status and looks for a PID in the output. main shows the needed
 * order: initialize, start, create the database, set the role, run SQL, stop.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;

public class PostgresUtil {

	public static String initDB(String dbHomeDir, String dataDir, String user) throws Exception {
		File dir = new File(dataDir);
		// initdb needs an empty or absent data directory, so a non-empty one is rejected before
		// any process starts.
		if (dir.exists() && dir.list().length > 0) {
			throw new Exception("The data directory '" + dataDir + "' is not empty.");
		}

		String startupScript = "." + File.separator + "bin" + File.separator + "initdb";
		String[] params = new String[] { "-D", dataDir, "-E", "UTF8", "-U", user };

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);
		Process process = pb.start();
		InputStream in = process.getInputStream();
		try {
			// Reading stdout to end of stream waits for initdb's output; success is then judged by
			// files appearing in the data directory, not by the output text.
			String result = StreamUtil.readStringFromStream(in);
			in.close();

			String[] dataFiles = dir.list();
			if (dataFiles == null || dataFiles.length <= 0) {
				throw new Exception("Failed to initialize the database. " + result);
			}

			String pidFile = PathFinder.getPidsDir(true) + File.separator + "pgsql.pid";
			// postgresql.conf treats a backslash in a quoted value as an escape, so each is
			// doubled: C:\portal\pids becomes C:\\portal\\pids. The regex matches one backslash
			// and the replacement writes two.
			pidFile = pidFile.replaceAll("\\\\", "\\\\\\\\");

			// FileWriter opens in append mode, so the external_pid_file line follows initdb's
			// defaults, and as the last setting of that name it is the one that applies.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(dataDir + File.separator
					+ "postgresql.conf", true)));
			out.println("\n" + "external_pid_file = '" + pidFile + "'");
			out.close();

			return result;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static String createDB(String dbName, String dbHomeDir, String dataDir, int dbPort, String dbUser)
			throws Exception {
		if (!isServerRunning(dbHomeDir, dataDir, dbPort)) {
			throw new Exception("Database server is not running on port '" + dbPort
					+ "'. Please start the server before invoking this call.");
		}

		String startupScript = "." + File.separator + "bin" + File.separator + "createdb";
		// createdb gets the port and user explicitly; its output goes back to the caller
		// unexamined, unlike createDBSuperUser and executeSQLFile.
		String[] params = new String[] { "-p", String.valueOf(dbPort), "-U", dbUser, dbName };

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);

		Process process = pb.start();
		InputStream in = process.getInputStream();

		try {
			String result = StreamUtil.readStringFromStream(in);
			return result;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static String createDBSuperUser(String username, String password, String dbName, String dbHomeDir,
			String dataDir, int dbPort) throws Exception {
		if (!isServerRunning(dbHomeDir, dataDir, dbPort)) {
			throw new Exception("Database server is not running on port '" + dbPort
					+ "'. Please start the server before invoking this call.");
		}

		// The role name is a quoted identifier, so it keeps its case, and double quotes in it are
		// doubled; single quotes in the password are doubled to keep the SQL literal intact
		String createUserCommand = "ALTER ROLE \"" + username.replace("\"", "\"\"") + "\" WITH SUPERUSER CREATEDB LOGIN PASSWORD '"
				+ password.replace("'", "''") + "'";

		String startupScript = "." + File.separator + "bin" + File.separator + "psql";
		// ALTER ROLE changes only a role that already exists, and psql connects as that same user,
		// so username must be the role given to initDB with -U or one created earlier.
		String[] params = new String[] { "-d", dbName, "-p", String.valueOf(dbPort), "-U", username, "-c",
				createUserCommand };

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);

		Process process = pb.start();
		InputStream in = process.getInputStream();

		try {
			String result = StreamUtil.readStringFromStream(in);
			// Output is lower-cased and searched for "error" or "fatal"; either word anywhere in
			// it counts as failure.
			if (StringUtil.normalize(result, StringUtil.LOWER).contains("error")
					|| StringUtil.normalize(result, StringUtil.LOWER).contains("fatal")) {
				throw new Exception("Failed to create DB super user. " + result);
			}
			return result;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static String executeSQLFile(String sqlFilePath, String dbName, String dbHomeDir, String dataDir,
			int dbPort, String dbUser) throws Exception {
		if (!isServerRunning(dbHomeDir, dataDir, dbPort)) {
			throw new Exception("Database server is not running on port '" + dbPort
					+ "'. Please start the server before invoking this call.");
		}

		String startupScript = "." + File.separator + "bin" + File.separator + "psql";
		String[] params = new String[] { "-d", dbName, "-p", String.valueOf(dbPort), "-U", dbUser, "-f", sqlFilePath };

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);

		Process process = pb.start();
		InputStream in = process.getInputStream();

		try {
			String result = StreamUtil.readStringFromStream(in);
			// Same word test as in createDBSuperUser, so a row printed by the script that contains
			// the word error also fails the call.
			if (StringUtil.normalize(result, StringUtil.LOWER).contains("error")
					|| StringUtil.normalize(result, StringUtil.LOWER).contains("fatal")) {
				throw new Exception("Failed to execute SQL file ' " + sqlFilePath + "'. " + result);
			}
			return result;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static void startServer(String dbHomeDir, String dataDir, String logFilePath, int dbPort) throws Exception {
		File logFile = new File(logFilePath);
		File logFileParentDir = logFile.getParentFile();

		// Creates the log's parent folder so pg_ctl's -l option can write the server log there.
		if (!logFileParentDir.exists()) {
			logFileParentDir.mkdirs();
		}

		String startupScript = "." + File.separator + "bin" + File.separator + "pg_ctl";
		// -o hands "-p <port>" to the server process itself; -l names the server log, while
		// pg_ctl's own stdout and stderr are appended to db.log in dbHomeDir below.
		String[] params = new String[] { "start", "-o", "-p " + dbPort, "-D", dataDir, "-l", logFilePath };

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);

		// redirect the error stream and the output stream to the same file
		File log = new File(dbHomeDir + File.separator + "db.log");
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));

		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		ProcessUtil.waitForProcessExec(pb, baOut);
		baOut.flush();
		baOut.close();

		// Status is polled every 500 ms for up to 300,000 ms (5 minutes); the timeout message
		// points at the server log, not at db.log.
		long maxWaitTime = System.currentTimeMillis() + (5 * 60 * 1000);
		while (!isServerRunning(dbHomeDir, dataDir, dbPort)) {
			if (System.currentTimeMillis() > maxWaitTime) {
				throw new Exception(
						"Failed to start the database server. The startup timed out. Please check the log file at "
								+ logFilePath + ".");
			}
			Thread.sleep(500);
		}
	}

	public static void stopServer(String dbHomeDir, String dataDir, int dbPort) throws Exception {
		String shutdownScript = "." + File.separator + "bin" + File.separator + "pg_ctl";
		// -m fast disconnects clients and rolls back open transactions instead of waiting for
		// sessions to end.
		String[] params = new String[] { "-m", "fast", "stop", "-o", "\"-p " + dbPort + "\"", "-D", dataDir };
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, shutdownScript, params);

		// redirect the error stream and the output stream to the same file
		File log = new File(dbHomeDir + File.separator + "db.log");
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));

		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		ProcessUtil.waitForProcessExec(pb, baOut);
		baOut.flush();
		baOut.close();

		// Polls every 500 ms until status stops reporting a PID, with no deadline, so this returns
		// only once the server is down.
		while (isServerRunning(dbHomeDir, dataDir, dbPort)) {
			Thread.sleep(500);
		}
	}
	
	public static boolean isServerRunning(String dbHomeDir, String dataDir, int dbPort) throws Exception {
		String startupScript = "." + File.separator + "bin" + File.separator + "pg_ctl";
		String[] params = new String[] { "status", "-o", "\"-p " + dbPort + "\"", "-D", dataDir };
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, startupScript, params);

		Process process = pb.start();
		InputStream in = process.getInputStream();

		String data = StreamUtil.readStringFromStream(in);
		in.close();		
		process.destroy();
		
		// pg_ctl status prints "server is running (PID: 1234)" when up; the upper-cased output is
		// matched with or without a space before the colon, and anything else, an error message
		// included, means not running.
		if (!(StringUtil.normalize(data, StringUtil.UPPER).contains("(PID:") || StringUtil.normalize(data,
				StringUtil.UPPER).contains("(PID :"))) {
			return false;
		} else {
			return true;
		}		
	}

	/**
	 * Runs the full sequence against fixed local paths and port 9090; on any failure it stops the
	 * server, then rethrows.
	 */
	public static void main(String[] args) throws Exception {
		String dbHomeDir = "D:/Portal/framework/runtime/pgsql";
		String dataDir = "C:/test/db";
		String logFilePath = "C:/test/logs/pgsql.log";
		String username = "test";
		String password = "test";
		int dbPort = 9090;
		String dbName = "testdb";
		String createTablesSQLFile = "C:/test/create_tables.sql";
		String dataSQLFile = "C:/test/data.sql";

		try {
			System.out.println("--initDB--");
			initDB(dbHomeDir, dataDir, username);

			System.out.println("--start--");
			startServer(dbHomeDir, dataDir, logFilePath, dbPort);

			System.out.println("--createDB--");
			// Waits a further 5 seconds after startServer returns before calling createdb.
			Thread.sleep(5000);
			System.out.println(createDB(dbName, dbHomeDir, dataDir, dbPort, username));

			System.out.println("--createDBSuperUser--");
			System.out.println(createDBSuperUser(username, password, dbName, dbHomeDir, dataDir, dbPort));

			System.out.println("--executeSQLFile--");
			System.out.println(executeSQLFile(createTablesSQLFile, dbName, dbHomeDir, dataDir, dbPort, username));
			System.out.println(executeSQLFile(dataSQLFile, dbName, dbHomeDir, dataDir, dbPort, username));

			System.out.println("--stop--");
			stopServer(dbHomeDir, dataDir, dbPort);
		} catch (Exception e) {
			System.out.println("--stop--");
			stopServer(dbHomeDir, dataDir, dbPort);
			throw e;
		}
		System.out.println("--done--");
	}
}
