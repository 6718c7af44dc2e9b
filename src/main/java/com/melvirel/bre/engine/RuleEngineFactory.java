package com.melvirel.bre.engine;

import com.melvirel.bre.core.RuleEngineImpl;
import com.melvirel.bre.core.nat.ExpressionInterpreterImpl;
import com.melvirel.bre.persistence.RuleRepositoryImpl;
import com.melvirel.bre.repository.Configuration;
import com.melvirel.bre.repository.RuleRepository;

/**
 * Generic interface for creating rule engine instances, this should be used to create all engine
 * related instances.
 *
 *
 */
public class RuleEngineFactory {

	/**
	 * Package-private and not final, so code in this package can reach it without the lock that
	 * getInstance holds.
	 */
	static RuleEngineFactory ruleEngineFactory;

	private RuleEngineFactory() {
	}

	/**
	 * Returns the instance of the <code>RuleEngineFactory</code>.
	 *
	 * @return RuleEngineFactory
	 */
	public static synchronized RuleEngineFactory getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one factory.
		if (ruleEngineFactory == null){
			ruleEngineFactory = new RuleEngineFactory();
		}
		return ruleEngineFactory;
	}

	/**
	 * Returns the rule engine instance lookup the datasource identified by configuration. The
	 * engine initalizes the new <code>RuleRepository</code> instance and uses it for
	 * fetching the rules and rulesets from the persistence.
	 *
	 * @param configuration
	 * @return RuleEngine
	 */
	public RuleEngine createRuleEngine(Configuration configuration) {
		// A new engine is built on every call; nothing is cached here.
		return new RuleEngineImpl(configuration);
	}

	/**
	 * Returns the rule repository based on the configuration given.
	 *
	 * @param configuration
	 * @return RuleRepository
	 * @throws Exception
	 */
	public RuleRepository createRuleRepository(Configuration configuration)
	throws Exception {
		// A new repository is built on every call; nothing is cached here.
		return new RuleRepositoryImpl(configuration);
	}

	/**
	 * Returns the rule engine instance, this method does not lookup any datasource, the
	 * identification of the configuration of the <code>RuleRepository</code> is properly
	 * initialized and its corresponding persistence is available.
	 *
	 * @param ruleRepository
	 * @return RuleEngine
	 */
	public RuleEngine createRuleEngine(RuleRepository ruleRepository) {
		// Uses the given repository as is, so engines made here can share one repository.
		return new RuleEngineImpl(ruleRepository);
	}

	/**
	 * Returns the expression interpreter.
	 *
	 * @return ExpressionInterpreter
	 */
	public ExpressionInterpreter getExpressionInterpreter() {
		// Unlike the engines, the interpreter comes from ExpressionInterpreterImpl.getInstance
		// instead of being constructed here.
		return ExpressionInterpreterImpl.getInstance();
	}
}
