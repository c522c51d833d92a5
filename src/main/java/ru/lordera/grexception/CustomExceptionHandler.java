package ru.lordera.grexception;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception, with the time, to the file named fileName in
 * the given folder, then hands the exception on to the handler that was in place before.
 * ExceptionSender looks for the same file name in a later run.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static String fileName = "roads_stacktrace.txt";

	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final String localPath;

	public CustomExceptionHandler(Context context, String localPath, String url) {
		this.localPath = localPath;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(localPath, fileName)));
			writer.println(new Date());
			e.printStackTrace(writer);
			writer.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
