/*
 * Appends time-stamped messages to ErrorLog.txt in the working directory and rotates it once it
 * reaches the size limit. msg is synchronized on the class, so concurrent writers do not
 * interleave lines or race on the rename.
 */
package com.hp.webapp.tablerock.devkit;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class LogFile
{
  protected static long m_maxSize = 1000000L;

  public static synchronized void msg(String msg) {
    String logFile = "ErrorLog.txt";
    String logFileStore = "ErrorLogStore.txt";

    msg = msg + "\n";

    Date time = new Date();
    String date = time.toString() + " ";
    try
    {
      File file = new File(logFile);

      FileOutputStream fileResultsOutput = new FileOutputStream(logFile, true);
      try {
        fileResultsOutput.write(date.getBytes());

        fileResultsOutput.write(msg.getBytes());
      } finally {
        fileResultsOutput.close();
      }

      // Size is checked after writing, so the file can exceed m_maxSize by one message. Only one
      // older file is kept: if the rename fails, ErrorLogStore.txt is deleted and the rename is
      // retried.
      if (file.length() >= m_maxSize)
      {
        File newName = new File(logFileStore);

        if (!(file.renameTo(newName))) {
          newName.delete();
          file.renameTo(newName);
        }
        newName = null;
      }
      file = null;
    } catch (Exception e) {
      // Any failure is sent to debug output, and the message is lost rather than thrown to the
      // caller.
      DebugOutput.println("--> LogFile, msg(): " + e.toString(), 1);
    }
    time = null;
  }

  public static void setMaxSize(long size)
  {
    m_maxSize = size;
  }
}
