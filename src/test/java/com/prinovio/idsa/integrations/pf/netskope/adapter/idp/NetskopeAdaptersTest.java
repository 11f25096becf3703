/*
 * Runs the three Netskope adapters end to end against the local Netskope API server from
 * stubs.netskope, which starts once for the class on a free port and holds seven alerts of fixed
 * ages. Each adapter is configured through AdapterHost.configure from four base fields plus
 * per-test overrides, and the configuration must pass without errors. The lookup helper then
 * drives lookupAuthN with mocked servlet objects. Every request of a test shares one mocked
 * session backed by a map, and every response writes into the page buffer. All tests share the
 * server's alerts, so an alert that one lookup acknowledges changes what later lookups see.
 */
package com.prinovio.idsa.integrations.pf.netskope.adapter.idp;

import static com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS.FAILURE;
import static com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS;
import static com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;
import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;

import stubs.netskope.NetskopeApi;
import stubs.pingfederate.AdapterHost;

/** The adapters, configured as the host stand-in does it, against the Netskope stand-in on a free port. */
public class NetskopeAdaptersTest {
	private static final String TOKEN = "test-token";
	private static final String TIME_RANGE = "Netskope API Query Time Range";
	private static HttpServer netskope;
	private static String tenantUrl;

	/**
	 * Collects everything the response writers of the current test write. Only the failure-action
	 * test clears it, so elsewhere a contains check also sees earlier output.
	 */
	private final StringWriter page = new StringWriter();
	/**
	 * Holds the mocked response of the most recent lookup, so a verify on it only sees that last
	 * call.
	 */
	private HttpServletResponse resp;
	/**
	 * Backs the mocked session. JUnit 4 makes a new instance for each test method, so each test
	 * gets a fresh map and a fresh mock.
	 */
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private final HttpSession session = mock(HttpSession.class);

	@BeforeClass
	public static void startNetskope() throws Exception {
		// Port 0 lets the server take a free port, and ages are given in days before the server
		// starts. With the 180-day default range, ann, dan and o'neil fall inside and old (200
		// days) falls outside. bob's alert is already acknowledged, eve has only an anomaly alert,
		// and o'neil has one alert of each type.
		netskope = NetskopeApi.start(0, TOKEN, new JSONArray("["
				+ "{alert_type:'Compromised Credential', matched_username:ann, user:ann, acked:false, days_ago:10},"
				+ "{alert_type:'Compromised Credential', matched_username:bob, acked:true, days_ago:10},"
				+ "{alert_type:'Compromised Credential', matched_username:old, acked:false, days_ago:200},"
				+ "{alert_type:'Compromised Credential', matched_username:dan, acked:false, days_ago:1},"
				+ "{alert_type:anomaly, user:eve, acked:false, days_ago:5},"
				+ "{alert_type:'Compromised Credential', matched_username:\"o'neil\", acked:false, days_ago:3},"
				+ "{alert_type:anomaly, user:\"o'neil\", acked:false, days_ago:3}]"));
		tenantUrl = "http://127.0.0.1:" + netskope.getAddress().getPort();
	}

	@AfterClass
	public static void stopNetskope() {
		netskope.stop(0);
	}

	@Before
	public void sessionKeepsAttributes() {
		// Without these answers the mock returns null from getAttribute and forgets setAttribute,
		// so an adapter could not carry state from one lookupAuthN to the next.
		when(session.getAttribute(anyString())).thenAnswer(call -> sessionAttributes.get(call.getArgument(0)));
		doAnswer(call -> sessionAttributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(call -> sessionAttributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
	}

	/**
	 * fields holds name/value pairs that add to or override the four base values; for example,
	 * config(TIME_RANGE, "365") adds the range. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject config(String... fields) {
		JSONObject config = new JSONObject().put("Netskope Tenant Url", tenantUrl).put("Netskope Api Token", TOKEN)
				.put("Netskope API Failure Action", "Abort").put("Change Password Application URL", "https://cp.example.com/change");
		for (int i = 0; i < fields.length; i += 2)
			config.put(fields[i], fields[i + 1]);
		return config;
	}

	private static <A extends IdpAuthenticationAdapterV2> A configured(A adapter, String... fields) {
		// An empty error list means every field validator passed and AdapterHost called configure.
		// Returning the adapter lets a test configure and use it in one expression.
		assertEquals(Collections.emptyList(), AdapterHost.configure(adapter, config(fields)));
		return adapter;
	}

	/**
	 * params are request parameter name/value pairs. Any parameter not given returns null from the
	 * mocked request.
	 */
	private AuthnAdapterResponse lookup(IdpAuthenticationAdapterV2 adapter, String user, String... params) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getLocale()).thenReturn(Locale.ENGLISH);
		when(req.getSession()).thenReturn(session);
		for (int i = 0; i < params.length; i += 2)
			when(req.getParameter(params[i])).thenReturn(params[i + 1]);
		// Each call gets a new response mock, but all of them write into the same page buffer, so
		// output accumulates.
		resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(new PrintWriter(page));
		Map<String, Object> inParameters = new HashMap<String, Object>();
		// These are the input keys AdapterHost also fills. The change-password redirect is built
		// from the base URL and the resume path.
		inParameters.put("com.pingidentity.adapter.input.parameter.userid", user);
		inParameters.put("com.pingidentity.adapter.input.parameter.server.base.url", "https://pf.example.com");
		inParameters.put("com.pingidentity.adapter.input.parameter.resume.path", "/idp/resume");
		return adapter.lookupAuthN(req, resp, inParameters);
	}

	private AuthnAdapterResponse.AUTHN_STATUS status(IdpAuthenticationAdapterV2 adapter, String user) throws Exception {
		return lookup(adapter, user).getAuthnStatus();
	}

	@Test
	public void ccdbFailsOnCompromisedCredentialAlertsOfTheTimeRange() throws Exception {
		NetskopeCCDBAdapter ccdb = configured(new NetskopeCCDBAdapter());
		assertEquals(FAILURE, status(ccdb, "ann"));
		AuthnAdapterResponse clean = lookup(ccdb, "carl");
		assertEquals(SUCCESS, clean.getAuthnStatus());
		assertEquals("carl", clean.getAttributeMap().get("username"));
		assertEquals("acknowledged", SUCCESS, status(ccdb, "bob"));
		// With Query All Data set, an acknowledged alert counts too, so bob fails here.
		assertEquals(FAILURE, status(configured(new NetskopeCCDBAdapter(), "Query All Data", "true"), "bob"));
		assertEquals("older than 180 days", SUCCESS, status(ccdb, "old"));
		// old's alert is 200 days old: outside the default 180 days but inside 365.
		assertEquals(FAILURE, status(configured(new NetskopeCCDBAdapter(), TIME_RANGE, "365"), "old"));
		// Under Continue, a query the API rejects would let the user pass. FAILURE therefore shows
		// that the quote in o'neil reached the API escaped and matched.
		assertEquals("quote in the name", FAILURE, status(configured(new NetskopeCCDBAdapter(), "Netskope API Failure Action", "Continue"), "o'neil"));
	}

	@Test
	public void andbFailsOnAnomalyAlertsOnly() throws Exception {
		NetskopeANDBAdapter andb = configured(new NetskopeANDBAdapter());
		assertEquals(FAILURE, status(andb, "eve"));
		// ann has only a compromised-credential alert, which ANDB does not count.
		assertEquals(SUCCESS, status(andb, "ann"));
		assertEquals("quote in the name", FAILURE, status(configured(new NetskopeANDBAdapter(), "Netskope API Failure Action", "Continue"), "o'neil"));
	}

	@Test
	public void failureActionDecidesWhenTheNetskopeCallFails() throws Exception {
		// This is the message the adapters put on their error page. It is read from
		// conf/language-packs, so the test depends on the working directory containing that
		// folder.
		String errorText = new LanguagePackMessages("netskope-prinovio-messages", Locale.ENGLISH).getMessage("netskope.error.message");
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port that nothing listens on
		// afterwards, so connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The call fails in two ways: the server answers a wrong token with an error status, and
		// the closed port refuses the connection.
		for (String[] broken : new String[][] { { "Netskope Api Token", "wrong" }, { "Netskope Tenant Url", "http://127.0.0.1:" + closedPort } }) {
			for (IdpAuthenticationAdapterV2 adapter : Arrays.asList(new NetskopeCCDBAdapter(), new NetskopeANDBAdapter())) {
				// Clearing the buffer makes the check below see only this lookup's page.
				page.getBuffer().setLength(0);
				assertEquals(FAILURE, status(configured(adapter, broken), "carl"));
				assertTrue(page.toString(), page.toString().contains(errorText));
				// The same instance is reconfigured with Continue. ann, who has a CCDB alert, now
				// succeeds because the call fails before any alert is read.
				configured(adapter, broken[0], broken[1], "Netskope API Failure Action", "Continue");
				AuthnAdapterResponse continued = lookup(adapter, "ann");
				assertEquals(SUCCESS, continued.getAuthnStatus());
				assertEquals("ann", continued.getAttributeMap().get("username"));
			}
		}
	}

	@Test
	public void changePasswordShowsNoticeRedirectsAndAcknowledgesOnReturn() throws Exception {
		// Both adapters use the same server and the same session. This test acknowledges dan's
		// alert, which no other test looks at.
		NetskopeCPAdapter cp = configured(new NetskopeCPAdapter());
		NetskopeCCDBAdapter ccdb = configured(new NetskopeCCDBAdapter());
		assertEquals(FAILURE, status(ccdb, "dan"));
		// changepassword=true before any redirect is not treated as a return: the lookup stays
		// IN_PROGRESS and, as the next check shows, acknowledges nothing.
		assertEquals("not sent to change it yet", IN_PROGRESS, lookup(cp, "dan", "changepassword", "true").getAuthnStatus());
		assertEquals(FAILURE, status(ccdb, "dan"));
		assertEquals(IN_PROGRESS, status(cp, "dan"));
		// page is never cleared in this test, so these checks cover all output written so far.
		assertTrue(page.toString(), page.toString().contains("<form method=\"POST\" action=\"/idp/resume\">"));
		assertTrue(page.toString(), page.toString().contains("name=\"pf.submit\""));
		// Posting the form's button redirects to the change URL. The resume value is the
		// server.base.url plus the resume.path passed by lookup.
		assertEquals(IN_PROGRESS, lookup(cp, "dan", "pf.submit", "Change password").getAuthnStatus());
		verify(resp).sendRedirect("https://cp.example.com/change?resume=https://pf.example.com/idp/resume");
		// After the redirect, returning with changepassword=true succeeds and acknowledges dan's
		// alert on the server, so CCDB then lets dan pass.
		assertEquals(SUCCESS, lookup(cp, "dan", "changepassword", "true").getAuthnStatus());
		assertEquals("acknowledged", SUCCESS, status(ccdb, "dan"));
	}

	@Test
	public void adaptersLoadThroughPfInfAndTheirFieldsRefuseBadValues() throws Exception {
		Set<Class<?>> loaded = new HashSet<Class<?>>();
		// Reads every PF-INF/idp-authn-adapters resource on the test classpath. The result goes
		// into a set, so a class named twice counts once.
		for (IdpAuthenticationAdapterV2 adapter : AdapterHost.loadAdapters())
			loaded.add(adapter.getClass());
		assertEquals(new HashSet<Class<?>>(Arrays.asList(NetskopeCCDBAdapter.class, NetskopeANDBAdapter.class, NetskopeCPAdapter.class)), loaded);

		// Each value breaks one validator: a required token left empty, a URL that is not http or
		// https, and time ranges of 0 and 366 (365 passes in the first test).
		Object[][] refused = { { new NetskopeCPAdapter(), "Netskope Api Token", "" },
				{ new NetskopeCPAdapter(), "Netskope Tenant Url", "ftp://tenant.example.com" },
				{ new NetskopeCCDBAdapter(), TIME_RANGE, "0" }, { new NetskopeANDBAdapter(), TIME_RANGE, "366" } };
		for (Object[] field : refused) {
			List<String> errors = AdapterHost.configure((IdpAuthenticationAdapterV2) field[0], config((String) field[1], (String) field[2]));
			assertEquals(1, errors.size());
			// AdapterHost prefixes each message with the field name and a colon.
			assertTrue(errors.get(0), errors.get(0).startsWith(field[1] + ":"));
		}

		for (IdpAuthenticationAdapterV2 adapter : Arrays.asList(new NetskopeCCDBAdapter(), new NetskopeANDBAdapter())) {
			Map<String, String> defaults = new HashMap<String, String>();
			// Defaults come straight from the GUI descriptor. These are the values AdapterHost
			// uses for any field the configuration leaves out.
			for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields())
				defaults.put(field.getName(), field.getDefaultValue());
			assertEquals("180", defaults.get(TIME_RANGE));
			assertEquals("netskope.prinovio.error.template.html", defaults.get("Adapter Integration Error Template"));
		}
	}
}
