/*
 * Thread-pool task that runs a batch of busy-hour definitions one after another, all for the
 * context's period, through one SBHServiceManager. That manager is released when the batch ends,
 * even on failure. A failure in one definition is logged and the loop moves on to the next. When
 * the pool reports completion, the task tells its listener, which lets the submitter count
 * finished tasks. The other pool callbacks do nothing, and timeouts, priority and wait type are
 * all zero.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;

import org.apache.log4j.Logger;
import org.jboss.util.threadpool.Task;

public class SBHExecutionTask implements Task {

	BusyHourDefinitionList SBHs;
	String description;
	/**
	 * Logs under SBHSessionBean's category, not this class's.
	 */
	private final static Logger logger = LogHelper.getLogger(SBHSessionBean.class );
	private TaskListener listener;
	private ExecutionContext context;

	private SBHModelManager modelManager;

	public SBHExecutionTask(SBHModelManager modelManager, String description,  BusyHourDefinitionList SBHs,  ExecutionContext context) {
		this.SBHs = SBHs;
		this.description = description;
		this.modelManager = modelManager;
		// Rejected at construction because execute() reads the period from the context.
		if ( context == null){
			throw new IllegalStateException(" Cnntext is null");
		}
		this.context = context;
	}

	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	public void accepted(long arg0) {

	}

	public void completed(long arg0, Throwable arg1) {
		
		// setTaskListener must be called before the task is submitted, since this line
		// dereferences the listener without a null check.
		listener.taskFinshed(this);

	}

	public void execute() {
		SBHServiceManager serviceManager = null;
		try {
			serviceManager = new SBHServiceManager(modelManager);
			BusyHourDefinition[] bhDefs = SBHs.getBusyHourDefinition();

			logger.info(Thread.currentThread().toString() + " Starting task " +  description);
			for ( int i = 0; i< bhDefs.length; i ++){
				try { 
					BusyHourDefinition bhDef = bhDefs[i];
					logger.info(Thread.currentThread().toString() + " " + description
							+ ", starting SBH calculation for  " + bhDef.getName());

					// Every definition in the batch uses the same period from the shared context.
					serviceManager.runSBH(bhDef, context.getPeriod());
					logger.info(Thread.currentThread().toString() + " " + description
							+ " finished succesfully for SBH " + bhDef.getName());

				} catch( Exception e ) {                    
                    logger.info(Thread.currentThread().toString() + " Error ocurred in  " +  description,e );
				}
			}

		} catch (Exception e) {
			// Catches failures outside the per-definition loop, such as building the service
			// manager or reading the definition array.
			logger.info( Thread.currentThread().toString() + " Error ocurred in  " +  description, e);			 
		} finally   {
			if ( serviceManager != null){
				serviceManager.release();
			}
		}
		logger.info(Thread.currentThread().toString() + " Finished " +  description);
	}

	public long getCompletionTimeout() {

		return 0;
	}

	public int getPriority() {

		return 0;
	}

	public long getStartTimeout() {
		return 0;
	}

	public int getWaitType() {

		return 0;
	}

	public void rejected(long arg0, Throwable arg1) {

	}

	public void started(long arg0) {

	}

	public void stop() {

	}

}
