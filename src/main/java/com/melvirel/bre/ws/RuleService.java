package com.melvirel.bre.ws;

import com.melvirel.bre.deployment.DeploymentHandler;
import com.melvirel.bre.exceptions.ConfigurationException;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.util.RuleXPathUtil;
import com.valmeren.management.IManagedComponent;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.Processor;
import com.valmeren.soap.SOAPTransaction;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * This class interfaces as many transactions as requested.
 */
public class RuleService extends ApplicationConnector {
	/**
	 * Management reference to get the configuration xml node
	 */
	private IManagedComponent managedComponent = null;
	/**
	 * Logging reference
	 */
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleService.class);
	/**
	 * Configuration for this deployed processor
	 */
	private Configuration configuration = null;
	/**
	 * Super doc is used as the default document for get data types from the
	 * Schema.
	 */
	public static Document SUPER_DOC = null;

	// / Name of the soap processor.
	public String soapPocessorName = null;
	/**
	 * Instance of deployment handler.
	 * 
	 */
	private DeploymentHandler odeploymentHandler = null;
	static {
		// These prefix bindings are global to RuleXPathUtil. They must exist before any XPath such
		// as "self::re:ApplyRules/re:objects" is evaluated.
		RuleXPathUtil.addNameSpaceBinding("re","http://schemas.melvirel.com/ruleengine/4.2");
		RuleXPathUtil.addNameSpaceBinding("ra","http://schemas.melvirel.com/ruleadmin/4.2");
		RuleXPathUtil.addNameSpaceBinding("rd","http://rules/commontypes");
		RuleXPathUtil.addNameSpaceBinding("melvirel","http://schemas.melvirel.com/1.0/isvpackage");
		RuleXPathUtil.addNameSpaceBinding("SOAP","http://schemas.xmlsoap.org/soap/envelope/");
	}


	/**
	 * Method to initialize the service
	 * 
	 * @param processor
	 *            SOAP processor reference
	 */
	public void open(Processor processor) {

		super.open(processor);
		if (logger.isEnabled(Severity.INFO)) {
			logger.log(Severity.INFO,"Initializing the rule repository management processor");
		}
		managedComponent = getManagedComponent();
		// the name of the soap processor in which the component is
		// deployed.
		soapPocessorName = processor.getConnector().getMiddleware().getName();
		int configurationNode = getConfiguration();


		if (logger.isEnabled(Severity.DEBUG)) {
            logger.log(Severity.DEBUG, "Configuration : "
                    + Node.writeToString(configurationNode, true));
        }

		// The configuration is built before the repository is initialized, because the repository
		// receives it.
		configuration = new Configuration(configurationNode, managedComponent);

		try {
			// If initialization fails, it is logged as FATAL and rethrown as a RuntimeException,
			// so open does not complete. In that case SUPER_DOC and the deployment handler are
			// never set.
			RuleRepositoryManager.initialize(configuration);
			if (logger.isEnabled(Severity.INFO)) {
	            logger.log(Severity.INFO, "RuleRepositoryManager initialized");
	        }
			SUPER_DOC = processor.getDocument();
		} catch (ConfigurationException e) {
			logger.log(Severity.FATAL,
			"Failed to initialize the Rule Repository", e);
			throw new RuntimeException(e);
		} catch (Exception e) {
			logger.log(Severity.FATAL,
					"Failed to initialize the Rule Repository", e);
			throw new RuntimeException(e);

		}
		// The single handler created here is shared by every transaction created later.
		odeploymentHandler = new DeploymentHandler();
	}

	/**
	 * Method to create a Rule Service transaction instance
	 * 
	 * @param soapTransaction
	 * @return Application transaction reference
	 */
	public ApplicationTransaction createTransaction(
			SOAPTransaction soapTransaction) {
		return new RuleServiceTransaction(
				soapTransaction, odeploymentHandler);
	}

	/**
	 * Shutdown the service
	 * 
	 * @param processor
	 *            SOAP processor reference
	 */
	public void close(Processor processor) {
		if (logger.isEnabled(Severity.INFO)) {
			logger.log(Severity.INFO, "Shutting down the Rule Repository Service");
		}
	}
}
