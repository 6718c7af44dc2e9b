/*
 * Gives access to one shared RuleActionFactoryImpl, created when the class loads, through
 * getInstance.
 */
package com.melvirel.bre.core.actions;

public abstract class RuleActionFactory
  {
    private static final RuleActionFactory RAFACTORY =
      new RuleActionFactoryImpl();

    public static RuleActionFactory getInstance()
      {
        return RAFACTORY;
      }

    public abstract RuleAction createRuleAction(
      int actionNode,
      int objectsNode,
      String user);

  }
