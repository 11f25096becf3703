/* Stand-in for a Netskope tenant's REST API v1, written from what the adapters send and read: it answers
 * /api/v1/alerts and /api/v1/ackcompromisedcred on 127.0.0.1 from alerts held in memory. */
package stubs.netskope;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class NetskopeApi implements HttpHandler {
	/** One "field eq 'value'" clause and the "and" after it; a quote or backslash in the value is escaped with a backslash. */
	private static final Pattern CLAUSE = Pattern.compile("\\G\\s*(\\w+)\\s+eq\\s+'((?:[^'\\\\]|\\\\.)*)'\\s*(?:and\\s|$)");

	private final String token;
	private final JSONArray alerts;

	NetskopeApi(String token, JSONArray alerts) {
		this.token = token;
		this.alerts = alerts;
	}

	/** Usage: NetskopeApi PORT TOKEN ALERTS.json */
	public static void main(String[] args) throws IOException {
		JSONArray alerts = new JSONArray(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
		start(Integer.parseInt(args[0]), args[1], alerts);
		System.out.println("Netskope API stand-in on http://localhost:" + args[0] + " with " + alerts.length() + " alerts");
	}

	/** Serves the alerts, whose days_ago become a timestamp now, on 127.0.0.1:port (0 takes a free port). */
	public static HttpServer start(int port, String token, JSONArray alerts) throws IOException {
		long now = System.currentTimeMillis() / 1000;
		// A Netskope tenant's alerts carry their own timestamp in epoch seconds. Here the
		// timestamp is computed at start as now minus days_ago times 86400, so an alert with
		// days_ago 10 is ten days old when the server starts and keeps aging while it runs.
		for (int i = 0; i < alerts.length(); i++)
			alerts.getJSONObject(i).put("timestamp", now - alerts.getJSONObject(i).getLong("days_ago") * 86400);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new NetskopeApi(token, alerts));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		int code = 200;
		if (!path.equals("/api/v1/alerts") && !path.equals("/api/v1/ackcompromisedcred")) {
			code = 404;
			answer = error("Not found: " + path);
		} else if (!token.equals(params.get("token"))) {
			answer = error("Invalid token. Please generate a new token from the Netskope UI");
		} else if (path.endsWith("/alerts")) {
			answer = alerts(params);
		} else {
			List<String> users = Arrays.asList(params.getOrDefault("users", "").split(","));
			int marked = 0;
			for (Object item : alerts) {
				JSONObject alert = (JSONObject) item;
				if ("Compromised Credential".equals(alert.optString("alert_type")) && !alert.optBoolean("acked")
						&& users.contains(alert.optString("matched_username"))) {
					alert.put("acked", true);
					marked++;
				}
			}
			answer = new JSONObject().put("status", "success").put("acknowledged", marked);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The alerts that match the query's "field eq 'value'" clauses, the type, the time range and, on acked=false, are unacknowledged. */
	private JSONObject alerts(Map<String, String> params) {
		Map<String, String> clauses = new HashMap<String, String>();
		String query = params.getOrDefault("query", "").trim();
		Matcher matcher = CLAUSE.matcher(query);
		int parsed = 0;
		while (matcher.find()) {
			clauses.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
			parsed = matcher.end();
		}
		if (parsed < query.length())
			return error("Invalid query: " + query.substring(parsed));
		long start = Long.parseLong(params.getOrDefault("starttime", "0"));
		long end = Long.parseLong(params.getOrDefault("endtime", Long.toString(Long.MAX_VALUE)));
		JSONArray data = new JSONArray();
		for (Object item : alerts) {
			JSONObject alert = (JSONObject) item;
			boolean match = alert.getLong("timestamp") >= start && alert.getLong("timestamp") <= end
					&& (!params.containsKey("type") || params.get("type").equalsIgnoreCase(alert.optString("alert_type")))
					&& !("false".equals(params.get("acked")) && alert.optBoolean("acked"));
			for (Map.Entry<String, String> clause : clauses.entrySet())
				match &= clause.getValue().equals(alert.optString(clause.getKey(), null));
			if (match)
				data.put(alert);
		}
		return new JSONObject().put("status", "success").put("data", data);
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("status", "error").put("errors", new JSONArray().put(message));
	}
}
