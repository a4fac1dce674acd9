package com.hp.webapp.tablerock.devkit.parser;

import com.hp.webapp.tablerock.devkit.LogFile;

import java.io.File;

/**
* Creates an extended file for files that have the tag Import,
* with the imported content copied in place of the Import tag.
* An existing extended file newer than the input file is reused.
*/
public class ExtendedFile
{
	protected String m_fileName;
	public ExtendedFile(String name)
	{
		m_fileName = name;
	}
	
	
	public String createExtendedFile()
	{
		long originalFileDate = 0;
		long extendedFileDate = 0;
		String extendedName;
		
		// Only a lowercase .xml suffix is replaced: "dev.xml" and "dev" both give "dev_ext.xml".
		if(m_fileName.endsWith(".xml"))
		{
			int length = m_fileName.length();
			extendedName = m_fileName.substring(0,length - 4);
		}
		else
			extendedName = m_fileName;
		
		extendedName += "_ext.xml";
		
		File extendedFile = new File(extendedName);
		try
		{
			// createNewFile returns false when the file exists. It is reused only if strictly
			// newer than the input; an input that does not exist has lastModified 0.
			if(!extendedFile.createNewFile()){
				File originalFile = new File(m_fileName);
				originalFileDate = originalFile.lastModified();
				extendedFileDate = extendedFile.lastModified();
				if(extendedFileDate - originalFileDate > 0){
					return extendedName;
				}
				else{
					// Recreated empty because DeviceImportHandler appends to it.
					extendedFile.delete();
					extendedFile.createNewFile();
				}
			}
		}catch(Exception e)
		{
			LogFile.msg( m_fileName + " could not be found");
			return null;
		}
				
		DeviceImportHandler theHandler = new DeviceImportHandler( extendedName );
		XMLParser theParser = new XMLParser();
			
		try
		{
			theParser.parseDocument( theHandler, m_fileName);
		}
		catch ( Exception e )
		{
			LogFile.msg( m_fileName + " could not be parsed.  Constructor failed");
			// a partial extended file would be newer than the input and reused
			extendedFile.delete();
			return null;
		}
		
		return extendedName;
	}

}
