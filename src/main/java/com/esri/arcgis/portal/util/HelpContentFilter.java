package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects help requests to the help folder matching the language segment after the context path.
 * It falls back to the part before '-', then to en.
 */
public class HelpContentFilter implements Filter {

	private final static Logger logger = Logger.getLogger(HelpContentFilter.class.getName());
	private final String[] helpSystems = new String[]{"website", "admin", "arcgisexplorer"};
	/**
	 * Subfolder names in this folder are compared against the language segment of the request.
	 */
	private static final String parentHelpFolder = PathFinder.getWebAppsDir() + File.separator + "docroot" + File.separator + "help";
	
	public HelpContentFilter()  {
		
	}
	
	public static String getExceptionString(Throwable t) {
	    StringWriter writer = new StringWriter();
	    t.printStackTrace(new PrintWriter(writer));
	    return writer.toString();
	  }
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {		
	}
	
	/**
	 * Example: ctxPath /help/fr-CA/index.html with ctxName /help gives i = 5 + 1 = 6, lang fr-CA,
	 * urlSuffix /index.html and countryCode fr. With only a fr folder this returns
	 * /help/fr/index.html. Returns null when nothing follows the context name. lang ends at the
	 * next '/' or at the end of the URI.
	 */
	private String getHelpURL(String ctxPath, String ctxName) {
		String lang = "";
		String langURL = "";
		String countryCode = "";
		
		// detect which of the contexts is executing
		logger.log(Level.FINE, "Currently running in context:" + ctxName);
		
		// get the language from the path, search for first "/" after context name
		int i = ctxPath.indexOf(ctxName) + ctxName.length() + 1;
		logger.log(Level.FINE, "Got index here " + i);
		
		// check if there is more in the context path after the context name and slash
		if (i >= ctxPath.length())
		{
			logger.log(Level.FINE, "No language specified, skipping...");
			return null;
		}
		
		// find language code, up to the next "/" or the end
		int langEnd = ctxPath.indexOf("/", ctxName.length() + 1);
		lang = ctxPath.substring(i, langEnd < 0 ? ctxPath.length() : langEnd);
		
		// get URL minus lang code
		String urlPrefix = ctxPath.substring(0, (ctxName + "/" + lang).length());
		String urlSuffix = ctxPath.substring(urlPrefix.length());
		
		// get country code from lang code
		if (lang.indexOf("-") != -1)
		{
			countryCode = lang.substring(0, lang.indexOf("-"));
		}
		
		// check language pack exists
		File langDir = new File(parentHelpFolder);
		logger.log(Level.FINE, "Looking for lang folder " + langDir);
		
		// list folders
		File[] filesInDir = langDir.listFiles();
		boolean langHelpExists = false;
		// Folder names match ignoring case, and the folder's own spelling goes into the URL, so a
		// mismatch in case alone leads to a redirect.
		for (File f : filesInDir) 
		{
			String langName = f.getName();
			// check in case different case
			if (langName.equalsIgnoreCase(lang))
			{
				langURL = ctxName + "/" + langName + urlSuffix;
				langHelpExists = true;
				break;				
			}						
		}
		
		// now check country level
		if (!langHelpExists)
		{
			for (File f : filesInDir) 
			{
				String langName = f.getName();
				// check in case different case
				if (langName.equalsIgnoreCase(countryCode))
				{
					langURL = ctxName + "/" + langName + urlSuffix;
					langHelpExists = true;
					break;				
				}						
			}
		}
		
		if (langHelpExists)
		{
			logger.log(Level.FINE, "Language folder " + lang + " exists");
		}
		else
		{
			logger.log(Level.FINE, "Language folder " + langDir + " does not exist, reverting to English");
			// No matching folder, so the request falls back to the en help.
			langURL = ctxName + "/en" + urlSuffix;								
		}	
		return langURL;
	}
	
	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String contextUrl = request.getRequestURI();
			String contextName = request.getContextPath();
			logger.log(Level.FINE, "Processing contextPath " + contextUrl);
			String langURL = getHelpURL(contextUrl, contextName);
			logger.log(Level.FINE, "Identified language as " + langURL);
			// check the URL against what was stored
			if (langURL == null || langURL.equals(contextUrl) || contextUrl.contains("apidocs/rest"))
			{
				// Passes through when there is no language segment, when the URL already names a
				// folder exactly, or when it is REST API documentation.
				logger.log(Level.FINE, "Language pack exists, proceeding with no change...");
				filterChain.doFilter(servletRequest, servletResponse);
			}
			else 												
			{	
				// Both branches redirect to langURL. They differ only in the log message.
				if (langURL.equalsIgnoreCase(contextUrl))
				{
					logger.log(Level.FINE, "Language pack " + langURL + " by different case exists, redirecting...");				
					((HttpServletResponse)servletResponse).sendRedirect(langURL);
				}
				else
				{
					logger.log(Level.FINE, "Language pack missing, defaulting to country code if present, else reverting to english...");
					((HttpServletResponse)servletResponse).sendRedirect(langURL);	
				}			
			}
					
			
		} catch (Exception ex) {
			// Any failure is logged at FINE, and a request not yet answered goes on down the chain
			// unchanged, as when the help folder is missing.
			logger.log(Level.FINE, "Got exception in doFilter:" + getExceptionString(ex));
			if (!servletResponse.isCommitted()) {
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
	}
	
	@Override
	public void destroy() {
		
	}
}
