/*
 * Adds a login check to PingFederate that lets a user through only when Netskope holds no anomaly
 * alerts for that user. configure stores the shared settings and the lookback window, the failure
 * action and the acknowledged-alerts switch. lookupAuthN then queries the tenant's alerts API over
 * a window reaching back that many days. An empty result gives SUCCESS with the username
 * attribute. Any alert found gives FAILURE. When the API call or the JSON parsing fails, the
 * Abort/Continue setting decides the outcome: Abort renders the configured error template and
 * fails, while Continue lets the login succeed.
 */
package com.prinovio.idsa.integrations.pf.netskope.adapter.idp;

import com.pingidentity.locale.LocaleUtil;
import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;
import com.pingidentity.sdk.template.TemplateRendererUtil;
import com.pingidentity.sdk.template.TemplateRendererUtilException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AbstractSelectionFieldDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class NetskopeANDBAdapter extends AbstractNetskopeAdapter implements IdpAuthenticationAdapterV2 {
		
	private static final String CONFIG_NETSKOPE_TIMERANGE = "Netskope API Query Time Range";
	private static final String CONFIG_NETSKOPE_ACTION = "Netskope API Failure Action";
	private static final String CONFIG_NETSKOPE_QUERY_ALL_DATA = "Query All Data";
	
	/**
	 * Set only by configure; lookupAuthN reads all three, so configure must run before the first
	 * lookup.
	 */
	private int configTimeRange;
	private String configAction;
	private boolean configQueryAll;
	
	private final IdpAuthnAdapterDescriptor descriptor;
	/**
	 * A single Jersey client is created in the constructor and reused for every lookup.
	 */
	private Client client;
	
	/**
	 * Constructor for Adapter. Initializes the Adapter
	 */
	public NetskopeANDBAdapter() {
		/*
		 * Create GUI fields to be displayed in Pingfederate
		 */
		TextFieldDescriptor netskopeTimerangeField = new TextFieldDescriptor(CONFIG_NETSKOPE_TIMERANGE, "Number of days from today for which to query Netskope Anomaly Credentials Database. Enter a number from 1 to 365");
		netskopeTimerangeField.addValidator(new RequiredFieldValidator());
		netskopeTimerangeField.setDefaultValue("180");
		// Because of the 1–365 bound, a saved value parses cleanly in configure and the lookback
		// stays under about a year.
		netskopeTimerangeField.addValidator(new IntegerValidator(1, 365));
		
		SelectFieldDescriptor actionFieldListDescriptor = new SelectFieldDescriptor(CONFIG_NETSKOPE_ACTION, "Specify the action to handle Netskope API call failure. Select Abort to halt processing and display error to the user or select Continue to only log the error and proceed with authentication process", getActionList());
		actionFieldListDescriptor.addValidator(new RequiredFieldValidator());
		
		CheckBoxFieldDescriptor queryCheckBoxDescriptor = new CheckBoxFieldDescriptor(CONFIG_NETSKOPE_QUERY_ALL_DATA, "Select this option to query all Netskope Anomaly Credentials Database records, including already acknowledged events");
		
		/*
		 * Create GUI descriptor class
		 */
		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the configuration details for Netskope Anamoly DB integration");
		
		addCommonFields(guiDescriptor);		
		guiDescriptor.addField(netskopeTimerangeField);
		guiDescriptor.addField(actionFieldListDescriptor);
		guiDescriptor.addField(queryCheckBoxDescriptor);
		
		/*
		 * Initialize descriptor
		 */
		Set<String> contract = new HashSet<String>();
		// The contract's single attribute name must match the key put into the attribute map in
		// lookupAuthN; otherwise the successful response would not fill the contract.
		contract.add("username");
		
		descriptor = new IdpAuthnAdapterDescriptor(this, "Netskope Anomaly DB Adapter", contract, false, guiDescriptor, false);
		
		client = Client.create();
	}
	
	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	@Override
	public void configure(Configuration configuration) {
		setCommonConfig(configuration);
		// The integer validator on this field ensures that a value which passed GUI validation
		// parses without a NumberFormatException.
		configTimeRange = Integer.parseInt(configuration.getFieldValue(CONFIG_NETSKOPE_TIMERANGE));
		configAction = configuration.getFieldValue(CONFIG_NETSKOPE_ACTION);
		configQueryAll = configuration.getBooleanFieldValue(CONFIG_NETSKOPE_QUERY_ALL_DATA);
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		
		return null;
	}
	
	/**
	 * Logs user out of adapter session
	 * @return true
	 */
	@Override
	public boolean logoutAuthN(@SuppressWarnings("rawtypes") Map authnIdentifiers, HttpServletRequest req,
			HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException {
		return true;
	}
	
	/**
	 * Calls Netskope API. Parses JSON response and returns status.
	 * @return AuthnAdapterResponse
	 */
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		
		// The input map must hold the user id under this key; if the entry is missing, calling
		// toString throws a NullPointerException, and none of the handlers below catches it.
		String userId = inParameters.get("com.pingidentity.adapter.input.parameter.userid").toString();
		// Netskope takes epoch seconds, so milliseconds are divided by 1000 and truncated. For
		// example, 1700000000500 becomes "1700000000".
		String endTime = Long.toString(System.currentTimeMillis()/1000);
		
		Calendar cal = Calendar.getInstance(); // Get current date
		// Moves back by calendar days from now. With the default of 180, starttime is about 180 ×
		// 86400 = 15,552,000 seconds before endtime, though DST changes can shift it by an hour.
		cal.add(Calendar.DATE, -configTimeRange); 
		Date startDate = cal.getTime();
		String startTime = Long.toString(startDate.getTime()/1000);
		log.debug("Start Date for querying Netskope Data: " + startDate);
		
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		
		log.debug("Setting Netskope matched_username="+userId);
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("username", userId);
		
		try{
			
			/*
			 * Constructing Netskope REST API request
			 */
			MultivaluedMap<String, String> params = new MultivaluedMapImpl();
			params.add("token", getConfigNetskopeApiToken());
			
			// The escaped user id is wrapped in single quotes, so a quote inside the id cannot
			// close the string early.
			String query = "user eq  '" + escapeQueryValue(userId) + "'";
			params.add("query", query);
			params.add("starttime", startTime);
			params.add("endtime", endTime);
			params.add("type", "anomaly");
			
			// When Query All Data is unchecked, acked=false limits the results to unacknowledged
			// alerts; when it is checked, the parameter is left out and every alert in the window
			// counts.
			if(!configQueryAll) {
				params.add("acked", "false");
				log.debug("Querying unacknowledged alerts only");
			} else {
				log.debug("Querying all alerts");
			}
			
			// The request goes to the tenant URL plus /api/v1/alerts, and Jersey encodes the
			// token, query, time range, type and acked values as query parameters.
			WebResource resource = client.resource(getConfigNetskopeUrl() + "/api/v1").path("alerts").queryParams(params);
			// The full resource URI carries the API token, so only the endpoint is logged
			log.debug("Calling Netskope API: GET " + getConfigNetskopeUrl() + "/api/v1/alerts");
				
			ClientResponse response = resource.get(ClientResponse.class);
			log.debug(response);
				
			/*
			 * Passing JSON response from Netskope REST API for parsing
			 */
			JSONObject obj = new JSONObject(response.getEntity(String.class));
				
			// If the status key is missing, org.json throws JSONException, so the response is
			// handled like a parse failure.
			String status = (String) obj.get("status");
			
			if(!status.equalsIgnoreCase("success")) {
				// getJSONArray throws JSONException when the response has no errors array, so that
				// case goes to the JSON handler and applies the same Abort/Continue choice.
				JSONArray error = obj.getJSONArray("errors");
				if(error != null && error.length() > 0) {
					log.error("An error occured querying data from Netskope. Please check the configuration details");
					log.error(error.getString(0));
				}
				// Only a case-insensitive "abort" stops the login; every other value, including
				// "Continue", lets authentication proceed with the username.
				if(configAction.equalsIgnoreCase("abort")) {
					renderForm(req, resp);
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
					return authnAdapterResponse;
				} 
				else {
					authnAdapterResponse.setAttributeMap(attributes);
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
					return authnAdapterResponse;
				}
			}
			
			// Reached only when status is "success"; a missing data array throws JSONException
			// instead of counting as empty.
			JSONArray data = obj.getJSONArray("data");
			if (data == null || data.length() <= 0) {
				log.debug("No anomaly records found for " + userId);
				authnAdapterResponse.setAttributeMap(attributes);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			} 
			else {
				log.debug("Anomaly records found for " + userId);
				log.debug(data);
				// At least one alert in the window fails the login; no attribute map is set, so no
				// username is passed on.
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}
				
		} catch (ClientHandlerException e) {
			log.error("An error occurred connecting to Netskope REST API", e);
			if(configAction.equalsIgnoreCase("abort")) {
				renderForm(req, resp);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			} 
			else {
				authnAdapterResponse.setAttributeMap(attributes);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			}
		} catch (UniformInterfaceException e) {
			log.error("An error occurred connecting to Netskope REST API", e);
			if(configAction.equalsIgnoreCase("abort")) {
				renderForm(req, resp);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			} 
			else {
				authnAdapterResponse.setAttributeMap(attributes);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			}
		} catch (JSONException e) {
			log.error("An error occurred while parsing JSON data received from Netskope REST API", e);
			if(configAction.equalsIgnoreCase("abort")) {
				renderForm(req, resp);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			} 
			else {
				authnAdapterResponse.setAttributeMap(attributes);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				return authnAdapterResponse;
			}
		}
	}
	
	
	/**
	 * Not implemented
	 */
	@Override
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
			throws AuthnAdapterException, IOException {
		
		return null;
	}
	
	/**
	 * Populates dropdown list "Abort/Continue" in the PingFederate GUI
	 * @return List of OptionValue type
	 */
	private List<AbstractSelectionFieldDescriptor.OptionValue> getActionList() {
		List<AbstractSelectionFieldDescriptor.OptionValue> actionList = new ArrayList<AbstractSelectionFieldDescriptor.OptionValue>();
		actionList.add(new AbstractSelectionFieldDescriptor.OptionValue("Abort","Abort"));
		actionList.add(new AbstractSelectionFieldDescriptor.OptionValue("Continue","Continue"));
		
		return  actionList;
	}
	
	/**
	 * Writes the configured error template straight into the response, passing localized messages
	 * from the netskope-prinovio-messages bundle for the request's locale. A rendering failure is
	 * wrapped in AuthnAdapterException, which lookupAuthN does not catch, so it leaves the lookup
	 * instead of producing a FAILURE response.
	 */
	private void renderForm(HttpServletRequest req, HttpServletResponse resp) throws AuthnAdapterException {
		Map<String, Object> params = new HashMap<String, Object>();
		Locale userLocale = LocaleUtil.getUserLocale(req);
		LanguagePackMessages lpm = new LanguagePackMessages("netskope-prinovio-messages", userLocale);
		params.put("pluginTemplateMessages", lpm);
		try {
			TemplateRendererUtil.render(req, resp, this.getConfigErrorTemplate(), params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}
}
