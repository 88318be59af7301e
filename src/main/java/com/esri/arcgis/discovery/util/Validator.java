/*
 * Static checks that report bad input as false instead of throwing: numeric strings are tested by
 * parsing them, numbers by sign, and text fields by being non-null, non-empty and free of spaces.
 */
package com.esri.arcgis.discovery.util;

public class Validator 
{
	public static boolean validateInteger(String val) 
	{
		// Null and empty strings are rejected before parsing; out-of-range text such as
		// "2147483648" throws NumberFormatException and also yields false.
		if(val == null || val.length() == 0)
			return false;
		
		try 
		{
			Integer.valueOf(val);
			return true;
		}
		catch(NumberFormatException ex) 
		{
			
		}
		
		return false;
	}
	
	public static boolean validatePositiveInteger(String val) 
	{
		if(val == null || val.length() == 0)
			return false;
		
		try 
		{
			int intVal = Integer.valueOf(val);
			
			// Zero counts as valid, so "0" returns true while "-1" parses but returns false.
			return intVal >= 0;
		}
		catch(NumberFormatException ex) 
		{
			
		}
		
		return false;
	}
	
	public static boolean validatePositiveInteger(int val) 
	{
		return val >= 0;
	}
	
	public static boolean validatePositiveLong(long val) 
	{
		return val >= 0;
	}
	
	public static boolean validateLong(String val) 
	{
		if(val == null || val.length() == 0)
			return false;
		
		try 
		{
			Long.valueOf(val);
			return true;
		}
		catch(NumberFormatException ex) 
		{
			
		}
		
		return false;
	}

	public static boolean validateDouble(String val) 
	{
		if(val == null || val.length() == 0)
			return false;
		
		try 
		{
			// Double.valueOf also accepts text such as "NaN", "Infinity" or "1e3", so these return
			// true.
			Double.valueOf(val);
			return true;
		}
		catch(NumberFormatException ex) 
		{
			
		}
		
		return false;
	}

	public static boolean validateSpace(String str) 
	{
		if(str == null || str.equals(""))
			return false;
		
		// Only the plain space character is tested, so a tab passes.
		if(str.contains(" "))
			return false;
		
		return true;
	}
	
	public static boolean validateUsername(String userName) 
	{
		if(userName == null || userName.equals(""))
			return false;
		
		if(userName.contains(" "))
			return false;
		
		return true;
	}
	
	public static boolean validatePassword(String password) 
	{
		if(password == null || password.equals(""))
			return false;
		
		if(password.contains(" "))
			return false;
		
		return true;
	}
}
