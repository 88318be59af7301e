package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TemplateEditor 
{
	private String path = null;
	private boolean isBackupAvailable = false;
	private String data = null;
	
	/**
	 * The ".bak" file keeps the untouched template. It is copied only on first open and is always
	 * the source read, so every run starts from the original tokens, not from earlier output.
	 */
	public TemplateEditor(String path) throws Exception
	{
		this.path = path;
		
		if(!new File(path).exists())
		{
			throw new FileNotFoundException(path);
		}
		
		String bakFileName = path + ".bak";
		
		isBackupAvailable = new File(bakFileName).exists();
		
		if(!isBackupAvailable)
		{
			FileUtil.copyFile(path, bakFileName, true);
		}
		
		data = FileUtil.readFileAsString(bakFileName);
	}
	
	/**
	 * Replaces the given token with the substring.
	 * 
	 * @param token			The token to search and replace.
	 * @param value			The string to replace.
	 * @return				This <b>TemplateEditor</b> object.
	 */
	public synchronized TemplateEditor replace(String token, String value)
	{		
		// Replaces every literal occurrence, not a regex.
		data = data.replace(token, value);		
		return this;
	}
	
	/**
	 * Replaces all the tokens from the given <b>Map</b> in this template object.
	 * 
	 * @param tokens			The <b>Map</b> of key, value pair containing token to replace, value to replace it with.
	 * @return					Template data from this template object as a <b>String</b>.
	 */
	public synchronized String replace(Map<String, String> tokens)
	{
		String[] keys = new String[tokens.size()];
		String[] values = new String[tokens.size()];
		
		int index = 0;
		for(Map.Entry<String, String> token : tokens.entrySet())
		{
			keys[index] = token.getKey();
			values[index] = token.getValue();
			index ++;
		}
		
		// replaceEach substitutes all keys in one pass, so a value containing another key is not
		// replaced again.
		data = StringUtils.replaceEach(data, keys, values);
		
		return data;
	}
	
	/**
	 * Writes data to the file path used to open this template.
	 * @throws Exception
	 */
	public void write() throws Exception
	{
		// If the backup file is missing, recreate it from the current file before overwriting the current file.
		if(!new File(path + ".bak").exists())
		{
			FileUtil.copyFile(path, path + ".bak", true);
		}
		
		// Only the template path is overwritten. The .bak copy stays unchanged.
		FileUtil.writeStringToFile(path, data, true);
	}
}
