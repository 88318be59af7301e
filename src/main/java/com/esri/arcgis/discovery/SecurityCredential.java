package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Every field may be null except privilege; no setter validates its value.
 */
public class SecurityCredential implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String username = null;    //Username for logon
	private String password = null;    //Password for logon
	private String roles = null;   //Security roles to be used for checking functional permissions
	/**
	 * Defaults to ACCESS rather than null; setPrivilege may replace it.
	 */
	private String privilege = "ACCESS";
	private String token = null;
	
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public void setToken(String token)
	{
		this.token = token;
	}
	
	public void setRoles(String roles)
	{
		this.roles = roles;
	}
	
	public String getRoles()
	{
		return roles;
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}
	
	/**
	 * Return a string representation of this SecurityCredential Object in "<username>;<roles>" format.
	 * @return the string representation, or null if neither username nor roles are set.
	 */
	public String toUserInfoString() 
	{
		StringBuilder userInfo = new StringBuilder();
		// Example: username "u" with no roles gives "u;"; no username with roles "r" gives ";r".
		// The separator is written once either is set.
		if(this.getUsername() == null && this.getRoles() == null)
			return null;

		if (this.getUsername() != null)
			userInfo.append(this.getUsername());
		
		userInfo.append(";");
		
		if (this.getRoles() != null)
			userInfo.append(this.getRoles());
		
		return userInfo.toString();
	}
}
