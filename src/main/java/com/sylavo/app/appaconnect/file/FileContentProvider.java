package com.sylavo.app.appaconnect.file;

import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base for export writers. Subclasses yield one line at a time through
 * hasNextContent/getNextContent, and CreateFile writes those lines in a charset picked from the
 * default locale.
 */
abstract public class FileContentProvider
{
	/**
	 * This is a helper class to get recording content string.
	 * 
	 * It provides a method to encapsulate all the data for export.
	 * The user of this class must implement this interface to export in their own format.
	 */
	protected SQLiteDAO mSQLiteDAO;
	protected RecordingInfo mRecordingInfo;
	protected long mRecordingID;
	
	public FileContentProvider(SQLiteDAO sqLiteDAO, long recordingID)
	{
		mSQLiteDAO = sqLiteDAO;
		mRecordingID = recordingID;
		
		// mRecordingInfo stays null unless exactly one recording matches the ID, so anything
		// reading it must allow for that.
		ArrayList<RecordingInfo> recordingArray = sqLiteDAO.getRecordingList(mRecordingID);
		if(recordingArray.size() != 1)
			return;
		else 
			mRecordingInfo = recordingArray.get(0);

	}
	
	abstract public String getFileName();
	
	/**
	 * Test if file still has data to write.
	 * @return true if output file still has data; false otherwise.
	 */
	abstract protected boolean hasNextContent();
	/**
	 * Get the next row data.
	 * @return next row string.
	 */
	abstract protected String getNextContent();
	
	/**
	 * Create file and write data to file.
	 * @param file to be saved
	 * @return true on success
	 * @throws IOException
	 */
	public boolean CreateFile(File file) throws IOException
	{
		boolean create = false; 
		// createNewFile returns false when the file already exists, so an existing file is never
		// overwritten and the call returns false.
		create = file.createNewFile();
		
		if( (create == true) && hasNextContent())
		{
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, getFileCharset());

			PrintWriter printWriter = new PrintWriter(outputStreamWriter);
			
			while(hasNextContent())
			{
				String content = getNextContent();
				// The ISO-8859 and windows-1251 charsets cannot encode the ohm sign, so it is
				// spelled out rather than left to the encoder's replacement character.
				content = content.replace("\u2126", "Ohm");
				printWriter.println(content);
			}
			
			printWriter.flush();
			printWriter.close();
			return true;
		}
		else
			return false;
		
	}


	/**
	 * Picks the output charset from the default locale's language. For example zh_TW gives Big5,
	 * zh_CN or zh_HK give GB18030, de gives ISO-8859-15, and any unlisted language such as en
	 * falls back to ISO-8859-1.
	 */
	protected String getFileCharset()
	{
		String result = "ISO-8859-1"; //default
		String language = Locale.getDefault().getLanguage();
		if( language.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) || language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) 
		{
			// Only country TW selects Big5; every other Chinese country code gets GB18030.
			if(Locale.getDefault().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry()))
				result = "Big5";
			else
				result= "GB18030";
		}
		else if( language.equals(Locale.GERMAN.getLanguage())
				|| language.equals(Locale.FRENCH.getLanguage())
				|| language.equals(Locale.ITALIAN.getLanguage())
				|| language.equals(new Locale("es").getLanguage())
				|| language.equals(new Locale("pt").getLanguage())
				|| language.equals(new Locale("nn").getLanguage())
				|| language.equals(new Locale("no").getLanguage())
				|| language.equals(new Locale("nb").getLanguage())
				|| language.equals(new Locale("sv").getLanguage()))
		{
			result = "ISO-8859-15";
		}
		else if( language.equals(new Locale("ru").getLanguage())
				|| language.equals(new Locale("bg").getLanguage())
				)
		{
			result = "windows-1251";
		}
		else if( language.equals(new Locale("pl").getLanguage())
				|| language.equals(new Locale("hu").getLanguage())
				|| language.equals(new Locale("cs").getLanguage())
				)
		{
			result = "ISO-8859-2";
		}
		return result;
	}

}
