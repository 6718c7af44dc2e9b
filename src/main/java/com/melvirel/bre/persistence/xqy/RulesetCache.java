/*
 * Caches Ruleset objects in a static Hashtable keyed by the concatenation of template ID, org
 * context, type and event, and loads misses from the database through RuleManager over a pooled
 * read connection. getRuleset is the entry point: it loads on first use or on a miss, reloads an
 * entry whose expiry time has passed, and hands back a clone. A second static table maps each
 * rule-group ID to the cache keys of the rulesets that hold a rule of that group, so
 * clear(ruleGroupId) can evict every ruleset that group touches. Both tables are created lazily by
 * the first put, and getRuleset, dropRuleset and both clear methods are synchronized on the class.
 */
package com.melvirel.bre.persistence.xqy;

import com.melvirel.bre.base.Rule;
import com.melvirel.bre.base.Ruleset;
import com.melvirel.bre.repository.IRule;
import com.valmeren.applicationconnector.sql.DBConnectionPool;
import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.soap.SOAPFault;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RulesetCache 
{

    /**
     * Maps a cache key string to its Ruleset; it stays null until putRuleset runs for the first
     * time.
     */
    static private Hashtable templatesAndTypes = null;

    // contains the vector of all the cache keys of rulesets that use a particular rule-group
    static private Hashtable rulegroupsAndRulesets = null;

    private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RulesetCache.class);

    /**
     * PutRuleset
     * 
     * @return true if the ruleset was put in the cache
     */
    static private synchronized boolean putRuleset(String templateID, String orgContext, String type,String event,
            Ruleset ruleset)
    {
        // Rejects any null part and any key that is already present, and reports both cases by
        // logging and returning false rather than throwing, so the existing entry stays in place.
        try 
        {
        		if (logger.isEnabled(Severity.INFO)) {
        			logger.log(Severity.INFO,"Putting in Ruleset object in to cache . params template id : "+ templateID +" type : "+type);
        		}
            if (null == type || null == templateID || null==orgContext || null==event) {
                throw new Exception("Invalid arguments");
            }

            // Each part is trimmed and the parts are joined with no separator, so template "T1",
            // context "ORG", type "RULE" and event "3" give the key "T1ORGRULE3".
            String key = templateID.trim() + orgContext.trim() + type.trim() + event.trim();
            if (null == templatesAndTypes) {
                templatesAndTypes = new Hashtable();
            }
            else if (null != templatesAndTypes.get(key)) {
                throw new Exception("Rule set for specified type exists !");
            }
            templatesAndTypes.put(key, ruleset);
            
            // The rule-group index is filled only after the entry is stored, so clear(ruleGroupId)
            // can later find this key.
            populateRuleGroupsOfRuleSet(key,ruleset);
            return true;
        }
        catch (Exception e) {
            if(logger.isEnabled(Severity.ERROR))
            {
                logger.log(Severity.ERROR, "Failed to put Ruleset in cache", e);
            }
            return false;
        }
    }

    /**
     * loadRuleset
     * 
     * @return
     * @throws com.valmeren.soap.SOAPFault 
     * @parm templateID - String
     * @parm type - String
     */
    static private Ruleset loadRuleset(String templateID, String orgContext, String ruleType,int event, DBConnectionPool _connectionPool) throws SOAPFault
    {
        // Reads the rule rows, builds a Ruleset from them and caches it before returning it,
        // including an empty Ruleset when no rows come back.
        Ruleset oRuleset = null;
        Rule ruleset[] = null;
        WCPDBConnection readConnection = null;
        if(logger.isEnabled(Severity.INFO))
        {
            logger.log(Severity.INFO," Getting  Ruleset object from DB . params template id : "+ templateID +" type : "+ruleType);
        }
        try  {
            // The connection is handed back to the pool in the finally block, whether or not the
            // read succeeds.
            readConnection = _connectionPool.getReadConnection();
            ruleset = RuleManager.getRulesetFromDB(templateID, orgContext, ruleType, event, readConnection);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new SOAPFault("Exception in loadRuleset", ex.toString());
        }
        finally {
            _connectionPool.putReadConnection(readConnection);
        }
        // The expiry time is taken from the raw rule array before that array is turned into the
        // Vector and then the Ruleset.
        long lExpTime = RuleManager.getRulesetExpiryDate(ruleset);
        Vector vRuleset = RuleManager.getRulesetVector(ruleset);
        if(null!=vRuleset) 
        {    
            oRuleset =  new Ruleset(RuleManager.getRulesetArray(vRuleset));
        }
        if(null!=oRuleset) 
        {
            oRuleset.setExpiryTime(lExpTime);
            // The event is passed as its decimal string, so 3 becomes "3" and matches the key that
            // getRuleset builds; the return value of putRuleset is not checked.
            putRuleset(""+templateID, orgContext, ruleType,""+event, oRuleset);
        }
        else
        {    
            //create an empty ruleset-object
            oRuleset = new Ruleset();
            // RuleManager.MAX means no usable expiry was found, and in that case the empty Ruleset
            // keeps its default expiry time.
            if(lExpTime!=RuleManager.MAX){ //  set ruleset-object expiry-time if found valid expiry time in db 
                oRuleset.setExpiryTime(lExpTime);
            }
            putRuleset(""+templateID,  orgContext, ruleType,""+event, oRuleset);
        }
        return oRuleset;
    }

    /**
     * getRuleset
     * 
     * @return 
     * @parm templateID - String
     * @parm type - String
     * @throws Exception 
     */
    static synchronized public Ruleset getRuleset(String templateID, String orgContext, String type, int event,DBConnectionPool _connectionPool) throws Exception
    {
        // An event of 0 is rejected. An expired entry is evicted and reloaded from the database.
        // The caller gets getClone() of the cached object, not the cached object itself.
        Ruleset oRuleset = null;
        if(logger.isEnabled(Severity.INFO))
        {
            logger.log(Severity.INFO," Getting  Ruleset object from cache . params template id : "+ templateID +" type : "+ type);
        }
        // orgContext is not checked here, but a null orgContext makes putRuleset refuse the entry,
        // so the loaded object is returned without being cached.
        if (null == type || templateID==null || event==0) {
            throw new Exception("Parameters to read rule found to be null ! \n templateID " +templateID + "\n type" +type+ "\n event" +event);
        }

        // Before the first put the table is null. Loading once creates it unless the put fails, so
        // the lookup below runs only when nothing was loaded here.
        if (null == templatesAndTypes) {
            if(logger.isEnabled(Severity.INFO)) {
                logger.log(Severity.INFO," Ruleset cache not ready, do first read");
            }
            oRuleset = loadRuleset(templateID, orgContext, type, event, _connectionPool);
        }
        // Unlike putRuleset, this key does not trim templateID or orgContext, so a lookup hits
        // only when those two parts carry no surrounding whitespace.
        StringBuffer key = new StringBuffer();
        key.append(templateID);
        key.append (orgContext);
        key.append(type.trim());
        // The int event is appended as its decimal digits, so 3 becomes "3", the same form
        // loadRuleset uses.
        key.append(event);
        if (null == oRuleset)
            oRuleset = (Ruleset)templatesAndTypes.get(key.toString());

        if (null == oRuleset) {
            
        	if(logger.isEnabled(Severity.INFO)) {
                logger.log(Severity.INFO," Object not in cache ,read from DB");					 
            }
        	oRuleset = loadRuleset(templateID, orgContext, type, event, _connectionPool);
        }
        else {
            if(logger.isEnabled(Severity.INFO)) {
                logger.log(Severity.INFO,"Ruleset objet from cache : " + oRuleset);
            }
        }

        // If the expiry time is 1000 and the clock reads 1500, the entry is evicted through clear
        // using the same parts and then read again from the database; an expiry equal to now also
        // counts as expired.
        long systime = System.currentTimeMillis();
        long expiryTime =oRuleset.getExpiryTime();
        if(null != oRuleset && expiryTime <= systime) {
            clear(templateID + "" , orgContext, type, event +"");
            oRuleset = loadRuleset(templateID, orgContext, type, event, _connectionPool);
        }
        if(null!= oRuleset){
            oRuleset =oRuleset.getClone();
        }
        return oRuleset;
    }

    /**
     * get
     * 
     * @return 
     * @parm ruleKey - String
     */
    synchronized public static Ruleset get(String ruleKey)
    {
        return null;
    }

    /**
     * drop all rules maped under templat ID
     */
    synchronized public static void dropRuleset( String templateId, String orgContext) {      
      // Does nothing when no entry has been cached yet.
      if(null == templatesAndTypes || 0 ==templatesAndTypes.size()) {
          return;          
      }      
      Enumeration keys = templatesAndTypes.keys();
      while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          // The match is by untrimmed prefix and covers every type and event: templateId "T1" with
          // orgContext "ORG" removes both "T1ORGRULE3" and "T1ORGRULE4".
          if(key!=null && key.length()>0 &&  key.startsWith(templateId+ orgContext) ) {
              Ruleset ruleset=(Ruleset)templatesAndTypes.remove(key);
              // Each removed Ruleset has cleanup() called once it is out of the table.
              ruleset.cleanup();
          }
      }
    }

    /**
     * Overloaded method clear
     * 
     * @parm templateID - String
     * @parm type - String
     */
    synchronized public static void clear(String templateID, String orgContext, String type, String event)
    {
        // Any exception, such as the one a null part raises, is caught and ignored, so a bad
        // argument makes this call do nothing.
        try {
            String key = null;
            Object oCachedRuleset = null;
            if (null != templatesAndTypes) {
                // The key is built with the same trimming as putRuleset, so it addresses exactly
                // the entry that putRuleset stored.
                key = templateID.trim() + orgContext.trim() + type.trim() + event.trim();                
                if (null != (oCachedRuleset = templatesAndTypes.get(key))) {
                    templatesAndTypes.remove(key);
                    ((Ruleset)oCachedRuleset).cleanup();
                }
            }
        }
        catch (Exception e) {
            ;
        }
    }
    /**
     * Overloaded method clear for rule group
     * 
     * @parm ruleGroupId - String
     */
    synchronized public static void clear(String ruleGroupId)
    {
        try {            
        	Object oTemplateKeys = null;
            if (null != rulegroupsAndRulesets) {                
                if (null != (oTemplateKeys = rulegroupsAndRulesets.get(ruleGroupId))) {
                	// The group's mapping is removed first, and then each listed key is evicted; a
                	// key already evicted elsewhere yields null and is skipped by the check below.
                	rulegroupsAndRulesets.remove(ruleGroupId);
                	Vector vTemplateKeys = (Vector)oTemplateKeys;
                	// Other groups' Vectors may still list these keys; clearing such a group later
                	// finds no entry for them and simply skips them.
                	for(int i=0; i<vTemplateKeys.size();i++){
                		String key = (String)vTemplateKeys.get(i);
                		Ruleset oCachedRuleset = (Ruleset)templatesAndTypes.get(key);
                		templatesAndTypes.remove(key);
                		if(oCachedRuleset !=null) {
                			oCachedRuleset.cleanup();
                		}
                	}
                }
            }
        }
        catch (Exception e) {
            ;
        }
    }
    /*
     * populate the rule group that the rule set is using
     */
    static private void populateRuleGroupsOfRuleSet(String key ,Ruleset oRuleset)
    {
    	// For a ruleset keyed K with rules in groups 7, 7 and 9, the index ends up as "7" to [K]
    	// and "9" to [K].
    	IRule rules[]= oRuleset.getRules();
    	// The index is created here even when the ruleset has no rules, and that is how it comes
    	// into being on the first put.
    	if(null==rulegroupsAndRulesets) {
        	rulegroupsAndRulesets	= new Hashtable();
        }
    	if(rules== null) {
    		return;
    	}
    	String stRuleGroupID = null;
		for(int i=0;i<rules.length;i++){
			stRuleGroupID = String.valueOf(rules[i].getRuleGroupID());
			if(stRuleGroupID != null){
				Object oTemplateKeys = null;
				Vector vTemplateKeys = null;
				if(null != (oTemplateKeys=rulegroupsAndRulesets.get(stRuleGroupID))){					
					vTemplateKeys = (Vector)oTemplateKeys;
					// Several rules of the same group add the key only once.
					if (vTemplateKeys.contains(key)){
						continue;
					} else {
						vTemplateKeys.add(key);
						 rulegroupsAndRulesets.put(stRuleGroupID,vTemplateKeys);
					}					
				} else { // first key for this rule group
					vTemplateKeys = new Vector();
					vTemplateKeys.add(key);
					rulegroupsAndRulesets.put(stRuleGroupID,vTemplateKeys);
				}
					
					 
			}			
		}
    }
    /**
     * destroy
     * 
     * @return void
     */
    public void finalize()
    {

    }

    /**
     * main
     * 
     * @return void
     */
    public static void main(String args[])
    {

    }
}
