/*
 * Clears RulesetCache entries named in a received refresh message. A non-empty rulegroupid clears
 * that rule group only. Otherwise each templateid is cleared for the message's organization and
 * rule type under the keys "1", "2" and "3". Exceptions are logged, not thrown.
 */
package com.melvirel.bre.net;

import com.melvirel.bre.persistence.xqy.RulesetCache;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

/**
 * Clear the caches when received at the client machine.
 * 
 *
 */
public class RulesetCacheSync
{
  private static RulesetCacheSync _ruleCache = null;
  private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RulesetCacheSync.class);
  /**
   * Construct is private
   * use getInstance() method
   */
  private RulesetCacheSync()
  {
  }

  /**
   * Get the RulesetCacheSync instance.
   * @return RulesetCacheSync Instance
   */
  public static RulesetCacheSync getInstance()
  {
    if (_ruleCache == null)
    {
    	_ruleCache = new RulesetCacheSync();
    
    }
    return _ruleCache;
  }

  /**
   * Clear the cached rulesets named in a refresh message.
   * @param iMessage the received refresh message node
   */
  public void invalidate(int iMessage)
  { 
    int[] alltemplates = null;
    try{
    	// A zero node means nothing was loaded, so there is nothing to read.
    	if(iMessage == 0){
    		return;
    	}
    	
    	String stSender = Node.getAttribute(iMessage,"senderid");
       if (logger.isEnabled(Severity.INFO))
           logger.log(Severity.INFO, "Refreshing Ruleset Cache of .." + stSender +
                        "\n" + Node.writeToString(iMessage, true));
       // A missing or empty rulegroupid gives "" and falls through to the per-template clearing.
       String  ruleGroupId = Node.getDataWithDefault(Find.firstMatch(iMessage,"?<refreshRulesetCache><rulegroupid>"),"");
      
       if(!ruleGroupId.equals("")){
    	   RulesetCache.clear(ruleGroupId);
    	   return;
       }
       
       alltemplates = Find.match(iMessage,"?<refreshRulesetCache><templateid>");
       // A missing ruletype or organization becomes an empty string, which is still passed to
       // RulesetCache.clear.
       String ruleType = Node.getDataWithDefault(Find.firstMatch(iMessage,"?<refreshRulesetCache><ruletype>"),"");
       String org = Node.getDataWithDefault(Find.firstMatch(iMessage,"?<refreshRulesetCache><organization>"),"");
       
       for(int i=0; i < alltemplates.length ; i++){
    	   String templateID = Node.getDataWithDefault(alltemplates[i], "");
    	   RulesetCache.clear(templateID, org, ruleType,"1");
    	   RulesetCache.clear(templateID, org, ruleType,"2");
    	   RulesetCache.clear(templateID, org, ruleType,"3");
       }
    }
    catch (Exception e)
    {
    	 if (logger.isEnabled(Severity.ERROR))
             logger.log(Severity.ERROR, e);
    }
  }
}
