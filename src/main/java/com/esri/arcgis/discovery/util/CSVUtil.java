/*
 * Reads a delimited text source line by line into token arrays, and joins a set of values into one
 * comma-separated string. A parse call opens the source and must come before getNextTokens, which
 * throws until then. Calling close releases the reader and swallows any error.
 */
package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.regex.Pattern;

public class CSVUtil {
	public final static char DEFAULT_SEPARATOR = ',';
	
	private char separator = DEFAULT_SEPARATOR;
	private BufferedReader reader = null;
	
	public CSVUtil(){
		separator = DEFAULT_SEPARATOR;
	}
	
	public CSVUtil(char newSeparator){
		this.separator = newSeparator;
	}
	
	public void close() {
		try {
			if (reader != null) { reader.close(); }
		} catch (Exception e) {	}
	}
	
	public void parse(String csvFilePath) throws Exception {
		this.reader = new BufferedReader(new FileReader(csvFilePath));
	}
	
	public void parse(InputStream is) throws Exception {
		this.reader = new BufferedReader(new InputStreamReader(is));
	}
	
	public String[] getNextTokens() throws Exception {
		if (this.reader == null) {
			throw new Exception("CSV file is not opened.");
		}
		
		String line = null;
		// Blank lines and lines whose first non-space character is '#' are skipped, and null is
		// returned once the input runs out.
		while( (line = this.reader.readLine()) != null ) {
			if (!line.trim().equals("") && !line.trim().startsWith("#")) {
				// The separator is quoted so that split takes it literally. Trailing empty fields
				// are dropped: "a,b,," gives two tokens.
				return line.split(Pattern.quote(String.valueOf(this.separator)));
			}
		}
		return null;
	}
	
	public static String convertToCSV(Set<?> things) {
        StringBuilder sb = new StringBuilder();
        
        for (Object thing : things) {
        	sb.append(thing.toString());
        	sb.append(",");
		}
        
        // For the set {a, b} the builder holds "a,b,", and cutting at the last comma gives "a,b";
        // an empty set returns an empty string.
        if (things.size() > 0) {
            return sb.toString().substring(0, sb.lastIndexOf(","));
        }
        else {
        	return sb.toString();
        }
    }
}
