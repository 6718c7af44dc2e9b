package com.melvirel.bre.core.nat;

import com.melvirel.bre.core.actions.RuleAction;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.util.threadpool.Dispatcher;
import com.valmeren.xml.nom.Node;

/**
 * This class is responsible for managing the parallel execution of all the actions.
 */
public class ActionManager
{

    /**
     * Static, so every constructor call replaces the one dispatcher that all instances share.
     */
    private static Dispatcher _dispatcher;

    private static ActionManager actionMngr = null;

    private static final MelvirelLogger _LOGGER = MelvirelLogger.getMelvirelLogger(ActionManager.class);

    private static int minWorkers = 1;

    private static int maxWorkers = 5;

    /**
     * 30 * 60 * 1000 = 1,800,000, which is 30 minutes if the dispatcher reads it as milliseconds.
     */
    private static int monitorPeriod = 30 * 60 * 1000;

    private static String WORK_DISPATCHER_NAME = "Rule Action Work Dispatcher";

    /**
     * Constructor
     * Creates the dispatcher
     * 
     */
    protected ActionManager(int dispatcherQueueSize)
    {
        _dispatcher = new Dispatcher(WORK_DISPATCHER_NAME, minWorkers, maxWorkers,
                dispatcherQueueSize, monitorPeriod);
    }

    /**
     * Uses a fixed queue size of 50000. getInstance never calls this constructor.
     */
    protected ActionManager()
    {
        _dispatcher = new Dispatcher(WORK_DISPATCHER_NAME, minWorkers, maxWorkers, 50000,
                monitorPeriod);

    }

    /**
     * Returns the singleton object of ActionManager
     * 
     * @return ActionManager the singleton object
     */
    public static synchronized ActionManager getInstance(int dispatcherQueueSize)
    {
        // The queue size only matters on the first call. Later calls return the existing instance
        // and ignore the argument.
        if (actionMngr == null)
        {
            actionMngr = new ActionManager(dispatcherQueueSize);
        }
        return actionMngr;
    }

    /**
     * Sets the size of threads pool that the ActionManager will maintain
     * 
     * 
     */
    public void setThreadPoolSize(String threadPoolSize)
    {
        try
        {
            // A string that is not an integer is silently ignored, and the current maximum stays
            // as it was.
            int threadPool = Integer.parseInt(threadPoolSize);
            _dispatcher.setMaxConcurrentWorkers(threadPool);
        }
        catch (Exception e)
        {}
    }

    public void setThreadPoolSize(int threadPoolSize)
    {
        _dispatcher.setMaxConcurrentWorkers(threadPoolSize);
    }
    
    /**
     * Returns the size of thread pool that the ActionManager is currently maintaining
     * 
     * @return String Current threadpool size
     */
    public String getThreadPoolSize()
    {
        return (_dispatcher.getMaxConcurrentWorkers()) + "";
    }

    /**
     * assigns the work to a free thread in the thread pool of actionManager
     * 
     * @param action
     */
    public void execute(RuleAction action)
    {
        // The whole message is serialized only when INFO logging is enabled.
        if(_LOGGER.isEnabled(Severity.INFO))
        {
            _LOGGER.log(Severity.INFO, "Assigning the rule action to a worker : "
            		+ action.getDescription()
                + ";Message:" + Node.writeToString(action.getMessage(), true));
        
        }
        // Hands the action to the dispatcher queue. This method does not run the action itself.
        _dispatcher.addWork(action);
    }
    
    public int getDispatcherQueueSize()
    {
        return _dispatcher.getQueueSize();
    }

}
