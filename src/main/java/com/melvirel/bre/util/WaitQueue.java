package com.melvirel.bre.util;

import com.melvirel.bre.exceptions.TimeOutException;

import java.util.LinkedList;

/**
 * The WaitQueue class is a first-in first-out queue on which a caller can wait,
 * optionally with a timeout, until an object is available.
 */
public class WaitQueue
{
	/** 
	 * maximum number of milliseconds to wait, -1 for no limit
	 */
    private long _lTimeout;
    
    /** 
     * list to hold set of values in the form of queue
     */
    private LinkedList _liQueue;
    
    /**
     * Default Constructor
     * 
     */
    public WaitQueue()
    {
        // A timeout of -1 makes remove wait without limit.
        this(-1);
    }
    
    /**
     * Constructor that creates a new instance of WaitQueue
     * 
     * @param lTimeOut
     *            the maximum number of milliseconds to wait for requests
     */
    public WaitQueue(long lTimeOut)
    {  
    	// If the timeout period is negative use -1 as no waiting period
        _lTimeout = lTimeOut >= 0 ? lTimeOut : -1;
        _liQueue = new LinkedList();
    }
    
    /**
     * puts a set of tokens(Object) into the queue.
     * 
     * @param oObject
     *            The request to add to the queue.
     */
    public synchronized void add(Object oObject)
    {
        // Objects go in at the head and leave from the tail in remove, which keeps the order
        // first-in first-out.
        _liQueue.addFirst(oObject);
        // This wakes one waiting thread for each object added.
        notify();
    }
   
    
    /**
     * Removes the top most Object from the queue if available. If there is no
     * request in the queue this method waits until a request arrives in the queue
     * 
     * @return the next request.
     * 
     * @exception InterruptedException
     *                Thrown when a waiting thread is interrupted.
     * @exception TimeOutException
     *                When the method waited longer than the allowed time for
     *                requests.
     */
    public synchronized Object remove() throws InterruptedException, TimeOutException
    {
        if (_liQueue.size() == 0)
        {
        	// If there is no request wait until a request arrives
            if (_lTimeout >= 0)
            {
                // Only do a correction if a timeout period is set
                if (_lTimeout == 0)
                    throw new TimeOutException();
                boolean boAvailable = false;
                long lWaited = 0;
                do
                {
                    long lTime = System.currentTimeMillis();                  
                    // Waits only for the time still left. For example, with a 1000 ms timeout and
                    // a wakeup after 400 ms on an empty queue, the next wait is 600 ms. A timeout
                    // of 0 does not wait at all.
                    wait(_lTimeout - lWaited);
                    boAvailable = _liQueue.size() > 0;
                    if (!boAvailable)
                    {
                        // No transaction arrived so check if waiting period ended
                    	lWaited =  lWaited + (System.currentTimeMillis() - lTime);
                        if (lWaited >= _lTimeout)
                            throw new TimeOutException();
                    }
                }
                while (!boAvailable);
            } 
            else
            {
                do
                {
                    wait();
                    // Loop required because at the same moment when the wait() ends
                    // there could be another thread trying to get a transaction.
                }
                while (_liQueue.size() == 0);
            }
        }
        return _liQueue.removeLast();
    }

    /**
     * Indicates how many requests are currently in the queue.
     * 
     * @return the current queue size.
     */
    public synchronized int size()
    {
        return _liQueue.size();
    }

    /**
     * Checks whether the given object is in the queue.
     * 
     * @param oObject
     * @return true if the queue contains the object
     */
    public synchronized boolean contains(Object oObject)
    {
        return _liQueue.contains(oObject);
    }
    
    /**
     * get the current Queue size .
     * 
     * @return size of the value WaitQueue.
     */
	public int getSize() 
	{
		// Not synchronized itself, but size() is.
		return this.size(); 
	}
}
