/*
 * Manages debug log files in a configurable directory and captures a filtered logcat dump.
 * getLogLocation names the current log, rotateLogs shifts it into two numbered generations, and
 * getDebugFiles lists every file whose name contains .log, which covers all three. setLogDirectory
 * must be called first; without it the directory lookup yields null.
 */
package com.dorranor.telephony.banter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogUtilities {

	private static final int BUFFER_SIZE = 1024;

	/**
	 * -d dumps the buffer and exits, -v time adds timestamps, and the last argument keeps the
	 * listed tags at the given levels while *:S silences all others.
	 */
	private static final String[] LOGCAT_CMD = new String[] {
		"logcat",
		"-d",
		"-v",
		"time",
		"AndroidRuntime:E Seen:V CameraTestActivity:V SeenCallActivity:V CameraPreview:V communicatorjni:V libcommunicator:V DEBUG:V *:S"
	};

	private static LogUtilities instance = null;

	private File mLogDirectory;

	protected LogUtilities(){

	}

	public static synchronized LogUtilities getInstance(){
		if(instance == null){
			instance = new LogUtilities();
		}
		return instance;
	}

	public List<File> getDebugFiles(){
		List<File> files = new ArrayList<File>();
		try{
			File directory = ensureLogDirectoryExists();
			File[] logs = directory.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					// Matches debug.log, debug.log.0 and debug.log.1; an IOException leaves the
					// list empty.
					return filename.contains(".log");
				}
			});
			files.addAll(Arrays.asList(logs));
		} catch (IOException e){

		}
		return files;
	}
	
	public File getLogLocation(){
		return new File(mLogDirectory, "debug.log");
	}

	public void setLogDirectory(File logDirectory){
		mLogDirectory = logDirectory;
	}

	/**
	 * Keeps two older generations: debug.log.0 moves to debug.log.1, replacing it, and debug.log
	 * moves to debug.log.0.
	 */
	public void rotateLogs(){
		try {
			File logDirectory = ensureLogDirectoryExists();
			File existing = new File(logDirectory, "debug.log.0");
			File overwrite = new File(logDirectory, "debug.log.1");
			// Deleting the oldest generation first frees its name, since renameTo may fail when
			// the target exists.
			if (overwrite.exists()) {
				overwrite.delete();
			}
			if (existing.exists()) {
				existing.renameTo(overwrite);
			}
			if (getLogLocation().exists()) {
				// Moves the current log aside so the next write starts a fresh debug.log.
				getLogLocation().renameTo(existing);
			}
		} catch (IOException e) {

		}
	}
	
	public String getLogCat(){
		String response = null;

		Process logcatProc = null;
		BufferedReader reader = null;
		try {
			logcatProc = Runtime.getRuntime().exec(LOGCAT_CMD);

			String lineSeparator = System.getProperty("line.separator");

			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()),
					BUFFER_SIZE);
			String line = "";
			// Because of -d, logcat ends after the dump and readLine eventually returns null.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append(lineSeparator);
			}
			// Lines are rejoined with the platform separator; an IOException leaves the result
			// null.
			response = sb.toString();

		} catch (IOException e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {

				}
			}
			if (logcatProc != null) {
				// Destroying the process in finally frees it even when reading fails.
				logcatProc.destroy();
			}
		}

		return response;
	}

	private File ensureLogDirectoryExists() throws IOException {
		File logDirectory = mLogDirectory;
		File directory = null;

		if(logDirectory != null) {
			if(!logDirectory.exists()){
				logDirectory.mkdirs();
				new File(logDirectory, ".nomedia").createNewFile();
			}
			directory = logDirectory;
		}
		return directory;
	}
}
