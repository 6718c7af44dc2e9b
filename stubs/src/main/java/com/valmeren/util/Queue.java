// Replaces the vendor platform's com.valmeren.util.Queue (plain stand-in): a blocking FIFO
// queue; a capacity of 0 means unbounded.
package com.valmeren.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Queue
{
    private final BlockingQueue<Object> queue;

    public Queue(int capacity)
    {
        queue = capacity > 0 ? new LinkedBlockingQueue<>(capacity) : new LinkedBlockingQueue<>();
    }

    /** Adds an object, waiting while a bounded queue is full. */
    public void put(Object o)
    {
        try
        {
            queue.put(o);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes the oldest object, waiting until there is one; null when interrupted. */
    public Object get()
    {
        try
        {
            return queue.take();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
