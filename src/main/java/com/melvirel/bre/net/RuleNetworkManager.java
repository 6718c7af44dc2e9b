package com.melvirel.bre.net;

import com.valmeren.applicationconnector.sql.WCPDBConnection;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;

import java.util.Vector;

/**
 * Coordinate and Initialize Rule Service Send out notifications on the network
 * <p>Title: RuleNetworkManager.java</p>
 * <p>Description:Singleton class.</p>
 */
public class RuleNetworkManager {

    /**
     * The manager has no instance fields; all state is static and shared process-wide.
     */
    private static RuleNetworkManager SINGLETON = new RuleNetworkManager();
    /**
     * The Vector allows duplicates, so a listener added twice is called twice for each message.
     */
    private static Vector oMessageListenerList = new Vector();

		
	private static ISyncHandler oCurrentSyncHandler;
	private static MelvirelLogger logger = MelvirelLogger.getMelvirelLogger(RuleNetworkManager.class);
	/** Flag indicating if the synch up component has been initialized.  */
	private static boolean bInitialized = false;
	
	
    private RuleNetworkManager() {
    	
    }

    /**
     * Returns the current instance of the manager in a process.
     * This is a Singleton class.
     * @return The RuleNetworkManager instance of this process
     */
    public static RuleNetworkManager getInstance() {
        return SINGLETON;
    }
    
    public void addMulticastMessageListener(MulticastMessageListener p_oMulticastMessageListener){
    	oMessageListenerList.add(p_oMulticastMessageListener);    	
    }

    
    /**
     * This does nothing until initNetwork has installed a sync handler, so messages published
     * before that are not sent.
     */
    public static void publishToNetwork(String p_stMessage){
    	if(oCurrentSyncHandler != null)
    		oCurrentSyncHandler.publishToNetwork(p_stMessage);

    }
    
    /**
     * Setup runs at most once per process. A missing sync-up configuration leaves bInitialized
     * false so a later call tries again; any other failure is logged and rethrown.
     */
    public void initNetwork(WCPDBConnection dbconnection) throws Exception {
		if (!bInitialized)
		{
			RuleSyncUpManager oRuleSyncUpManager = RuleSyncUpManager.getInstance();

			try {
				oRuleSyncUpManager.initNetwork(dbconnection);
				bInitialized = true;
			} catch (SyncUpNotConfiguredException oSyncException) {
				// No sync. up configuration. Ignore and assume the library
				// is not needed.
				oSyncException.printStackTrace();
				bInitialized = false;
			} catch (Exception oException) {
				if (logger.isEnabled(Severity.ERROR)) {
					logger.log(Severity.ERROR,
							"Exception while trying to initialize the syncup network");
					logger.log(Severity.ERROR, oException);
				}
				//Re-throw the exception
				throw oException;
			}
			// The receiving thread is started only after setup and subscription succeeded, and at
			// most once.
			if(bInitialized)
			{
				oCurrentSyncHandler = oRuleSyncUpManager;
				Thread oNetworkThread = new Thread(oCurrentSyncHandler);
				//Start the receiving thread
				oNetworkThread.start();
			}
		}
	}

    /**
     * RuleSyncUpManager reads this list from its receiving thread for every message.
     */
    protected static Vector getListenerList()
    {
    	return oMessageListenerList;
    }
    public static boolean bRuleNetwork = true;
}
