/*
 * Static helpers that write text to a java.util.logging logger looked up by a fixed name on each
 * call, report exceptions, and replace a file in the app's cache directory with a string's bytes.
 * Long messages are logged in pieces, and a dashed separator line closes each message. The class
 * keeps no state between calls.
 */
package org.solratec.quran;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class Logger {
	private final static String LOG_NAME = "iTajweed";
	/**
	 * The largest piece of a message logged in one call.
	 */
	private static final int PER_LOG_LENGTH = 4000;

	public static void logMessage(String message) {
		int i = 0;
		
    	for(i = 0; i < message.length(); i += PER_LOG_LENGTH) {
    		// The end index is clamped to the message length. For example, 9000 characters become
    		// pieces [0,4000), [4000,8000) and [8000,9000). An empty message skips the loop, so
    		// only the separator is logged.
    		String strToLog = message.substring(i, i + PER_LOG_LENGTH > message.length() ? message.length() : i + PER_LOG_LENGTH );
    		java.util.logging.Logger.getLogger(LOG_NAME).log(Level.INFO, strToLog);
    	}
    	
    	java.util.logging.Logger.getLogger(LOG_NAME).log(Level.INFO, "--------------------------------------------------------");
	}
	
	public static void logMessage(boolean isDebug, String message) {
		int i = 0;
		
    	for(i = 0; i < message.length(); i += PER_LOG_LENGTH) {
    		String strToLog = message.substring(i, i + PER_LOG_LENGTH > message.length() ? message.length() : i + PER_LOG_LENGTH );
    		java.util.logging.Logger.getLogger(LOG_NAME).log(Level.INFO, strToLog);
    	}
    	
    	java.util.logging.Logger.getLogger(LOG_NAME).log(Level.INFO, "--------------------------------------------------------");
	}
	
    //! Test/Debug related routines
	public static void logException(Exception ex) {
		// String concatenation prints a null cause as "null".
		java.util.logging.Logger.getLogger(LOG_NAME).log(Level.INFO, ex.getCause() + ":" + ex.getMessage());
		ex.printStackTrace();
	}
	
	public static void writeToFile(Context context, String content) throws IOException {
		File cacheDir = context.getCacheDir();
    	File fileToWrite = new File(cacheDir, "temp.txt");
    	// Deleting and then recreating gives an empty file before the write.
    	if(fileToWrite.exists())
    		fileToWrite.delete();
    	fileToWrite.createNewFile();
    	FileOutputStream fOutStream = new FileOutputStream(fileToWrite);
    	// getBytes() encodes with the platform default charset.
    	fOutStream.write(content.getBytes());
    	fOutStream.close();
	}

	/**
	 * fileName is resolved inside the cache directory, and any earlier file with that name is
	 * replaced.
	 */
	public static void writeToFile(Context context, String content, String fileName) throws IOException {
		File cacheDir = context.getCacheDir();
    	File fileToWrite = new File(cacheDir, fileName);
    	if(fileToWrite.exists())
    		fileToWrite.delete();
    	fileToWrite.createNewFile();
    	FileOutputStream fOutStream = new FileOutputStream(fileToWrite);
    	fOutStream.write(content.getBytes());
    	fOutStream.close();
	}
}
