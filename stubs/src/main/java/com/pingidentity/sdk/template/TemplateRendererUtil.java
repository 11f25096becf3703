/* Stand-in for PingFederate's SDK, written for the adapters in this project: only what they call. */
package com.pingidentity.sdk.template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;

/** Renders a Velocity template of conf/template/ under the working directory into the response. */
public class TemplateRendererUtil {
	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, "conf/template");
		ENGINE.init();
	}

	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
			Map<String, Object> params) throws TemplateRendererUtilException {
		try {
			StringWriter page = new StringWriter();
			ENGINE.getTemplate(templateName, "UTF-8").merge(new VelocityContext(params), page);
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().write(page.toString());
			resp.getWriter().flush();
		} catch (VelocityException | IOException e) {
			throw new TemplateRendererUtilException(e);
		}
	}
}
