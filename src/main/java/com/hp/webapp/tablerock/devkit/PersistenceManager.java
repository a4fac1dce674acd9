package com.hp.webapp.tablerock.devkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible to create, store and get Hash-Maps
 * to and from a file.
 * StorageManager support a multi-client scenario.
 *
 */
public class PersistenceManager{

	/** Internal state of StorageManager, which indicates whether thread is within the StorageManager */
	private static boolean m_bHaveTokenAlready = false;

	/** Path to the application specific directory */
	private static String m_sPath = null;

	/**
	 * This method stores or replaces a persistent object, available while stored is StorageManager.
	 * 
	 * @param sKey The identifier for the specific object to store or replace.
	 * @param oObjectValue The persistent object to be stored.
	 * @param sDevice Identifies the specific Device where the object should be stored. If <b>null</b>
	 *        a default device will be used.
	 * @param sClientname The clients name, which is normally the client's IP and port.
	 * @return <b>true</b> if method saves/replaces the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean SaveObject (String sKey, Object oObjectValue, String sDevice, String sClientname)
	{
		boolean bReturnValue = false;
		try
		{
			// A null value makes ObjectManager delete the key instead of saving it, so saving null
			// removes any stored entry.
			bReturnValue = ObjectManager (sKey, oObjectValue, sDevice, sClientname);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:SaveObject:Client: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:SaveObject:Client: "+e.toString());
		    
		}
		return bReturnValue;
	}

	/**
	 * This method retreives a persistent object which is stored in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to retreive.
	 * @param sDevice Identifies Device from where this object is to be accessed from. If <b>null</b>
	 *        a default device will be used.
	 * @param sClientname The clients name, which is normally the client's IP and port.
	 * @return the object requested or <b>null</b>. 
	 */
	public static synchronized Object GetObject (String sKey, String sDevice, String sClientname)
	{
		Object sReturnObject = null;
		String sReplacedDevicename = null;
		StringBuffer sFile = null;
		String sHostname = null;

		try
		{
		  
		  // The flag is a second guard beside the class lock. A method that has set it must not
		  // call another method that waits on it, or it would spin forever.
		  while (m_bHaveTokenAlready)
			Thread.sleep (10);

		  m_bHaveTokenAlready = true;
		
		  sHostname = GetServername (sClientname);
		  
		  // The storage files live in "defaults/settings/" under the application path. SetPath
		  // must have been given a path ending in the file separator, or the names run together.
		  String sServerDirectory = m_sPath + "defaults" + System.getProperty ("file.separator") + "settings" 
		  		+ System.getProperty ("file.separator");
		
		  // When the directory cannot be found or created, nothing is read and null is returned.
		  if (PersistenceManager.VerifyDirectory (sServerDirectory))
		  {
			sFile = GetFilename (sServerDirectory, sHostname, sDevice);		
			sReturnObject = PersistenceItem.GetObject (sKey, sFile.toString());
		  }

		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:GetObject:Client: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		    LogFile.msg("PersistenceManager:GetObject:Client: "+e.toString());
		    
		}
		finally
		{
		  // Cleared in finally so that a failed read does not leave the flag set and block every
		  // later call.
		  m_bHaveTokenAlready = false;
		}

		return sReturnObject;
	}

	/**
	 * This method deletes a persistent object which is stored in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to delete.
	 * @param sDevice Identifies Device where this object is to be deleted. If <b>null</b>
	 *        the default device will be used.
	 * @param sClientname The clients name, which is normally the client's IP and port.
	 * @return <b>true</b> if method deleted the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean DeleteObject (String sKey, String sDevice, String sClientname)
	{
		boolean bReturnValue = false;
		try
		{
			bReturnValue = ObjectManager (sKey, null, sDevice, sClientname);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:DeleteObject:Client: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:DeleteObject:Client: "+e.toString());
		}
		return bReturnValue;
	}

	/**
	 * This method stores or replaces a persistent object.
	 * 
	 * @param sKey The identifier for the specific object to store or replace.
	 * @param oObjectValue The persistent object to be stored.
	 * @param sDevice Identifies the specific Device where the object should be stored. If <b>null</b>
	 *        a default device will be used.
	 * @return <b>true</b> if method saves/replaces the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean SaveObject (String sKey, Object oObjectValue, String sDevice)
	{
		boolean bReturnValue = false;
		try
		{
			// A null client name makes GetServername use the local host, so this overload stores
			// in the server's own file.
			bReturnValue = SaveObject (sKey, oObjectValue, sDevice, null);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:SaveObject:Server: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:SaveObject:Server: "+e.toString());
		}
		return bReturnValue;
	}

	/**
	 * This method retreives a persistent object which is in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to retreive.
	 * @param sDevice Identifies Device from where this object is to be accessed from. If <b>null</b>
	 *        a default device will be used.
	 * @return the object requested or <b>null</b>. 
	 */
	public static synchronized Object GetObject (String sKey, String sDevice)
	{
		Object sReturnObject = null;

		try
		{
		  sReturnObject = GetObject (sKey, sDevice, null);
		
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:GetObject:Server: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
         LogFile.msg("PersistenceManager:GetObject:Server: "+e.toString());
		}
		return sReturnObject;
	}

	/**
	 * This method deletes a persistent object which is stored in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to delete.
	 * @param sDevice Identifies Device where this object is to be deleted. If <b>null</b>
	 *        the default device will be used.
	 * @return <b>true</b> if method deleted the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean DeleteObject (String sKey, String sDevice)
	{
		boolean bReturnValue = false;
		try
		{
			bReturnValue = DeleteObject (sKey, sDevice, null);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:DeleteObject:Server: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:DeleteObject:Server: "+e.toString());
		}
		return bReturnValue;
	}

	/**
	 * This method stores or replaces a persistent object.
	 * 
	 * @param sKey The identifier for the specific object to store or replace.
	 * @param oObjectValue The persistent object to be stored.
	 * @return <b>true</b> if method saves/replaces the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean SaveObject (String sKey, Object oObjectValue)
	{
		boolean bReturnValue = false;
		try
		{
			bReturnValue = SaveObject (sKey, oObjectValue, null, null);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:SaveObject:Server:NoDevice: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:SaveObject:Server:NoDevice: "+e.toString());
		}
		return bReturnValue;
	}

	/**
	 * This method retreives a persistent object which is in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to retreive.
	 * @return the object requested or <b>null</b>. 
	 */
	public static synchronized Object GetObject (String sKey)
	{
		Object sReturnObject = null;

		try
		{
		  sReturnObject = GetObject (sKey, null, null);
		
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:GetObject:Server:NoDevice: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:GetObject:Server:NoDevice: "+e.toString());
		}
		return sReturnObject;
	}

	/**
	 * This method deletes a persistent object which is stored in storage manager.
	 * 
	 * @param sKey The identifier for the specific object to delete.
	 * @return <b>true</b> if method deleted the object successful. Otherwise it returns <b>false</b>.
	 */
	public static synchronized boolean DeleteObject (String sKey)
	{
		boolean bReturnValue = false;
		try
		{
			bReturnValue = DeleteObject (sKey, null, null);
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:DeleteObject:Server:NoDevice: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:DeleteObject:Server:NoDevice: "+e.toString());
		}
		return bReturnValue;
	}

	/**
	 * Shared by save and delete: a non-null value is saved under the key, and a null value deletes
	 * the key. It returns false if the directory or file cannot be prepared.
	 */
	private static synchronized boolean ObjectManager (String sKey, Object oObjectValue, String sDevice, String sClientname)
	{
		boolean bReturnValue=false;
		String sHostname = null;
		String sReplacedDevicename = null;
		StringBuffer sFile = null;

		try
		{
		  
		  // Same guard as in GetObject. It is released in finally.
		  while (m_bHaveTokenAlready)
			Thread.sleep (10);

		  m_bHaveTokenAlready = true;

		  sHostname = GetServername (sClientname);
		  
		  String sServerDirectory = m_sPath + "defaults" + System.getProperty ("file.separator") + "settings" 
		  		+ System.getProperty ("file.separator");

		  if (PersistenceManager.VerifyDirectory (sServerDirectory))
		  {
			sFile = GetFilename (sServerDirectory, sHostname, sDevice);		

			// Deletion never creates a file. Only saving may create a missing one.
			if (oObjectValue != null)
			  bReturnValue = PersistenceItem.SaveObject (sKey, oObjectValue, sFile.toString());
			else
			  bReturnValue = PersistenceItem.DeleteObject (sKey, sFile.toString());
		  
		  }

		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:ObjectManager: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:ObjectManager: "+e.toString());
		}
		finally
		{
		  m_bHaveTokenAlready = false;
		}
		return bReturnValue;
	}

	/**
	 * mkdir creates only the last level, so the parent "defaults" directory must already exist or
	 * this returns false.
	 */
	private static synchronized boolean VerifyDirectory (String sDirectory)
	{
	  File fStorageDirectory = null;
	  boolean bReturn = false;

	  fStorageDirectory = new File (sDirectory);
		
	  try
	  {
		if (!fStorageDirectory.exists())
		  bReturn = fStorageDirectory.mkdir();
		else
		  bReturn = true;
	  }
	  catch (Exception e)
	  {
		  DebugOutput.println("PersistenceManager:VerifyDirectory: "+e.getMessage(), 1);
		  DebugOutput.printStackTrace (e, 1);
		  /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:VerifyDirectory: "+e.toString());
	  }
		
	  return bReturn;
	}

	/**
	 * Turns a client name into part of a file name by replacing '.' and ':' with '_'. For example,
	 * "a.b:1" becomes "a_b_1". It returns null if the local host cannot be resolved.
	 */
	private static synchronized String GetServername (String sName)
	{
		String sHostname = null;
		String sServername = null;

  	  try
	  {
		
		if (sName == null)
		{
		  // getByName(null) gives the loopback address, so the server name is built from its host
		  // name, usually "S_localhost".
		  InetAddress iaLocalHost = InetAddress.getByName(null);
		  sHostname = iaLocalHost.getHostName();
		  sServername = "S_" + sHostname;
		  return new String (sServername.replace ('.', '_').replace (':', '_'));
		}
		else
		  return new String (sName.replace ('.', '_').replace (':', '_'));
	  }
	  catch (Exception e)
	  {
		  DebugOutput.println("PersistenceManager:GetServername: "+e.getMessage(), 1);
		  DebugOutput.printStackTrace (e, 1);
		  /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:GetServername: "+e.toString());
		  return null;
	  }
	}

	/**
	 * A null device gives "<dir><host>.tb". Otherwise the device name, with '.' and ':' replaced,
	 * is put in front. For example, device "d.1" and host "S_h" give "<dir>d_1_S_h.tb". It returns
	 * null on failure.
	 */
	private static synchronized StringBuffer GetFilename (String sDirectory, String sHost, String sDeviceName)
	{
		String sReplacedDevicename = null;

		try
		{
		  if (sDeviceName != null)
			sReplacedDevicename = new String (sDeviceName.replace ('.', '_').replace (':', '_'));
			
		  if (sDeviceName == null)
			return new StringBuffer (sDirectory + sHost + ".tb");
		  else
			return new StringBuffer (sDirectory + sReplacedDevicename + "_" + sHost + ".tb");
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceManager:GetFilename: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceManager:GetFilename: "+e.toString());
		  return null;
	  }

	}

	/**
	 * This method sets the path to the application specific directory. 
	 * Path should always end with System.getProperty ("file.separator").
	 * 
	 * @param sPath Full path to application specific directory
	 */
	public static synchronized void SetPath (String sPath)
	{
		// A null path throws here, because the String constructor needs a value.
		m_sPath = new String (sPath);
	}

	/**
	 * This method returns the path to the application specific directory
	 * 
	 * @return Path to application specific directory
	 */
	public static synchronized String GetAppPath ()
	{
		return m_sPath;
	}

  /**
   * Each file holds a serialized stream: first a HashMap from key to a 1-based slot number, then
   * one object per slot in slot order.
   */
  private static class PersistenceItem implements Serializable {
	/** Indicates whether storage cabinet is new or empty, so that it holds no stream yet */
	private static boolean m_bNewFile = false;

	  /**
	   * Returns null if the file is missing and may not be created, or if creating it fails. It
	   * sets the shared m_bNewFile flag, which the caller reads right after, so it is only
	   * meaningful until the next call.
	   */
	  private static File VerifyFile (String sFilename, boolean bSaveObject)
	  {
		File fStorageFile = null;

		fStorageFile = new File (sFilename);

		try
		{
		  if (!fStorageFile.exists())
		  {
		    if (bSaveObject)
		    {
		      if (fStorageFile.createNewFile())
			    m_bNewFile = true;
	        else
	        {
			    m_bNewFile = false;
			    fStorageFile = null;
		      }
		    }
	        else
	        {
			  m_bNewFile = false;
			  fStorageFile = null;
	        }
		  }
		  else
		  {
  		    m_bNewFile = (fStorageFile.length() == 0);
	      }
		}
		catch (Exception e)
		{
		    DebugOutput.println("PersistenceItem:VerifyFile: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceItem:VerifyFile: "+e.toString());
		}

		return fStorageFile;
	  }

  /*
   *
   * Stores an Object. If the object exists already, exisiting object gets overwritten.
   *
   */
	  private static boolean SaveObject (String sKey, Object oItem, String sFile)
	  {
	    boolean bReturnValue=false;
	  	
	    FileInputStream isStorageCabinet = null;
	    FileOutputStream osStorageCabinet = null;
	    BufferedInputStream bisStorageCabinet = null;
	    BufferedOutputStream bosStorageCabinet = null;
	    ObjectInputStream oInputStream = null;
	    boolean bNewObject = false;
	    File fFilename = null;
	    HashMap hMap = null;
	  
	    try
	    {
		  HashMap hTempMap = new HashMap();
	      Object oStoredObject = null;

	  	  fFilename = VerifyFile (sFile, true);
	  		
	  	  if (fFilename!=null)
	  	  {
	        try
	    	{
	    	  isStorageCabinet = new FileInputStream (fFilename);
	    	  bisStorageCabinet = new BufferedInputStream (isStorageCabinet);

	  	      // A newly created or empty file has no stream header. Opening an
	  	      // ObjectInputStream on it would fail, so an empty map is used instead.
	  	      if (!m_bNewFile)
	  	      {
	            oInputStream = new ObjectInputStream (bisStorageCabinet);
	  	        hMap = (HashMap)oInputStream.readObject();
	  	      }
	  	      else
	  	    	hMap = new HashMap();
	    	}
	        catch (Exception e)
	    	{
	  		    DebugOutput.println("PersistenceItem:SaveObject:Filestream: "+e.getMessage(), 1);
	  		    DebugOutput.printStackTrace (e, 1);
	  		    /*Log failure in log file*/
	  		  LogFile.msg("PersistenceItem:SaveObject:Filestream: "+e.toString());
	    	}
	    		
	        // A new key gets the next slot, size+1. With keys a:1 and b:2, adding c gives c:3.
	        if (!LookupKey (sKey, hMap))
	        {
	          hMap.put (sKey, new Integer(hMap.size()+1));
	          bNewObject = true;
	        }
	  	  
	        // Slot 0 is the map itself. Slots 1..size are rebuilt from the file in order. For a,b
	        // plus new c: 0=map, 1=a read, 2=b read, 3=c from oItem, with no read because the file
	        // holds only two objects.
	        for (int i = 0; i <= hMap.size(); i++)
	  	    {
	          // The last slot is read only when the key already existed. A new key's slot has no
	          // stored object yet.
	          if ((oInputStream != null) && (((i == hMap.size()) && (!bNewObject)) || ((i < hMap.size()) && (i != 0))))
	            oStoredObject = oInputStream.readObject();

	          Integer iKeyValue = (Integer) hMap.get (sKey);

	          // The stored object for the key's slot is read first, so the stream stays in step,
	          // and then replaced.
	          if (i == iKeyValue.intValue())
	            oStoredObject = oItem;
	    	    
	          if (i == 0)
	            hTempMap.put (new Integer(i), hMap);
	          else
	           	hTempMap.put (new Integer(i), oStoredObject);
	  	    }

	        if (oInputStream != null)
	            oInputStream.close();

	        bisStorageCabinet.close();
	        isStorageCabinet.close();

	        // The content is serialized in memory first, so a value that cannot be written leaves
	        // the file as it was.
	        ByteArrayOutputStream baStorageCabinet = new ByteArrayOutputStream();

		    ObjectOutputStream oOutputStream = new ObjectOutputStream (baStorageCabinet);
	    		
	        // Objects are written in slot order 0..n, matching the layout that GetObject reads
	        // back.
	        for (int i = 0; i < hTempMap.size(); i++)
	          oOutputStream.writeObject(hTempMap.get (new Integer(i)));


	  	    oOutputStream.flush();
	  	    oOutputStream.close();

	        // Opening the output truncates the file, so the input streams must be closed first and
	        // the whole content is written again.
	        osStorageCabinet = new FileOutputStream (fFilename);

	  	    bosStorageCabinet = new BufferedOutputStream (osStorageCabinet);

	        baStorageCabinet.writeTo (bosStorageCabinet);
	    		
	        bosStorageCabinet.close();
	  	    osStorageCabinet.close();
	    		
	  	    bReturnValue = true;
	  	  }
	    }
	    catch (Exception e)
	    {
		    DebugOutput.println("PersistenceItem:SaveObject: "+e.getMessage(), 1);
		    DebugOutput.printStackTrace (e, 1);
		    /*Log failure in log file*/
		  LogFile.msg("PersistenceItem:SaveObject: "+e.toString());
	    }
	    finally
	    {
	      // The file is released also when reading or writing failed.
	      try { if (isStorageCabinet != null) isStorageCabinet.close(); } catch (Exception e) {}
	      try { if (osStorageCabinet != null) osStorageCabinet.close(); } catch (Exception e) {}
	    }
	    
	    return bReturnValue;
	  }

	  private static boolean LookupKey (String sKey, HashMap hmMap)
	  {
	    boolean bReturnValue = false;

	    bReturnValue = hmMap.containsKey (sKey);

	    return bReturnValue;
	  }

  /*
   *
   * Get's an Object. If it doesn't exist a 'null' is returned.
   *
   */
	  private static Object GetObject (String sKey, String sFile)
	  {
	    FileInputStream isStorageCabinet =null;
	    BufferedInputStream bisStorageCabinet = null;
	    ObjectInputStream oInputStream = null;
	    File fFilename = null;
	    Object oStoredObject = null;
	    int i = 0;
	    HashMap hMap = null;

	    try
	    {
	      fFilename = VerifyFile (sFile, false);
			
	      if (fFilename!=null)
	      {
		    try
		    {
		  	  isStorageCabinet = new FileInputStream (fFilename);
		      bisStorageCabinet = new BufferedInputStream (isStorageCabinet);

		      if (!m_bNewFile)
		      {
	            oInputStream = new ObjectInputStream (bisStorageCabinet);
			    hMap = (HashMap)oInputStream.readObject();
		      }
		    }
		    catch (Exception e)
			{
	  		    DebugOutput.println("PersistenceItem:GetObject:FileStream: "+e.getMessage(), 1);
	  		    DebugOutput.printStackTrace (e, 1);
	  		    /*Log failure in log file*/
	  		  LogFile.msg("PersistenceItem:GetObject:FileStream: "+e.toString());
			}

			if ((hMap != null) && LookupKey (sKey, hMap))
			{
			  Integer iIndex =  (Integer) hMap.get (sKey);
  
			  // Reads objects after the map until the key's slot is reached. For slot 3, it reads
			  // three objects and keeps the third.
			  do
		      {
	 		    oStoredObject = oInputStream.readObject();
			    i++;
			  }
			  while (i < iIndex.intValue());
			}

			if (oInputStream != null)
				oInputStream.close();

		    bisStorageCabinet.close();
			isStorageCabinet.close();
		  }
	    }
	    catch (Exception e)
		{
	  	  DebugOutput.println("PersistenceItem:GetObject: "+e.getMessage(), 1);
		  DebugOutput.printStackTrace (e, 1);
		  /*Log failure in log file*/
		  LogFile.msg("PersistenceItem:GetObject: "+e.toString());
		}
		finally
		{
		  // The file is released also when reading failed.
		  try { if (isStorageCabinet != null) isStorageCabinet.close(); } catch (Exception e) {}
		}
		return oStoredObject;
	  }

	  private static boolean DeleteObject (String sKey, String sFile)
	  {
	    boolean bReturnValue=false;
		
	    FileInputStream isStorageCabinet = null;
	    FileOutputStream osStorageCabinet = null;
	    BufferedInputStream bisStorageCabinet = null;
	    BufferedOutputStream bosStorageCabinet = null;
	    ObjectInputStream oInputStream = null;
	    File fFilename = null;
	    HashMap hMap = null;
	    Integer iKeyValue = null;

	    try
	    {
		  HashMap hTempMap = new HashMap();
	      Object oStoredObject = null;

		  fFilename = VerifyFile (sFile, false);
	    	
	      if (fFilename != null)
	      {
	        try
	        {
		      isStorageCabinet = new FileInputStream (fFilename);
		      bisStorageCabinet = new BufferedInputStream (isStorageCabinet);

		      if (!m_bNewFile)
		      {
		        oInputStream = new ObjectInputStream (bisStorageCabinet);
		  	    hMap = (HashMap)oInputStream.readObject();
		      }
		      else
		    	hMap = new HashMap();
		    }
		    catch (Exception e)
			{
	  		    DebugOutput.println("PersistenceItem:deleteObject:Filestream: "+e.getMessage(), 1);
	  		    DebugOutput.printStackTrace (e, 1);
	  		    /*Log failure in log file*/
	  		  LogFile.msg("PersistenceItem:deleteObject:Filestream: "+e.toString());
			}
	    	
			// The slot number is taken before the key is removed. A key that is not present leaves
			// iKeyValue null, and the method returns false without writing.
			if (LookupKey (sKey, hMap))
			{
			  iKeyValue = (Integer) hMap.get (sKey);
			  hMap.remove (sKey);
			}
			
			if (iKeyValue != null)
			{
			  // The file still holds the removed key's object, so one more slot than the map now
			  // counts is read.
			  for (int i = 0; i <= hMap.size() + 1; i++)
			  {
                if ((oInputStream != null) && (i != 0))
			      oStoredObject = oInputStream.readObject();

			    // The removed key's slot is left out of the rebuilt content, and the slots after it
			    // move down by one.
			    if (i < iKeyValue.intValue())
			    {
       			  if (i == 0)
       				hTempMap.put (new Integer(i), hMap);
				  else
					hTempMap.put (new Integer(i), oStoredObject);
			    }
			    else if (i > iKeyValue.intValue())
				  hTempMap.put (new Integer(i - 1), oStoredObject);
	 		  }
			  for (Iterator entries = hMap.entrySet().iterator(); entries.hasNext(); )
			  {
			    Map.Entry entry = (Map.Entry) entries.next();
			    if (((Integer) entry.getValue()).intValue() > iKeyValue.intValue())
			      entry.setValue (new Integer(((Integer) entry.getValue()).intValue() - 1));
			  }

	          if (oInputStream != null)
	            oInputStream.close();

	          bisStorageCabinet.close();
	          isStorageCabinet.close();

	          // If only the map would remain, the file is deleted instead of rewritten.
	          if (hTempMap.size() <= 1)
	            fFilename.delete();
	          else
	          {
	            osStorageCabinet = new FileOutputStream (fFilename);
	    		
	  	        bosStorageCabinet = new BufferedOutputStream (osStorageCabinet);

		        ObjectOutputStream oOutputStream = new ObjectOutputStream (bosStorageCabinet);
		
	            for (int i = 0; i < hTempMap.size(); i++)
	              oOutputStream.writeObject(hTempMap.get (new Integer(i)));
	    
   	  	        oOutputStream.flush();
	  	        oOutputStream.close();
	    		
	            bosStorageCabinet.close();
	  	        osStorageCabinet.close();
	  		  }

		      bReturnValue = true;
			}


		  }
	    }
	    catch (Exception e)
		{
	  		DebugOutput.println("PersistenceItem:deleteObject: "+e.getMessage(), 1);
	  		DebugOutput.printStackTrace (e, 1);
	  		/*Log failure in log file*/
	  		LogFile.msg("PersistenceItem:deleteObject: "+e.toString());
		}
		finally
		{
		  // The file is released also when reading or writing failed.
		  try { if (isStorageCabinet != null) isStorageCabinet.close(); } catch (Exception e) {}
		  try { if (osStorageCabinet != null) osStorageCabinet.close(); } catch (Exception e) {}
		}
	
	    return bReturnValue;
	  }
  }

}
