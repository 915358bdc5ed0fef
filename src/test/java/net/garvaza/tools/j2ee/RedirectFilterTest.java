/*
 * Tests the redirect filter by running it in an embedded Jetty server and sending raw HTTP/1.1
 * requests over a local connector. Each test calls get, which installs the shared filter instance
 * with the given init parameters in front of an echo servlet, then send, which starts the server,
 * captures stdout and stderr, returns the raw response and stops the server. Tests then check the
 * status line, the Location header, whether the request reached the servlet, the captured console
 * text, and the settings the filter read.
 */
package net.garvaza.tools.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.regex.PatternSyntaxException;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * Runs the filter inside Jetty, as the container creates it, and sends it raw http requests.
 */
public class RedirectFilterTest {
	/**
	 * The holder wraps this instance rather than a class, so tests can read the parsed settings
	 * through its getters after the request.
	 */
	RedirectFilter filter = new RedirectFilter();
	/**
	 * What the filter printed on stdout and stderr while the servers of this test ran.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

	/**
	 * Starts the filter with the given init parameters (name, value, name, value...) in front of a
	 * servlet that echoes what reaches it, and returns the raw response to a GET of uri.
	 */
	String get(String uri, String... params) throws Exception {
		// Each call builds a new server and context, but the filter instance is reused, so a test
		// calling get several times starts the same filter again.
		ServletContextHandler context = new ServletContextHandler();
		FilterHolder holder = new FilterHolder(filter);
		// Parameters are read as name and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) holder.setInitParameter(params[i], params[i + 1]);
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// The body starts with "chain", so its absence shows the filter answered the
				// request without passing it on.
				response.getWriter().print("chain " + request.getRequestURI() + "?" + request.getQueryString());
			}
		}), "/*");
		return send(context, uri);
	}

	/**
	 * Starts a server with this context, sends it a GET of uri and returns the raw response.
	 */
	String send(Handler context, String uri) throws Exception {
		Server server = new Server();
		LocalConnector connector = new LocalConnector(server);
		server.addConnector(connector);
		server.setHandler(context);
		// The console streams are swapped before the server starts so start-up messages are also
		// captured; out and err gather text from every call in one test.
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			server.start();
			return connector.getResponse("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
		} finally {
			// Runs even when start throws, as in the invalid pattern test, so the real console
			// streams are always restored.
			server.stop();
			System.setOut(stdout);
			System.setErr(stderr);
		}
	}

	@Test
	public void startLoadsTheProjectWebXml() throws Exception {
		// The path is relative, so the project directory must be the working directory.
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		assertTrue(send(webapp, "/old/page.html").contains("\r\nLocation: http://localhost/new/page.html\r\n"));
		assertTrue(send(webapp, "/").startsWith("HTTP/1.1 200 "));
	}

	@Test
	public void regexpRuleRewritesEveryMatchWithoutTheQueryString() throws Exception {
		// With \w+, "/old/a/old/b" becomes "/new/a/new/b". The query q=1 is dropped because
		// addQueryString is not set, and the status is 301 with no parameter given.
		String r = get("/old/a/old/b?q=1", "/old/(\\w+)", "/new/$1");
		assertTrue(r, r.startsWith("HTTP/1.1 301 "));
		assertTrue(r, r.contains("\r\nLocation: http://localhost/new/a/new/b\r\n"));
		assertFalse(r, r.contains("chain"));
		assertEquals("", out.toString());
	}

	@Test
	public void substringRuleIsLiteral() throws Exception {
		// In substring mode the parentheses are not a group, so "/(x)/(x)" becomes "/y/y".
		String r = get("/(x)/(x)", "(x)", "y", "RedirectFilterConfig:patternType", "substring");
		assertTrue(r, r.contains("\r\nLocation: http://localhost/y/y\r\n"));
		assertFalse(filter.isMatchRegexp());
	}

	@Test
	public void queryStringIsAddedToRedirects() throws Exception {
		// The value "TRUE" in capitals still turns the query string on.
		String r = get("/old/a?q=1&r=2", "/old/", "/new/", "RedirectFilterConfig:addQueryString", "TRUE",
				"RedirectFilterConfig:status", "302");
		assertTrue(r, r.startsWith("HTTP/1.1 302 "));
		assertTrue(r, r.contains("\r\nLocation: http://localhost/new/a?q=1&r=2\r\n"));
		assertEquals(302, filter.getConfigStatus());
		assertTrue(filter.isConfigAddQueryString());
	}

	@Test
	public void otherStatusIsBare() throws Exception {
		String r = get("/old/a?q=1", "/old/", "/new/", "RedirectFilterConfig:status", "410",
				"RedirectFilterConfig:addQueryString", "true", "RedirectFilterConfig:verboseLevel", "1");
		assertTrue(r, r.startsWith("HTTP/1.1 410 "));
		assertFalse(r, r.contains("Location"));
		// The 410 response ends right after its headers with no body, and its log line omits the
		// query string even though addQueryString is true.
		assertTrue(r, r.endsWith("\r\n\r\n"));
		assertTrue(out.toString().endsWith(" RedirectFilter::Returning http status 410 for http://localhost/old/a" + System.lineSeparator()));
	}

	@Test
	public void unmatchedRequestGoesDownTheChain() throws Exception {
		String r = get("/other/a?q=1", "/old/", "/new/");
		assertTrue(r, r.startsWith("HTTP/1.1 200 "));
		assertTrue(r, r.endsWith("\r\n\r\nchain /other/a?q=1"));
	}

	@Test
	public void settingMistakesArePrintedAndIgnored() throws Exception {
		// Each bad value is reported on stderr and the default is kept. "yes" is not reported, yet
		// addQueryString stays false.
		String r = get("/old/a", "/old/", "/new/", "RedirectFilterConfig:status", "abc",
				"RedirectFilterConfig:verboseLevel", "", "RedirectFilterConfig:patternType", "glob",
				"RedirectFilterConfig:addQueryString", "yes", "RedirectFilterConfig:colour", "red");
		assertTrue(r, r.contains("\r\nLocation: http://localhost/new/a\r\n"));
		String e = err.toString();
		assertTrue(e, e.contains("Unable to parse status from init parameters: abc"));
		assertTrue(e, e.contains("Unable to parse verbose level parameter from init parameters: "));
		assertTrue(e, e.contains("RedirectFilter: Unknown config parameter for patternType: glob"));
		assertTrue(e, e.contains("RedirectFilter: Unknown config parameter name: colour"));
		assertEquals(301, filter.getConfigStatus());
		assertEquals(0, filter.getVerboseLevel());
		assertTrue(filter.isMatchRegexp());
		assertFalse(filter.isConfigAddQueryString());
	}

	/**
	 * An unbalanced "(" makes the filter fail during server start.
	 */
	@Test(expected = PatternSyntaxException.class)
	public void invalidRegularExpressionFailsTheStart() throws Exception {
		get("/old/a", "(", "/new/");
	}

	@Test
	public void verboseLevelChoosesTheConsoleLines() throws Exception {
		get("/other", "/old/", "/new/", "RedirectFilterConfig:verboseLevel", "1");
		// At level 1 an unmatched request logs nothing.
		assertEquals("", out.toString());
		get("/other", "/old/", "/new/", "RedirectFilterConfig:verboseLevel", "2");
		// Because out keeps earlier text, each check looks only at the final line.
		assertTrue(out.toString().endsWith(" RedirectFilter::No redirection for http://localhost/other" + System.lineSeparator()));
		get("/old/a", "/old/", "/new/", "RedirectFilterConfig:verboseLevel", "1");
		assertTrue(out.toString().endsWith(" RedirectFilter::Returning http status 301 for http://localhost/old/a with new location as http://localhost/new/a" + System.lineSeparator()));
	}
}
