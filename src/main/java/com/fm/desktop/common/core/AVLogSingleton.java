/*
 * Appends timestamped lines to one player log file and keeps a shared instance for the
 * application. initAVLogFileAndSetRights must run first: it creates and stores the instance that
 * getInstance returns, and writes a first record when the file is missing or empty. It then passes
 * the path to the file-access helper. Each addToAVLog call works out the path again, deletes the
 * file once it reaches the size cap, and appends the line, also echoing it to standard output.
 */
package com.fm.desktop.common.core;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class AVLogSingleton {

	private static final String PLAYER_LOG_FOLDER = "playerLog";
	private static final String AV_LOG_LOG_FILE_NAME = "AVLog.log";
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes; a file at or above this size is deleted before the next
	 * append.
	 */
	private static final int MAX_LOG_SIZE_BYTES = 1024 * 1024 * 10; //10 Mb

	private static final Model<AVLogSingleton> avLogSingletonModel = new Model<>(null);

	/**
	 * Returns null until initAVLogFileAndSetRights has stored an instance.
	 */
	public static AVLogSingleton getInstance(){
		AVLogSingleton result = null;
		synchronized (avLogSingletonModel) {
			result = avLogSingletonModel.getObject();
		}

		return result;
	}

	public static void initAVLogFileAndSetRights( IAppLogger mainDebugLogger){
		// Each call replaces the stored instance with a new one.
		AVLogSingleton avLogSingleton = new AVLogSingleton();
		avLogSingletonModel.setObject( avLogSingleton );

		String logFilePath = avLogSingleton.defineFullAVLogFilePath();

		String firstRecordText = "Empty AVLog.log file was created successfully!";
		File logFile = new File( logFilePath );
		if( logFile.exists() ){
			long length = logFile.length();
			if( length <= 0L ){
				avLogSingleton.addToAVLog( firstRecordText );
			}
		}else{
			avLogSingleton.addToAVLog( firstRecordText );
		}
		FilesUtilsAll.getInstance().setAccessForFileForMacUsingProcessBuilderWithWaiting( mainDebugLogger, logFilePath );
	}

	public void addToAVLog(String data) {
		String logFilePath = defineFullAVLogFilePath();

		// The path is null on systems that are neither Windows nor Mac/Unix outside Android, and
		// then the record is dropped.
		if( !StringUtils.isEmpty( logFilePath ) ){
			File logFile = new File( logFilePath );

			String addInfo = "";
			if( logFile.exists()) {
				long length = logFile.length();
				if(length >= MAX_LOG_SIZE_BYTES){
					boolean res = logFile.delete();
					if( !res ){
						System.out.println("Old log file can not to delete.");
						// If the oversized file cannot be removed, this record is dropped and
						// nothing is appended.
						return;
					}
					addInfo = "Old log file was deleted because log file size was more than 10 Mb";
					System.out.println( addInfo );
				}
			}

			String time = Calendar.getInstance().getTime().toString();

			try(PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter( logFilePath, true)))) {
				String oneRec = time + " - " + data;
				addInfo = ConvertUtils.getInstance().convertNullToEmptyString( addInfo ).trim();
				if( !StringUtils.isEmpty( addInfo ) ){
					// After a rotation, the deletion note goes on its own line before the record,
					// at the start of the new file.
					oneRec = addInfo + "\n" + oneRec;
				}
				out.println( oneRec );

				System.out.println( oneRec );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected String defineFullAVLogFilePath() {
		String logFilePath = null;

		File dirLog = null;
		if( getOSValidator().isWindows() ){

			String appDirParent = JavaSystemProps.getInstance().getCurrentUserHomeDir();

			// Only the drive letter of the home directory is kept, e.g. C:\Users\name gives
			// C:\playerLog.
			String[] localDisksOfApp = appDirParent.split(":");
			if( localDisksOfApp.length > 0 ){
				dirLog = new File( localDisksOfApp[ 0 ] + ":" + File.separator + PLAYER_LOG_FOLDER );
			}
		}else if( getOSValidator().isMacOrUnixAndNotAndroid() ){
			String appDirParent = JavaSystemProps.getInstance().getCurrentUserHomeDir();
			dirLog = new File( appDirParent, PLAYER_LOG_FOLDER );
		}

		if( dirLog != null ){
			// Created on every call, so a deleted folder comes back before writing.
			dirLog.mkdirs();
			logFilePath = new File( dirLog.getAbsolutePath(), AV_LOG_LOG_FILE_NAME ).getAbsolutePath();
		}

		return logFilePath;
	}

	protected static OSValidator getOSValidator() {
		return OSValidator.getInstance();
	}

}
