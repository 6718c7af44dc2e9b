// Replaces the platform's com.valmeren.util.threadpool.Work. Working replacement: a unit of work
// a Dispatcher runs on one of its workers.
package com.valmeren.util.threadpool;

public interface Work
{
    void execute();
}
