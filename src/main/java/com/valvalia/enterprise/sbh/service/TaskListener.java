package com.valvalia.enterprise.sbh.service;

import org.jboss.util.threadpool.Task;

/**
 * Interface for listening on task finished events.
 *
 */
public interface TaskListener 
{
    /**
     * Call when an individual task is finished
     *
     * @param task the task that has finished
     *
     */
    public void taskFinshed(Task task);
}
