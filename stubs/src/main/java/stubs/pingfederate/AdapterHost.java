/* Stand-in for PingFederate's runtime: it loads the adapters named in PF-INF/idp-authn-adapters, configures
 * them from a JSON file and calls their lookupAuthN over HTTP. It is no PingFederate server. */
package stubs.pingfederate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

public class AdapterHost extends HttpServlet {
	private static final String PARAMETER = "com.pingidentity.adapter.input.parameter.";

	private final Map<String, IdpAuthenticationAdapterV2> adapters;
	private final String baseUrl;

	AdapterHost(Map<String, IdpAuthenticationAdapterV2> adapters, String baseUrl) {
		this.adapters = adapters;
		this.baseUrl = baseUrl;
	}

	/** Usage: AdapterHost PORT CONFIG.json */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		Map<String, IdpAuthenticationAdapterV2> configured = new HashMap<String, IdpAuthenticationAdapterV2>();
		for (IdpAuthenticationAdapterV2 adapter : loadAdapters()) {
			String name = adapter.getClass().getSimpleName();
			List<String> errors = configure(adapter, config.optJSONObject(name, new JSONObject()));
			for (String error : errors)
				System.out.println(name + " not configured: " + error);
			if (errors.isEmpty()) {
				configured.put(name, adapter);
				System.out.println(name + ": " + adapter.getAdapterDescriptor().getType());
			}
		}
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new AdapterHost(configured, "http://localhost:" + port)), "/idp/*");
		server.setHandler(context);
		server.start();
		System.out.println("Serving /idp/<adapter> on " + "http://localhost:" + port);
		server.join();
	}

	/** Creates each adapter that a PF-INF/idp-authn-adapters resource on the classpath names. */
	public static List<IdpAuthenticationAdapterV2> loadAdapters() throws Exception {
		List<IdpAuthenticationAdapterV2> loaded = new ArrayList<IdpAuthenticationAdapterV2>();
		for (URL list : Collections.list(AdapterHost.class.getClassLoader().getResources("PF-INF/idp-authn-adapters"))) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null;)
					if (!line.trim().isEmpty())
						loaded.add((IdpAuthenticationAdapterV2) Class.forName(line.trim()).getDeclaredConstructor().newInstance());
			}
		}
		return loaded;
	}

	/** Gives each field of the adapter's GUI descriptor its value from fields, or its default, and runs its
	 * validators; configures the adapter when all pass. Returns the failures as "field: message". */
	public static List<String> configure(IdpAuthenticationAdapterV2 adapter, JSONObject fields) {
		Map<String, String> values = new HashMap<String, String>();
		List<String> errors = new ArrayList<String>();
		for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields()) {
			String value = fields.optString(field.getName(), field.getDefaultValue());
			values.put(field.getName(), value);
			for (FieldValidator validator : field.getValidators()) {
				String message = validator.validate(value);
				if (message != null)
					errors.add(field.getName() + ": " + message);
			}
		}
		if (errors.isEmpty())
			adapter.configure(new Configuration(values));
		return errors;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		IdpAuthenticationAdapterV2 adapter = adapters.get(name);
		if (adapter == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No configured adapter " + name);
			return;
		}
		HttpSession session = req.getSession();
		// PingFederate gives an adapter the user ID from earlier steps of the authentication
		// policy. This stub instead takes it from a userid request parameter and keeps it in the
		// session for later requests.
		if (req.getParameter("userid") != null)
			session.setAttribute("userid", req.getParameter("userid"));
		Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put(PARAMETER + "userid", session.getAttribute("userid"));
		inParameters.put(PARAMETER + "server.base.url", baseUrl);
		inParameters.put(PARAMETER + "resume.path", "/idp/" + name);
		try {
			AuthnAdapterResponse response = adapter.lookupAuthN(req, resp, inParameters);
			// PingFederate carries on with the sign-on once an adapter finishes. This stub instead
			// ends the request by printing the status and attributes, and writes them to the page
			// unless the adapter already committed the response.
			if (response.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
				String line = name + " " + response.getAuthnStatus() + " " + response.getAttributeMap();
				System.out.println(line);
				if (!resp.isCommitted())
					resp.getWriter().println(line);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
