/*
 * Makes a user change a password in an external application, then acknowledges that user's
 * compromised-credential alerts in Netskope. lookupAuthN runs as a three-step loop across
 * requests. First it renders a notification template. On form submission it records the user ID in
 * the HTTP session and redirects to the change password URL with a resume link. When the user
 * returns with changepassword=true and the session still holds the same user ID, it calls the
 * Netskope acknowledgement endpoint and returns SUCCESS. configure must run first to supply the
 * URL and template, and one Jersey client is reused by every call.
 */
package com.prinovio.idsa.integrations.pf.netskope.adapter.idp;

import static com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS;
import static com.pingidentity.sdk.AuthnAdapterResponse.AUTHN_STATUS.SUCCESS;

import com.pingidentity.locale.LocaleUtil;
import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;
import com.pingidentity.sdk.template.TemplateRendererUtil;
import com.pingidentity.sdk.template.TemplateRendererUtilException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * This adapter shows a notification template and then redirects the user to the configured change password
 * application. When the user returns after changing the password, the user's compromised credential events
 * are acknowledged in Netskope.
 *
 */


public class NetskopeCPAdapter extends AbstractNetskopeAdapter implements IdpAuthenticationAdapterV2{

	private static final String CONFIG_NETSKOPE_CP_URL = "Change Password Application URL";
	private static final String CONFIG_NETSKOPE_CP_TEMPLATE = "Change Password Notification Template";
	/**
	 * Session key that links the redirect to the return. It is set only just before the redirect
	 * and removed once the return is accepted, so a changepassword=true parameter alone cannot
	 * complete the step.
	 */
	private static final String SESSION_CP_REDIRECTED_USER = "netskope.cp.redirected.user";

	private String configChangePasswordUrl;
	private String configNotificationTemplate;

	private final IdpAuthnAdapterDescriptor descriptor;
	/**
	 * Created once in the constructor and shared by every acknowledgement call.
	 */
	private Client client ;


	/**
	 * Set up the configuration GUI fields and the adapter descriptor
	 */
	public NetskopeCPAdapter(){

		TextFieldDescriptor changePasswordUrlField = new TextFieldDescriptor(CONFIG_NETSKOPE_CP_URL,
				"Enter the URL for password management application to which PingFederate will redirect to force user to change password");
		changePasswordUrlField.addValidator(new RequiredFieldValidator());
		// The value becomes the redirect target, and lookupAuthN appends ?resume= to it.
		changePasswordUrlField.addValidator(new HttpURLValidator());
		
		TextFieldDescriptor cpTemplateField = new TextFieldDescriptor(CONFIG_NETSKOPE_CP_TEMPLATE,
				"HTML template to display before redirecting user to password management application");
		cpTemplateField.addValidator(new RequiredFieldValidator());
		cpTemplateField.setDefaultValue("netskope.prinovio.change.password.notification.template.html");

		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the configuration details for Netskope Change Password Adapter");
		addCommonFields(guiDescriptor);
		guiDescriptor.addField(changePasswordUrlField);
		guiDescriptor.addField(cpTemplateField);

		Set<String> contract = new HashSet<String>();
		// username is the only attribute this adapter returns, matching the map built in
		// lookupAuthN.
		contract.add("username");
		this.descriptor = new IdpAuthnAdapterDescriptor(this, 
			"Netskope Change Password Adapter", 
			contract, 
			false, 
			guiDescriptor, 
			false);

		this.client = Client.create();
	}


	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return this.descriptor;
	}

	/**
	 * Get the configuration fields from PingFederate
	 */
	@Override
	public void configure(Configuration configuration) {
		setCommonConfig(configuration);
		this.configChangePasswordUrl = configuration.getFieldValue(CONFIG_NETSKOPE_CP_URL);
		this.configNotificationTemplate=configuration.getFieldValue(CONFIG_NETSKOPE_CP_TEMPLATE);
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		// Nothing is kept beyond the single-use session marker, so logout always reports success.
		return true;
	}

	/* 
	 * User will be redirected to the change password application. A return URL is part of
	 * the redirect URL so after the change password process completed, the user will be redirected back to 
	 * PingFederate. The adapter then makes a request to Netskope to mark the compromised credential
	 * events of the user as acknowledged, if this session redirected that user to the change password application.
	 * 
	 * GET NETSKOPE_URL/api/v1/ackcompromisedcred
	 * 
	 */
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException {

		// Assumes an earlier policy step supplied the user ID; if the parameter is absent,
		// toString throws NullPointerException.
		String userId= inParameters.get("com.pingidentity.adapter.input.parameter.userid").toString();
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		log.debug("User ID: "+userId);
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("username", userId);

		// Read from the current request; only the value true, in any letter case, counts.
		String changePassVal=req.getParameter("changepassword");
		log.debug("Netskope CP adapter, change password status: "+changePassVal);

		// Example: base URL B and resume path P give BP, which is appended as is as the resume
		// parameter of the redirect.
		String resumePathURL = inParameters.get("com.pingidentity.adapter.input.parameter.server.base.url")
				.toString()
				+ inParameters.get("com.pingidentity.adapter.input.parameter.resume.path").toString();
		log.debug("Resume URL: "+resumePathURL);

		// All three conditions are needed: the flag and a session entry naming this same user,
		// which only the redirect branch sets. A mismatch falls through to the submit or
		// notification branches.
		if (changePassVal != null && changePassVal.equalsIgnoreCase("true") && userId.equals(req.getSession().getAttribute(SESSION_CP_REDIRECTED_USER))) {
			log.debug("Change password process completed successfully");
			// The marker is removed first, so repeating the return request cannot acknowledge
			// again through this branch.
			req.getSession().removeAttribute(SESSION_CP_REDIRECTED_USER);
			authnAdapterResponse.setAttributeMap(attributes);
			try{
				MultivaluedMap<String,String> params= new MultivaluedMapImpl();
				params.add("token",getConfigNetskopeApiToken());
				params.add("users", userId);

				// Builds BASE/api/v1/ackcompromisedcred with the token and the user ID in the
				// query string.
				WebResource resource = client.resource(getConfigNetskopeUrl()+"/api/v1").path("ackcompromisedcred").queryParams(params);
				// the request URI carries the API token, so only the endpoint is logged
				log.debug("Calling Netskope API: GET "+ getConfigNetskopeUrl()+"/api/v1/ackcompromisedcred");
				ClientResponse response = resource.get(ClientResponse.class);
				log.debug( response );
				// A non-200 status or a connection failure is only logged; SUCCESS is returned
				// either way, and the body is read and logged in both cases.
				if(response.getStatus()!=200)
					log.error("An error occurred while updating compromised credentials for user: "+userId);

				log.debug( "Response from acknowledgement endpoint: "+response.getEntity(String.class));
			}catch (ClientHandlerException e){
				log.error("An error occurred while updating compromised credentials for user: "+userId, e);
			}
			authnAdapterResponse.setAuthnStatus(SUCCESS);
			return authnAdapterResponse;
		} else if (req.getParameter("pf.submit") != null) {
			log.debug("Redirecting to Change Password URL: "+configChangePasswordUrl+"?resume="+resumePathURL);
			// Stored before redirecting, so the return request can be matched to this user in the
			// same session.
			req.getSession().setAttribute(SESSION_CP_REDIRECTED_USER, userId);
			resp.sendRedirect(configChangePasswordUrl+"?resume="+resumePathURL);

			authnAdapterResponse.setAttributeMap(attributes);
			// IN_PROGRESS keeps the policy on this adapter, so the return through the resume URL
			// calls lookupAuthN again.
			authnAdapterResponse.setAuthnStatus(IN_PROGRESS);
			return authnAdapterResponse;
		} else {
			// Reached on the first visit, and by any request without pf.submit that did not pass
			// the return check, including one that carries only pf.cancel; the notification is
			// shown again.
			log.debug("Change password notification step");
			renderForm(req,resp, inParameters);
			authnAdapterResponse.setAttributeMap(attributes);
			authnAdapterResponse.setAuthnStatus(IN_PROGRESS);
			return authnAdapterResponse;
		}

	}
	@SuppressWarnings("rawtypes")
	@Override
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
					throws AuthnAdapterException, IOException {
		return null;
	}

	/**
	 * The template receives the resume path and the parameter names pf.submit and pf.cancel, along
	 * with the localized message bundle; lookupAuthN tests only for pf.submit.
	 */
	private void renderForm(HttpServletRequest req,
			HttpServletResponse resp,Map<String, Object> inParameters) throws AuthnAdapterException {

		Map<String, Object> params = new HashMap<String, Object>();

		Locale userLocale = LocaleUtil.getUserLocale(req);
		LanguagePackMessages lpm = new LanguagePackMessages("netskope-prinovio-messages", userLocale);
		params.put("pluginTemplateMessages", lpm);
		params.put("resumePath",  inParameters.get("com.pingidentity.adapter.input.parameter.resume.path"));
		params.put("submit", "pf.submit");
		params.put("cancel", "pf.cancel");
		try {
			TemplateRendererUtil.render(req, resp, configNotificationTemplate,
					params);
		} catch (TemplateRendererUtilException e) {
			// Rendering failures leave lookupAuthN as AuthnAdapterException rather than as an
			// IN_PROGRESS status.
			throw new AuthnAdapterException(e);
		}

	}

}
