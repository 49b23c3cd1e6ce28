/*
 * Runs busy-hour reports through the report service on one JDBC connection. init stores the
 * connection and reads the first day of the week, so it must be called before either calculate
 * method. Each calculation builds an hourly ("h") report context for the entity, attaches the
 * WmBusyHour determiner, adds fields and time intervals, and runs it. A ReportException whose
 * cause has the localized key "report.nodata" is swallowed; any other is rethrown. The firstReport
 * flag lets only the first successful calculation after construction or reset() ask for
 * timestamps.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.prospect.common.dao.GetStartOfWeekDAO;
import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;
import com.watchmark.prospect.enterpriseRP.api.ReportContext;
import com.watchmark.prospect.enterpriseRP.api.ReportException;
import com.watchmark.prospect.enterpriseRP.api.ReportService;
import com.watchmark.prospect.enterpriseRP.api.ReportServiceFactory;
import com.watchmark.prospect.enterpriseRP.impl.ReportContextImpl;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportingPipelineAccessImpl implements ReportingPipelineAccess {

  private Connection conn =  null;
  
	 /**
	  * Stays -1 until init() reads the real value; it is passed to every report context.
	  */
	 int firstDayOfWeek = -1;

  private boolean firstReport = true;

  /**
   * Package-private, so instances are created from this package, for example through
   * ReportingPipelineAccessFactory's reflective newInstance.
   */
  ReportingPipelineAccessImpl() {
    super();
  }

  private final static Logger logger = LogHelper
      .getLogger(ReportingPipelineAccessImpl.class);

  public void init(Connection conn) {
    this.conn = conn;
    firstDayOfWeek = GetStartOfWeekDAO.execute(conn);
  }

  public void calculateSBHValues(final String entity,
      final List kpis,
      final List periods, final WmBusyHour determiner) {
    ReportServiceFactory reportServiceFactory = new ReportServiceFactory();
    ReportService reportService = reportServiceFactory.createServiceInstance();
    ReportContext context = reportService.getNewReportContext(conn, entity,
        "h", firstDayOfWeek);
    context.setType("report_context_sbh_value");
    // The cast assumes the service returns ReportContextImpl. Any other context type fails here
    // with ClassCastException.
    ReportContextImpl contextImpl = (ReportContextImpl) context;
    // Only the first report since construction or reset() adds timestamps; later reports in the
    // same run leave them off.
    contextImpl.setAddTimestamps(firstReport);
    contextImpl.getDetails().setBusyHour(determiner);
    for (Iterator kpiIterator = kpis.iterator(); kpiIterator.hasNext();) {
      FieldInfo kpi = (FieldInfo) kpiIterator.next();
      // Every element of kpis must be a FieldInfo. Unlike calculateBusyHour, the column name is
      // passed as well.
      contextImpl.addSBHVField(kpi.getEntity().entityName(), kpi.getFieldName(),
          kpi.getVendorType(), kpi.getColumnName());
    }

    int size = periods.size();
    for (int i = 0; i < size; i++) {
      SBHPeriod period = (SBHPeriod) periods.get(i);
      // All periods become intervals of a single report run, not one run per period.
      context.addInterval(period.getStart(), period.getEnd());
    }
    try {
      reportService.run(context);
    }
    catch (ReportException re) {
      // An empty result is not an error here, so the caller goes on to the next calculation.
      if (re.getCause() instanceof LocalizedException) {
        LocalizedException le = (LocalizedException) re.getCause();
        if (!le.getKey().equals("report.nodata")) {
          throw re;
        }
      } else {
        throw re;
      }
    }

    // This is reached only on success or on no-data. A rethrown exception leaves firstReport
    // unchanged, so the next report still adds timestamps.
    firstReport = false;
  }

  public void calculateBusyHour(final String entity,
      final List fieldNames,
      SBHPeriod period, final WmBusyHour determiner) {

    ReportServiceFactory reportServiceFactory = new ReportServiceFactory();
    ReportService reportService = reportServiceFactory.createServiceInstance();
    ReportContext context = reportService.getNewReportContext(conn,
                                entity,
                                "h",
                                firstDayOfWeek);
    context.setType("report_context_sbh");
    ReportContextImpl contextImpl = (ReportContextImpl) context;
    contextImpl.getDetails().setBusyHour(determiner);
    for (Iterator fndIterator = fieldNames.iterator(); fndIterator.hasNext();) {
      FieldInfo fni = (FieldInfo)fndIterator.next();
      context.addField(fni.getEntity().entityName(), fni.getFieldName(), fni.getVendorType() );
    }
    // Unlike calculateSBHValues, this covers exactly one period.
    context.addInterval(period.getStart(), period.getEnd());
    try {
      reportService.run(context);
    }catch (ReportException re){
      if (re.getCause() instanceof LocalizedException){
        LocalizedException le = (LocalizedException)re.getCause();
        if (!le.getKey().equals("report.nodata")){
          throw re;
        }else{
          //ignore
        }
      }else{
        throw re;
      }
    }
    // Clearing the flag here means a later calculateSBHValues call in the same run will not add
    // timestamps.
    firstReport = false;
  }


  public void reset() {
	  // Call between runs so that the next calculateSBHValues adds timestamps again.
	  firstReport = true;
  }
}
