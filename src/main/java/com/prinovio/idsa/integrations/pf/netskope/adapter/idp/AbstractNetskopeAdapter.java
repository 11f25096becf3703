/*
 * Supplies the configuration shared by the Netskope adapters: the tenant URL, the API token and
 * the error-template name. A subclass calls addCommonFields while building its GUI descriptor,
 * then setCommonConfig from its configure step. Both methods look fields up by the same label
 * constants, so a field declared in the GUI is read back under the same name. Until
 * setCommonConfig has run, the getters return null. A static helper escapes user-supplied values
 * before they go into a quoted Netskope query string.
 */
package com.prinovio.idsa.integrations.pf.netskope.adapter.idp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

public abstract class AbstractNetskopeAdapter {
	/**
	 * Created from the runtime class, so a subclass logs under its own class name rather than
	 * under this base class.
	 */
	protected final Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * These labels are both the GUI field names and the keys read back in setCommonConfig, so
	 * renaming one renames both sides together.
	 */
	private static final String CONFIG_NETSKOPE_URL = "Netskope Tenant Url";
	private static final String CONFIG_NETSKOPE_API_TOKEN = "Netskope Api Token";
	private static final String CONFIG_NETSKOPE_ERROR_TEMPLATE = "Adapter Integration Error Template";
	
	private String configNetskopeUrl;
	private String configNetskopeApiToken;
	private String configErrorTemplate;
	
	protected AbstractNetskopeAdapter() {
		
	}
	
	public String getConfigNetskopeUrl() { return configNetskopeUrl; }
	public String getConfigNetskopeApiToken() { return configNetskopeApiToken; }
	public String getConfigErrorTemplate() { return configErrorTemplate; }
	
	protected void addCommonFields(AdapterConfigurationGuiDescriptor guiDescriptor) {
		TextFieldDescriptor netskopeUrlField = new TextFieldDescriptor(CONFIG_NETSKOPE_URL, "Your organizations Netskope tenant URL. For example, https://tenant.goskope.com");
		netskopeUrlField.addValidator(new RequiredFieldValidator());
		netskopeUrlField.addValidator(new HttpURLValidator());
		
		TextFieldDescriptor netskopeApiTokenField = new TextFieldDescriptor(CONFIG_NETSKOPE_API_TOKEN, "Netskope REST API Token generated for your tenant", true);
		netskopeApiTokenField.addValidator(new RequiredFieldValidator());
		
		TextFieldDescriptor errorTemplateField = new TextFieldDescriptor(CONFIG_NETSKOPE_ERROR_TEMPLATE, "HTML template to display when an error occurs within the adapter. To use default PingFederate error template, enter general.error.page.template.html");
		errorTemplateField.addValidator(new RequiredFieldValidator());
		// Pre-filled for a new configuration; the required validator still rejects an empty value.
		errorTemplateField.setDefaultValue("netskope.prinovio.error.template.html");
		
		guiDescriptor.addField(netskopeUrlField);
		guiDescriptor.addField(netskopeApiTokenField);
		guiDescriptor.addField(errorTemplateField);
	}
	
	/**
	 * Obtains the configuration parameters common to all Adapters.
	 * 
	 * @param configuration
	 * 		Configuration read from PingFederate GUI FieldList
	 */
	protected void setCommonConfig(Configuration configuration) {
		// Each value is kept as entered; the URL is later joined directly with the API path.
		configNetskopeUrl = configuration.getFieldValue(CONFIG_NETSKOPE_URL);
		configNetskopeApiToken = configuration.getFieldValue(CONFIG_NETSKOPE_API_TOKEN);
		configErrorTemplate = configuration.getFieldValue(CONFIG_NETSKOPE_ERROR_TEMPLATE);

		log.debug(configuration);
	}

	/**
	 * Escape a value for a quoted string of a Netskope query: backslash and quote get a backslash
	 */
	protected static String escapeQueryValue(String value) {
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would itself be doubled. Example: a\b'c becomes a\\b'c and then
		// a\\b\'c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
}
