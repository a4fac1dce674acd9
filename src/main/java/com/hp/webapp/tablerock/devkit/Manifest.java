package com.hp.webapp.tablerock.devkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/***********************************************************************/
/**
  *
  * This class is used to interact with the information stored in
  * manifest-style .ini files.
 */
/*********************************************************************/


public class Manifest{
		/** The manifest file to read from. */
		private static File m_File;


		/**
		 * Functionality:
		 * - Checks the validity of the .ini file and remembers it
		 *   for the static getters.
		 *
		 *@param	sFileName		The .ini file to open and work with.
		 *@param 	sRealPath		Place to look if a fully qualified path is not provided.
		 *@param 	sDocumentPath	Place to look if a fully qualified path is not provided
		 *					  		and sRealPath is not working.
		 */

		public Manifest(String sFileName, String sRealPath, String sDocumentPath){
			// m_File is static, so each new Manifest replaces the file that every static getter
			// reads, and it becomes null when the file is not found.
			m_File 				= verifyFile( sFileName, sRealPath, sDocumentPath );
		}//End Manifest(String sFileName, String sRealPath, String sDocumentPath)Constructor.
			

		/**
		 * Functionality:
		 * - Checks the validity of the .ini file, and returning
		 * 	 a File if found.
		 *
		 *@param	sFileName		The .ini file to open and work with.
		 *@param 	sRealPath		Place to look if a fully qualified path is not provided.
		 *@param 	sDocumentPath	Place to look if a fully qualified path is not provided
		 *					  		and sRealPath is not working.
		 *
		 *@return	The .ini's handle as a File, or null if not found.
		 */
		private File verifyFile(String sFileName, String sRealPath, String sDocumentPath)
		{
			// locate the file, handling a possibly incorrect filename
			File theFile= null;

			// always look in defaults directory first
			theFile = new File("defaults",sFileName);
			// The "defaults" directory is resolved against the process working directory and is
			// checked first, so a copy there wins over both base paths.
			if (theFile.exists())
					return theFile;

			theFile = new File(sFileName);
			// Only a relative name is tried under the two base paths.
			if(!theFile.isAbsolute()) {
				// The base path is joined by plain concatenation, so it must end with a separator:
				// "/app/" gives "/app/defaults/".
				theFile = new File(sRealPath+"defaults/",sFileName);
				if (theFile.exists()) 
						return theFile;

				theFile= new File(sDocumentPath+"defaults/",sFileName);
				if (theFile.exists() )
						return theFile;
			} // end of if
			else if (theFile.exists())
				return theFile;
			
			// The caller keeps the null, and the getters then answer as for a file they cannot read.
			DebugOutput.println("--> Manifest, verifyFile(): '"+sFileName+"' does not exist locally.",1);
			return null;
		}//End verifyFile.



		/**
		 * Functionality: 
		 * - Returns the value of the key passed in.
		 * - Will return the empty String if a key is not found.
		 *
		 * @param key The name of the entry you wish to retrieve
		 *		
		 * @return The value of the entry
		 */
		public static String getString(String key)
		{
			// Each call reopens the file and scans it from the top, and the first line whose key
			// matches wins.
			try {
				if (m_File == null)
					throw new FileNotFoundException("manifest file not found");
				// build up a stream that can be scanned
				BufferedReader br=new BufferedReader(new FileReader(m_File));
				String strLine;
				String value="";
				while ((strLine = br.readLine()) != null) {
					if(!strLine.startsWith(";")) {
						// Only a line whose very first character is ';' counts as a comment. The
						// tokenizer skips empty tokens, so "key=a=b" yields "a", "=x" yields key
						// "x", and a blank line yields no token.
						StringTokenizer st = new StringTokenizer(strLine,"=");

						if (st.hasMoreElements()) {
							String token=st.nextToken().trim();
							if (token.toUpperCase().equals(key.toUpperCase())) {
								// A matching key with nothing after '=' returns the empty String.
								try {
									// read the next token, and return it as a value
								 	value=st.nextToken().trim();
								} catch (NoSuchElementException e) {}
									br.close();
									return value;
							}// end of if 
						}// end of if
					}// end of outer if
				}// end of while
				// A missing key also returns "", so it can't be told apart from an empty value.
				br.close();
				return "";
			}	catch (IOException io)  {
				// the file cannot be read: no value
				return "";
			}// end of catch
		}// end of method


		/**
		 * Functionality: 
		 * - Returns the integer value of the key passed in.
		 * - Will return a -1 as an invalid entry if it cannot be found.
		 *
		 * @param key The name of the entry you wish to retrieve
		 *		
		 * @return The value of the entry
		 */
		public static int getInt(String key) throws Exception
		{
			// -1 doubles as the not-found result, so a stored -1 looks the same as a missing key.
			int iReturnValue = -1;

			try {
				if (m_File == null)
					throw new FileNotFoundException("manifest file not found");
				// build up a stream that can be scanned
				BufferedReader br=new BufferedReader(new FileReader(m_File));
				String strLine;
				while ((strLine = br.readLine()) != null) {
					if(!strLine.startsWith(";")) {
						StringTokenizer st = new StringTokenizer(strLine,"=");

						if (st.hasMoreElements()) {
							String token=st.nextToken().trim();
							if (token.toUpperCase().equals(key.toUpperCase())) {
								// The reader is closed before the value is parsed. A
								// NumberFormatException from a non-numeric value is not caught
								// here and reaches the caller.
								br.close();
								try {
									 Integer finalToken = new Integer(st.nextToken().trim());
									 iReturnValue = finalToken.intValue();
								} catch (NoSuchElementException nse) {
									 // did not find a value in the correct format.
									 DebugOutput.println("--> Manifest, getInt() exception thrown: "+
										"Exit forced while trying to get values.",1);
								}//End catch.
								// the reader is closed, stop scanning
								break;
							}// end of if
						}// end of if
					}// end of outer if
				}// end of while
				br.close();
			}	catch (IOException io)  {
				// file cannot be found.
				DebugOutput.println("--> Manifest, getInt() exception thrown: "+
					"File cannot be found.",1);
			}// end of catch

			// Any negative result logs this message, including a negative value that was read
			// correctly.
			if(iReturnValue < 0)
			{
				DebugOutput.println("--> Manifest, getInt() exception thrown: "+
					"Could not find value for key: "+key,1);
			}//End if(iReturnValue < 0).
			return iReturnValue;
		}// end of method

		
		/**
		  * Functionality: 
		  * - Returns the float value of the key passed in.
		  * - Will return a -1 as an invalid entry if it cannot be found.
		  *
		  * @param key The name of the entry you wish to retrieve
		  *		
		  * @return The value of the entry
		 */
		public static float getFloat(String key) throws Exception
		{
			// -1 doubles as the not-found result, the same as in getInt.
			float fReturnValue = -1;

			try {
				if (m_File == null)
					throw new FileNotFoundException("manifest file not found");
				// build up a stream that can be scanned
				BufferedReader br=new BufferedReader(new FileReader(m_File));
				String strLine;
				while ((strLine = br.readLine()) != null) {
					if(!strLine.startsWith(";")) {
						StringTokenizer st = new StringTokenizer(strLine,"=");

						if (st.hasMoreElements()) {
							String token=st.nextToken().trim();
							if (token.toUpperCase().equals(key.toUpperCase())) {
								br.close();
								try {
									 // A NumberFormatException from a non-numeric value is not
									 // caught and reaches the caller.
									 Float finalToken = new Float(st.nextToken().trim());
									 fReturnValue = finalToken.floatValue();
								} catch (NoSuchElementException nse) {
									 // did not find a value in the correct format.
									 DebugOutput.println("--> Manifest, getFloat() exception thrown: "+
										"Exit forced while trying to get values.",1);
								}//End catch.
								// the reader is closed, stop scanning
								break;
							}// end of if
						}// end of if
					}// end of outer if
				}// end of while
				br.close();
			}	catch (IOException io)  {
				// file cannot be found.
				DebugOutput.println("--> Manifest, getFloat() exception thrown: "+
					"File cannot be found.",1);
			}// end of catch

			if(fReturnValue < 0)
			{
				DebugOutput.println("--> Manifest, getFloat() exception thrown: "+
					"Could not find value for key: "+key,1);
			}//End if(fReturnValue < 0).
			return fReturnValue;
		}// end of method


		/**
		 *
		 * Functionality: 
		 * - returns a Hashtable for an entire manifest section.
		 *
		 * @param key The name of the entry you wish to retrieve.
		 *		
		 * @return A Hashtable describing the values for this given section.
		 *		
		 */
		public static Hashtable getSection(String key) throws Exception
		{
			String strLine = null;
			Hashtable hReturnTable = null;
			String sectionLine = "";
			ManifestElement oElement = null;

			try {
				if (m_File == null)
					throw new FileNotFoundException("manifest file not found");
				// build up a stream that can be scanned
				BufferedReader br=new BufferedReader(new FileReader(m_File));
				strLine = br.readLine();

				while(strLine != null)
				{
					if(!strLine.startsWith(";"))
					{
						// The upper-cased key must appear after the first character of the line,
						// so "[MODELS]" matches "models" (index 1), but a lower-case header never
						// does.
						if(strLine.indexOf(key.toUpperCase()) > 0)
						{
							// A later matching header starts a fresh table, so the last matching
							// section in the file wins.
							hReturnTable = new Hashtable();
							int i = 0;

							while(sectionLine != null)
							{
								sectionLine = br.readLine();
								// Any line containing '[' ends the section, even a value that
								// happens to include one.
								if(sectionLine != null && sectionLine.indexOf("[") >= 0)
									break;	// next section begins
								else if(sectionLine == null)
									break;	// end of file
								else if(sectionLine.trim().length() == 0)
									break; 	// blank line ends the section
								else if(!sectionLine.startsWith(";"))
								{
									StringTokenizer st = new StringTokenizer(sectionLine,"=");

									if (st.hasMoreElements()) 
									{
										String token=st.nextToken().trim();

										try
										{
											String value=st.nextToken().trim();
											oElement = new ManifestElement(token,value);
											// Keys run 0..n-1 in file order. Entries without a
											// value are skipped and use no index.
											hReturnTable.put(new Integer(i),oElement);
											i++;
										}
										catch (NoSuchElementException nse) 
										{
											// did not find a value in the correct format.
											DebugOutput.println("--> Manifest, getSection() exception thrown: "+
												"Exit forced while trying to get values.",1);
										}//End catch.
									}// end of if
								}//End if..else if..else if..else if.
							}//End while(sectionLine != null).
							// The line that ended the section goes back to the outer loop, so a
							// matching header right after it is still examined.
							strLine = sectionLine;
						}//End if(strLine.indexOf(key.toUpperCase()) > 0).
						else
							strLine = br.readLine();
					}// end of outer if
					else
						strLine = br.readLine();
				}//End while(strLine != null)...

				br.close();
			}	catch (IOException io)  {
				// file cannot be found.
				DebugOutput.println("--> Manifest, getSection() exception thrown: "+
					"File cannot be found.",1);
			}// end of catch

			// null means no header matched, while a matching but empty section returns an empty
			// table.
			if(hReturnTable == null)
			{
				DebugOutput.println("--> Manifest, getSection() exception thrown: "+
					"Could not find value for key: "+key,1);
			}//End if(hReturnTable == null).
			return hReturnTable;
		}// end of method


		/**
		  *
		  * Functionality:
		  * - An inner class to read in variables from the server's
		  *	  manifest.ini in hashtable-like structures.
		 */
		public static class ManifestElement
		{
			/** The key to a (key,value) pair. */
			public String m_sKey			= null;

			/** The value to a (key,value) pair. */
			public String m_sValue			= null;

			/**
			  * Functionality:
			  * - The only constructor.
			  *
			  * @param	sKey	The key to the current (key,value) pair.
			  * @param	sValue	The value to the current (key,value) pair.
			 */	
			ManifestElement(String sKey,String sValue)
			{
				m_sKey			= sKey;
				m_sValue		= sValue;
			}//End ManifestElement(String sKey,String sValue) Constructor.
		}//End public static class ManifestElement.
	}//End Manifest class.
/***********************************************************************/
