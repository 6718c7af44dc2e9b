package com.melvirel.bre.ws;

import com.melvirel.bre.deployment.DeploymentHandler;
import com.melvirel.bre.persistence.DBTransaction;
import com.melvirel.bre.persistence.RuleRepositoryManager;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.SOAPTransaction;

/**
 * One instance is created per SOAP transaction. Each instance opens its own repository database
 * transaction, even when the request is a runtime request.
 */
public class RuleServiceTransaction implements ApplicationTransaction {
	/**
	 * implementation type BRE2 which is used for rule repository management
	 * operations
	 */
	public static final String IMPL_BRE_RRM = "BRE2";

	/**
	 * implementation type BREENGINE which is used for runtime operations
	 */
	public static final String IMPL_BRE_ENGINE = "BREENGINE";
	
	/**
	 * implementation type BREDEPLOY which is used for deployment operations
	 */
	public static final String IMPL_BRE_DEPLOYMENT = "BREDEPLOY";

	/**
	 * DB Transaction reference
	 */
	private DBTransaction dbTransaction = null;

	/**
	 * User organization DN of the requested user
	 */
	private String _user = null;
	
	/**
	 * Represents the implementation type for the request.
	 */
	private String implType = IMPL_BRE_RRM;
	
	/**
	 * Deployment handler instance.
	 */
	private DeploymentHandler deploymentHandler = null;

	/**
	 * get the user from Soap transaction Create database transaction instance
	 * 
	 * @param soapTransaction
	 */
	public RuleServiceTransaction(SOAPTransaction soapTransaction, DeploymentHandler deploymentHandler) {
		// The organizational user is captured once, here, and passed to the repository and
		// deployment handlers.
		_user = soapTransaction.getUserCredentials().getOrganizationalUser();
		dbTransaction = RuleRepositoryManager.getInstance()
				.createTransaction();
		this.deploymentHandler = deploymentHandler;
	}

	/**
	 * Commit the db transaction
	 */
	public void commit() {
		dbTransaction.commit();
	}

	/**
	 * Abort the db transaction
	 */
	public void abort() {
		dbTransaction.abort();
	}

	/**
	 * This method remembers the implementation type and checks it. If it is
	 * BRE2, BREDEPLOY or BREENGINE, then return true else false
	 * 
	 * @param implementationType
	 * @return boolean - true if the implementation type is supported
	 */
	public boolean canProcess(String implementationType) {
		// The type is recorded even when it is unsupported, so process() depends on canProcess
		// having been called first.
		implType = implementationType;
		return (IMPL_BRE_RRM.equals(implementationType) || IMPL_BRE_DEPLOYMENT.equals(implementationType) || IMPL_BRE_ENGINE.equals(implementationType));
	}

	/**
	 * This method takes the request and invokes the method that is supposed to
	 * handle it. The result is appended to the response body
	 * 
	 * @param request
	 * @param response
	 * @return boolean
	 */
	public boolean process(BodyBlock request, BodyBlock response) {
		// Returns false when a deployment failed, so that its transaction is rolled back. An
		// implType that matches none of the branches produces no response content.
		boolean continueTransaction = true;
		if (IMPL_BRE_RRM.equals(implType)) {
			RuleRepositoryManager.getInstance().getResponse(request, response,
					dbTransaction, _user);
		} else if (IMPL_BRE_DEPLOYMENT.equals(implType)) {
			// Deployment requests use the write connection of this transaction's database
			// transaction.
			continueTransaction = !deploymentHandler.processRequest(request, response, _user, dbTransaction.getWriteConnection());
		} else if (IMPL_BRE_ENGINE.equals(implType)) {
			RuleRuntimeRequestHandler.processRequest(request, response);
		}
		return continueTransaction;
	}
}
