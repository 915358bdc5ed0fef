package net.garvaza.tools.j2ee;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet filter capable of generating an http status code (redirection or not) depending 
 * on the url.
 * 
 * Params : 
 * (name starting with RedirectFilterConfig : ) 
 *   status : 301, 302, 404, 500... : http status to return when a redirection rule is met
 *   addQueryString : true or false : indicates if the query parameters of the request hould 
 *                    be added to the redirection link that is returned
 *   patternType : regexp or substring : indicates if the rules are based on regular expression 
 *                 or substring replacement
 *   verboseLevel : 0, 1 or 2 : indicates the level of verbosity in the console. 
 *                  0 is low, 2 is high, default is 0
 *   
 * (all other) 
 *   If patternType is set to "regexp" : param name indicates the pattern and value indicates the substitution. 
 *     The syntax for pattern is the one described in theString.replaceAll javadoc.
 *   If patternType is set to "substring" : param name indicates the exact string to match and value indicates 
 *     the substitution. Every occurrence of name in the requested url is substituted.
 */


public class RedirectFilter implements Filter{
	/**
	 * Hashmap of patterns to apply on url requests.
	 */
	Map<Pattern, String> matchersRE = new HashMap<Pattern, String>();
	/**
	 * Hashmap of String to apply on url requests.
	 */
	Map<String, String> matchersSS = new HashMap<String, String>();
	/**
	 * The default response code to return.
	 */
	private int configStatus = HttpServletResponse.SC_MOVED_PERMANENTLY;
	/**
	 * This is appended to the redirect URL if it is set to true. The given query string is appended
	 * to the URL.
	 */
	private boolean configAddQueryString = false;
	boolean matchRegexp = true;
	
	int verboseLevel = 0;

	/**
	 * Filter config parses the init parameters to find its params and the redirection rules.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		Enumeration e = filterConfig.getInitParameterNames();
		
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// Only the value is trimmed, so a rule's name is used exactly as written, spaces
			// included.
			String value = filterConfig.getInitParameter(name).trim();
			if (name.startsWith("RedirectFilterConfig:")) {
				// Strips the 21-character "RedirectFilterConfig:" prefix, leaving e.g. "status".
				name = name.substring(21);
				
				if (name.equals("status")) {
					try {
						// If parsing fails, the previous value (default 301) is kept.
						configStatus = Integer.parseInt(value);
					} catch (Exception ex) {
						System.err.println("Unable to parse status from init parameters: "+value);
					}
					
				} else if (name.equals("addQueryString")) {
					try {
						// Any value other than "true", ignoring case, gives false.
						configAddQueryString = Boolean.parseBoolean(value);
					} catch (Exception ex) {
						System.err.println("Unable to parse query string parameter from init parameters: "+value);
					}
				} else if (name.equals("patternType")) {
					if (value.equals("regexp")) {
						matchRegexp = true;
					} else if (value.equals("substring")) {
						matchRegexp = false;
					} else {
						System.err.println("RedirectFilter: Unknown config parameter for patternType: "+value);
					}
				} else if (name.equals("verboseLevel")) {
					try {
						verboseLevel = Integer.parseInt(value);
					} catch (Exception ex) {
						System.err.println("Unable to parse verbose level parameter from init parameters: "+value);
					}
				} else {
					System.err.println("RedirectFilter: Unknown config parameter name: "+name);
				}
				
			}
		}
		// Rules are read in a second pass because init parameter names come in no guaranteed
		// order, so patternType must be known before any rule is stored in one map or the other.
		e = filterConfig.getInitParameterNames();		
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = filterConfig.getInitParameter(name).trim();
			if (!name.startsWith("RedirectFilterConfig:")) {
				if (matchRegexp) {
					// An invalid regular expression throws here and makes filter initialisation
					// fail.
					matchersRE.put(Pattern.compile(name), value);
				} else {
					matchersSS.put(name, value);
				}
				
			}
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request =  (HttpServletRequest) servletRequest;
		HttpServletResponse response =  (HttpServletResponse) servletResponse;
		// The request URL excludes the query string, so rules never see or rewrite it.
		String u = request.getRequestURL().toString();
		String rt = checkURL(u);
		if (rt==null) {
			if (verboseLevel > 1) System.out.println(new Date()+" RedirectFilter::No redirection for "+u);
			chain.doFilter(request, response);
		} else {
			// A matched request never reaches the rest of the chain and gets no body.
			response.setStatus(configStatus);
			if (configStatus==HttpServletResponse.SC_MOVED_PERMANENTLY || configStatus==HttpServletResponse.SC_MOVED_TEMPORARILY) {
				if (configAddQueryString) {
					String qs = request.getQueryString();
					if (qs != null && qs.length()>0) {
						rt = rt + "?" + qs;
					}
				}
				// Only 301 and 302 send a Location; other statuses send the bare status.
				response.addHeader("Location", rt);
				if (verboseLevel > 0) System.out.println(new Date()+" RedirectFilter::Returning http status "+configStatus+" for "+u+" with new location as "+rt);
			} else {
				if (verboseLevel > 0) System.out.println(new Date()+" RedirectFilter::Returning http status "+configStatus+" for "+u);
			}
		}
	}

	public void destroy() {
	}
	
	private String checkURL(String URL) {
		if (matchRegexp) return checkURL_RE(URL);
		return checkURL_SS(URL);
	}

	/**
	 * Check if a url matches a pattern in our map and returns the new link if so. null if no match.
	 */
	private String checkURL_RE(String URL) {
		Iterator e = matchersRE.keySet().iterator();
		// HashMap order is unspecified, so when several rules match a URL, which one applies is
		// not predictable.
		while (e.hasNext()) {
			Pattern pattern = (Pattern) e.next();
			Matcher match = pattern.matcher(URL);
			if (match.find()) {
				// Rewrites every match in the URL, and the substitution may use group references
				// such as $1.
				return match.replaceAll(matchersRE.get(pattern));
			}
		}
		return null;
	}
	
	/**
	 * Check if a url matches a substring in our map and returns the new link if so. null if no match.
	 */
	private String checkURL_SS(String URL) {
		Iterator e = matchersSS.keySet().iterator();
		while (e.hasNext()) {
			String pattern = (String) e.next();
			if (URL.indexOf(pattern) > -1) {
				// Rewrites every occurrence, not just the one found.
				return URL.replace(pattern, matchersSS.get(pattern));
			}
		}
		return null;
	}

	public boolean isConfigAddQueryString() {
		return configAddQueryString;
	}

	/**
	 * The default response code to return.
	 */
	public int getConfigStatus() {
		return configStatus;
	}

	public boolean isMatchRegexp() {
		return matchRegexp;
	}

	/**
	 * 0 : no verbosity
	 * 1 : As little console output as possible
	 * 2 : Full verbosity
	 */
	public int getVerboseLevel() {
		return verboseLevel;
	}
}
