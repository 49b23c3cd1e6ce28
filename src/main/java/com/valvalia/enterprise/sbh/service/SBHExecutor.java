/*
 * Process-wide executor that splits a list of busy-hour definitions into groups, runs each group
 * as an SBHExecutionTask on a fixed-size thread pool, and blocks the caller until every group has
 * finished. The thread count comes from SBHConfig. Groups come from the configured SBHSorter, or
 * from round-robin dealing when no sorter is configured. An inner listener counts down finished
 * tasks and wakes the waiting caller.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jboss.util.threadpool.BasicThreadPool;
import org.jboss.util.threadpool.Task;

public class SBHExecutor {
	/**
	 * Created lazily by getInstance(). The constructor is public, so other instances can still be
	 * made directly.
	 */
	static SBHExecutor sbhExecutor = null;

	private BasicThreadPool threadPool;

	SBHSorter sbhExecutionGrouper = null;

	private final static Logger logger = LogHelper.getLogger(SBHSessionBean.class );

	/*
	 * Singleton Pattern, gets the single instance 
	 */
	public static synchronized SBHExecutor getInstance(){
		if (sbhExecutor == null){
			sbhExecutor = new SBHExecutor();
		}

		return sbhExecutor;
	}

	
	
	public SBHExecutor(){
		threadPool = new BasicThreadPool();
		SBHConfig config = SBHConfig.getInstance();

		int numThreads = config.getNumExecutionThreads();
		logger.info("The number of parallel executions will be" + numThreads);
		// Setting the minimum and maximum to the same value fixes the number of parallel
		// executions.
		threadPool.setMinimumPoolSize(numThreads);
		threadPool.setMaximumPoolSize(numThreads);
		sbhExecutionGrouper = SBHSorterFactory.getSorter();
		if ( sbhExecutionGrouper == null ){
			logger.info("No sorter specified. SBH executions will now be randomly executed by the Thread pool");
		}

	}

	
	public void execute(SBHModelManager modelManager, BusyHourDefinitionList bhList, ExecutionContext context){

		HashMap groups= null;
		if ( sbhExecutionGrouper != null){
			// The sorter's map may be null or empty; both cases are reported below as nothing to
			// execute.
			groups = sbhExecutionGrouper.groupSBHs( bhList);
		}else{

			groups = new HashMap();
			BusyHourDefinition[] bhDefs = bhList.getBusyHourDefinition();
			logger.info("No special sorter specified. Num Defs to sort amongst the threads: " +  bhDefs.length);
			int numThreads = threadPool.getMaximumPoolSize();
			// Round-robin example: 5 definitions and 2 threads give list0 = {0, 2, 4} and list1 =
			// {1, 3}. With fewer definitions than threads, each group holds one definition.
			int index = 0;
			for (int i = 0 ; i < bhDefs.length ; i++ ){
				BusyHourDefinition bhDef  =  bhDefs[i]; 
				String key = "list" + index;
				BusyHourDefinitionList list= null;
				if (groups.containsKey(key)){
					list = (BusyHourDefinitionList)groups.get(key);
				}else{
					list  = new BusyHourDefinitionList();
					groups.put(key, list );
				}
				list.addBusyHourDefinition(bhDef);
				// Wraps the group index so it stays below numThreads.
				if (++index == numThreads){
					index = 0;
				}

			}

		}

		if ( groups == null || groups.size() == 0){
			logger.info("No definitions to execute");
		}else{
			Iterator it = groups.keySet().iterator();

			// The count equals the number of groups and is set before any task is submitted, so no
			// completion can arrive before the count exists.
			SBHTaskListener listener = new SBHTaskListener(groups.size()); 
			while (it.hasNext()){
				Object key = it.next();
				logger.info("Key to list =" +  key );
				BusyHourDefinitionList list = (BusyHourDefinitionList) groups.get(key);
				String taskName = "Task to exceute SBHs ( ";
				for ( int i =0; i< list.getBusyHourDefinitionCount() ;i ++){
					BusyHourDefinition bhDef = list.getBusyHourDefinition(i);
					taskName +=" " + bhDef.getName() + " ";
				}
				taskName += ")";  
				logger.info(taskName);
				// All tasks share the same modelManager and ExecutionContext.
				SBHExecutionTask task = new SBHExecutionTask(modelManager,taskName, list, context);
				task.setTaskListener(listener);

				threadPool.runTask(task);
			}
			// Blocks until every task has reported completion. It returns early if the caller is
			// interrupted, while the tasks keep running.
			listener.waitForTasks();
		}

	}



	private class SBHTaskListener implements TaskListener {
		
		
		 int numTasksRunning = 0;
		
		public SBHTaskListener(int numTasks) {
			
			numTasksRunning = numTasks;
		
		}
		
		
		public void taskFinshed(Task task) {
			synchronized(this)
			{
				// The decrement happens under the listener's lock, so concurrent completions
				// cannot lose a count. notify wakes the single thread in waitForTasks.
				numTasksRunning --;
				if (numTasksRunning == 0) {
					notify();	
				}
			}

		}

		// Blocks until all tasks have finished, or the waiting thread is interrupted
		public void waitForTasks() {
			synchronized(this)  {
				while(numTasksRunning > 0){
					try
					{
						// The loop re-checks the count after each wake-up, so spurious wakeups do
						// no harm. The one-minute timeout only bounds each wait.
						wait(60000); // once per minute we check again
					}
					catch(InterruptedException ie) {Thread.currentThread().interrupt(); return;}
				}
			}
		}

	}
}
