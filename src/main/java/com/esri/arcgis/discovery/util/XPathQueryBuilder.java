package com.esri.arcgis.discovery.util;

public class XPathQueryBuilder {

	private String searchPath = null;
	private StringBuilder xpath = null;
	private boolean filterOpen = false;
	private int numOfFilters = 0;
	
	public enum XPathQuerySearchType
	{
		ANY_DEPTH,
		CURRENT_CONTEXT,
		BY_PATH_ONLY
	}
	
	//Constructor
	public XPathQueryBuilder(XPathQuerySearchType searchType)
	{
		xpath = new StringBuilder();
		
		if(searchType == XPathQuerySearchType.ANY_DEPTH)
		{
			searchPath = "//";
		}
		
		if(searchType == XPathQuerySearchType.CURRENT_CONTEXT)
		{
			searchPath = "./";
		}
		
		if(searchType == XPathQuerySearchType.BY_PATH_ONLY)
		{
			searchPath = "/";
		}
	}
	
	public void addElement(String element)
	{
		if(filterOpen)
		{
			// Adding a step closes any open filter, so the new step follows the "]".
			closeFilter();
		}
		
		xpath.append("/");
		xpath.append(element);
	}
	
	/**
	 * Opens a new filter for the current element.
	 */
	public void openFilter()
	{
		filterOpen = true;
		xpath.append("[");
		// Reopening resets the count, so the first criterion of each filter gets no operator.
		numOfFilters = 0;
	}
	
	/**
	 * Finishes an open filter.
	 */
	public void closeFilter()
	{
		xpath.append("]");
		filterOpen = false;
		numOfFilters = 0;
	}
	
	/**
	 * Adds a search criteria to the current element's filter.
	 * @param operation "and" or "or".
	 * @param key An element/node or attribute name
	 * @param value Value the key is compared with
	 * @throws Exception
	 */
	public void addFilter(String operation, 
						  String key, 
						  String value
						 ) throws Exception
	{
		//Check state... a filter should be started.
		if(!filterOpen)
		{
			throw new Exception("Open the filter before calling this operation.");
		}
		
		if(numOfFilters > 0)
		{
			// operation joins a criterion to the one before it in the same filter.
			xpath.append(" "+operation+" ");
		}
		
		//Values containing a single quote are wrapped in double quotes instead
		String quote = (value != null && value.contains("'")) ? "\"" : "'";
		
		xpath.append(key+"="+quote+value+quote);
		
		numOfFilters++;
	}
	
	/**
	 * Adds an XPath function to the current element.
	 * @param function XPath function
	 */
	public void addFunction(String function)
	{
		if(filterOpen)
		{
			closeFilter();
		}
		
		xpath.append("/");
		xpath.append(function);
	}
	
	
	
	/**
	 * Returns the XPath string.
	 * @return The XPath string.
	 */
	public String toXPath()
	{
		if(filterOpen)
		{
			closeFilter();
		}
		
		// substring(1) drops the leading "/" of the first step so it joins searchPath; for
		// example, ANY_DEPTH with Clusters and Cluster gives "//Clusters/Cluster". With no steps
		// added, it throws StringIndexOutOfBoundsException.
		return (searchPath+xpath.substring(1));
	}
	
	@Override
	public String toString()
	{
		return toXPath();
	}
	
	
	public static void main(String[] args) throws Exception {

		XPathQueryBuilder qb = new XPathQueryBuilder(XPathQuerySearchType.ANY_DEPTH);

		qb.addElement("Clusters");
		qb.addElement("Cluster");
		qb.openFilter();
		qb.addFilter("and", "ClusterName", "ClusterOne");
		qb.addFilter("or", "Started", "false");
		qb.closeFilter();
		// Prints //Clusters/Cluster[ClusterName='ClusterOne' or Started='false'].
		System.out.println(qb.toString());
	}
}
