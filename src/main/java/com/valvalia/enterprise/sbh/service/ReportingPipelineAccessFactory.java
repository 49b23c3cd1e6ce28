package com.valvalia.enterprise.sbh.service;

public class ReportingPipelineAccessFactory {

	private static final String SYS_VAR_RPACCESS_CLASS = "sbh.reportingaccess.class"; //$NON-NLS-1$
	
	
	
	/**
	  * Creates a new instance of the configured ReportingPipelineAccess implementation.
	  *
	  */
	 public static synchronized ReportingPipelineAccess getInstance() {
	  
	  String clName=System.getProperty(SYS_VAR_RPACCESS_CLASS,"com.valvalia.enterprise.sbh.service.ReportingPipelineAccessImpl");
	   
	  try {
	   
	      // Instantiate implementation of ReportingPipelineAccess
	   return (ReportingPipelineAccess) Class.forName(clName).newInstance();

	  } catch (Exception e) {
	   throw new IllegalStateException("Failed to instatiate "+clName); //$NON-NLS-1$

	  } 
	 }
}
