/*
 * Holds the stored busy hour settings, loaded once from two property files under the directory
 * named by the virtuo.home system property: the storedbusyhour defaults, and the vmm defaults,
 * which are used only for tablespace names. getInstance builds one shared instance on first use,
 * and the constructor fails with IllegalStateException if either file cannot be read. Several
 * numeric settings go through setters that reject out-of-range values with
 * IllegalArgumentException, so a bad value in the file also stops construction. After loading,
 * each setting can still be changed through its setter on the shared instance.
 */
package com.valvalia.enterprise.sbh.conf;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.watchmark.common.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SBHConfig
{
    private static SBHConfig instance = null;
    /**
     * The constructor overwrites these initial values, and its property defaults can differ from
     * them; for example, failOneFailAll ends up true when its property is missing.
     */
    private boolean failOneFailAll = false;
    /**
     * No initializer; the constructor always assigns it, defaulting to true.
     */
    private boolean validate;
    private boolean createDailyView = true;
    private boolean createWeeklyView = true;
    private boolean createMonthlyView = true;
    private String executionGrouper = "";
    /**
     * Worker thread count; the default is 1 both here and in the constructor.
     */
    private int numExecutionThreads = 1; // default
    /**
     * Seconds; once loaded, it is between 1 and 3600. The initial 0 never survives construction,
     * because the setter rejects 0.
     */
    private int minimumDataAvailability = 0;
    /**
     * Per-interval late-data thresholds, each kept within 0 to 100 inclusive by its setter; the
     * default is 0 when the property is missing.
     */
    private int minLataDataRecalcDaily = 0;
    private int minLataDataRecalcWeekly = 0;
    private int minLataDataRecalcMonthly = 0;
    private int entityTableColumns = 0;
    private int mergeValueCount = 0;
    /**
     * Class name read as plain text from sbh.datavailaccess.class; this class neither loads nor
     * checks it.
     */
    private String DAAccessClass;  
    /**
     * Tablespace names come from the vmm file, trimmed, with TRAFFIC_SMALL as the default for each
     * interval.
     */
    private String dailyTableSpace = null;
    private String weeklyTableSpace = null;
    private String monthlyTableSpace = null;

    /**
     * Between 1 and 900 after loading; the default is 100.
     */
    private int kpisPerReport = 0;
    
    /**
     * @return Returns the calculateLateData.
     */
    public int getCalculateLateData()
    {
        return calculateLateData;
    }

    
    /**
     * Codes held in calculateLateData; the constructor maps the property text enable, disable and
     * anything else to these three values.
     */
    public static int LATEDATE_ENABLED = 0;
    public static int LATEDATE_DISABLED = 1;
    public static int LATEDATE_INDIVIDUAL = 2;

    /**
     * The field initializers run before the constructor body, so this starts as
     * LATEDATE_INDIVIDUAL and is then replaced by the value mapped from the property.
     */
    private int calculateLateData = LATEDATE_INDIVIDUAL;

    /**
     * @param calculateLateData The calculateLateData to set.
     */
    public void setCalculateLateData(int calculateLateData)
    {
        this.calculateLateData = calculateLateData;
    }

    /**
     * @return Returns the numExecutionThreads.
     */
    public int getNumExecutionThreads()
    {
        return numExecutionThreads;
    }

    /**
     * @param numExecutionThreads The numExecutionThreads to set.
     */
    public void setNumExecutionThreads(int numExecutionThreads)
    {
        this.numExecutionThreads = numExecutionThreads;
    }

    /**
     * @return Returns the executionGrouper.
     */
    public String getExecutionGrouper()
    {
        return executionGrouper;
    }
    /**
     * @param executionGrouper The executionGrouper to set.
     */
    public void setExecutionGrouper(String executionGrouper)
    {
        this.executionGrouper = executionGrouper;
    }
    private SBHConfig()
    {
        // If virtuo.home is unset, System.getProperty returns null and the path becomes
        // "null/conf/storedbusyhour/default.properties", which then fails to open.
        String fileName = System.getProperty("virtuo.home") + "/conf/storedbusyhour/default.properties";

        Properties properties = new Properties();
        try
        {
            File f = new File(fileName);
            FileInputStream stream = new FileInputStream(f);
            try {
                properties.load(stream);
            } finally {
                // Closes the stream even when load throws; that exception then reaches the outer
                // catch.
                stream.close();
            }
         } catch (Exception e)
         {
             e.printStackTrace();
             // Any failure, including a missing or unreadable file, surfaces as
             // IllegalStateException naming the path and the cause's message.
             throw new IllegalStateException ("Failed to load sbh configuration from " + fileName + " " + e.getMessage() );
         }
         
         // Load the VMM configuration
         String vmmFileName = System.getProperty("virtuo.home") + "/conf/vmm/default.properties";
	        
         // Both files are read before any value is applied, so a missing vmm file stops
         // construction even when the storedbusyhour file is fine.
         Properties vmmProperties = new Properties();
         try
         {
             File f = new File(vmmFileName);
             FileInputStream stream = new FileInputStream(f);
             try {
                 vmmProperties.load(stream);
             } finally {
                 stream.close();
             }
          } catch (Exception e)
          {
              e.printStackTrace();
              throw new IllegalStateException ("Failed to load sbh configuration from " + vmmFileName + " " + e.getMessage() );
          }
          

         
         String failOnError = properties.getProperty("valvalia.sbh.update.failonefailall", "true");
         // Only the exact lowercase text true turns the flag on; "True", "yes" or an empty value
         // turn it off. The same rule applies to the four flags below.
         if (failOnError.equals("true")) {
             this.failOneFailAll = true;
         } else {
             this.failOneFailAll = false;
         }
         
         String prop;
         prop = properties.getProperty("valvalia.sbh.update.validate", "true");
         if (prop.equals("true")) {
             this.validate = true;
         } else {
             this.validate = false;
         }

         
         prop = properties.getProperty("valvalia.sbh.create.daily", "true");
         if (prop.equals("true")) {
             this.createDailyView = true;
         } else {
             this.createDailyView = false;
         }
         
         prop = properties.getProperty("valvalia.sbh.create.weekly", "true");
         if (prop.equals("true")) {
             this.createWeeklyView = true;
         } else {
             this.createWeeklyView = false;
         }

         prop = properties.getProperty("valvalia.sbh.create.monthly", "true");
         if (prop.equals("true")) {
             this.createMonthlyView = true;
         } else {
             this.createMonthlyView = false;
         }

         
         // "enable" gives LATEDATE_ENABLED (0) and "disable" gives LATEDATE_DISABLED (1); anything
         // else, including the default "individual" or a misspelling, gives LATEDATE_INDIVIDUAL
         // (2).
         prop = properties.getProperty("valvalia.sbh.calculatelatedata", "individual");
         if (prop.equals("enable")) {
             this.calculateLateData = LATEDATE_ENABLED;
         } else  if (prop.equals("disable")) {
             this.calculateLateData = LATEDATE_DISABLED;
         } else {
             this.calculateLateData = LATEDATE_INDIVIDUAL;
         }

         
         prop = properties.getProperty("valvalia.sbh.grouper", "");
         // An empty string when the property is missing.
         executionGrouper = prop;
         
         prop = properties.getProperty("valvalia.sbh.numthreads", "1");
         // Not trimmed and not range checked, unlike the numeric values below; a value such as "2
         // " makes Integer.valueOf throw NumberFormatException, which is not caught and escapes
         // getInstance.
         numExecutionThreads = Integer.valueOf(prop);

         prop = properties.getProperty("valvalia.sbh.minimum.data.availability", "1");
         // The default is 1 second; a file value of 0, a negative value or anything above 3600
         // makes the setter throw and construction fail.
         setMinimumDataAvailability(Integer.valueOf(prop.trim()));
         
         prop = properties.getProperty("valvalia.sbh.latedata.threshold.daily", "0");
         // The weekly and monthly thresholds below follow the same pattern: trimmed, default 0,
         // and rejected unless between 0 and 100.
         setMinLataDataRecalcDaily(Integer.valueOf(prop.trim()));

         prop = properties.getProperty("valvalia.sbh.latedata.threshold.weekly", "0");
         setMinLataDataRecalcWeekly(Integer.valueOf(prop.trim()));
         
         prop = properties.getProperty("valvalia.sbh.latedata.threshold.monthly", "0");
         setMinLataDataRecalcMonthly(Integer.valueOf(prop.trim()));
         
         // The default names DataAvailabilityAccessImpl in the service package.
         prop = properties.getProperty("sbh.datavailaccess.class", "com.valvalia.enterprise.sbh.service.DataAvailabilityAccessImpl");
         DAAccessClass = prop;
         
         prop = properties.getProperty("valvalia.sbh.entity.table.columns", "300");
         // The default is 300 columns; the setter accepts 5 to 1000.
         setEntityTableColumns(Integer.valueOf(prop.trim()));

         prop = properties.getProperty("valvalia.sbh.kpis.per.report", "100");
         // The default is 100; the setter accepts 1 to 900.
         setKpisPerReport(Integer.valueOf(prop.trim()));

         
         prop = properties.getProperty("valvalia.sbh.merge.values", "300");
         // The default is 300; the setter accepts 5 to 900.
         setMergeValueCount(Integer.valueOf(prop.trim()));

         // Load table space properties from the VMM configuration
         
         prop = vmmProperties.getProperty("valvalia.vmm.tablespace.dbhdata", "TRAFFIC_SMALL");
         // Trimmed before storing, so spaces around the name in the file are dropped.
         setDailyTableSpace(prop.trim());

         prop = vmmProperties.getProperty("valvalia.vmm.tablespace.wbhdata", "TRAFFIC_SMALL");
         setWeeklyTableSpace(prop.trim());

         prop = vmmProperties.getProperty("valvalia.vmm.tablespace.mbhdata", "TRAFFIC_SMALL");
         setMonthlyTableSpace(prop.trim());
        
    }
    
    /**
     * Builds the configuration on the first call and returns the same object after that; if
     * construction throws, instance stays null and the next call reads the files again.
     */
    public static SBHConfig getInstance()
    {
        if (instance == null) {
            instance = new SBHConfig();
        }
        
        return instance;
    }


    /**
     * @return Returns the failOneFailAll.
     */
    public boolean isFailOneFailAll()
    {
        return failOneFailAll;
    }


    /**
     * @param failOneFailAll The failOneFailAll to set.
     */
    public void setFailOneFailAll(boolean failOneFailAll)
    {
        this.failOneFailAll = failOneFailAll;
    }


    /**
     * @return Returns the validate.
     */
    public boolean isValidate()
    {
        return validate;
    }


    /**
     * @param validate The validate to set.
     */
    public void setValidate(boolean validate)
    {
        this.validate = validate;
    }


    /**
     * @return Returns the createDailyView.
     */
    public boolean isCreateDailyView()
    {
        return createDailyView;
    }


    /**
     * @param createDailyView The createDailyView to set.
     */
    public void setCreateDailyView(boolean createDailyView)
    {
        this.createDailyView = createDailyView;
    }


    /**
     * @return Returns the createMonthlyView.
     */
    public boolean isCreateMonthlyView()
    {
        return createMonthlyView;
    }

    /**
     * @param createMonthlyView The createMonthlyView to set.
     */
    public void setCreateMonthlyView(boolean createMonthlyView)
    {
        this.createMonthlyView = createMonthlyView;
    }

    /**
     * @return Returns the createWeeklyView.
     */
    public boolean isCreateWeeklyView()
    {
        return createWeeklyView;
    }
    /**
     * @param createWeeklyView The createWeeklyView to set.
     */
    public void setCreateWeeklyView(boolean createWeeklyView)
    {
        this.createWeeklyView = createWeeklyView;
    }

    
    /**
     * 
     * @return Returns the minimum total data availability in seconds
     */
    public int getMinimumDataAvailability() {
        return minimumDataAvailability;
    }

    /**
     * @return Returns the minLataDataRecalcDaily.
     */
    public int getMinLataDataRecalcDaily()
    {
        return minLataDataRecalcDaily;
    }
    /**
     * @param minLataDataRecalcDaily The minLataDataRecalcDaily to set.
     */
    public void setMinLataDataRecalcDaily(int minLataDataRecalcDaily)
    {
        // Accepts 0 to 100 inclusive; for example, 101 or -1 throws IllegalArgumentException whose
        // text is the localized sbh.config.invalid.recalc message with the interval and the value.
        if (minLataDataRecalcDaily < 0 || minLataDataRecalcDaily > 100) {    
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.recalc", new Object [] { BusyHourInterval.DAILY, new Integer(minLataDataRecalcDaily)});
		    throw new IllegalArgumentException(message.getMessage());
        }
        this.minLataDataRecalcDaily = minLataDataRecalcDaily;
    }
    /**
     * @return Returns the minLataDataRecalcMonthly.
     */
    public int getMinLataDataRecalcMonthly()
    {
        return minLataDataRecalcMonthly;
    }
    /**
     * @param minLataDataRecalcMonthly The minLataDataRecalcMonthly to set.
     */
    public void setMinLataDataRecalcMonthly(int minLataDataRecalcMonthly)
    {
        // Same 0 to 100 rule as the daily threshold, reported with the MONTHLY interval.
        if (minLataDataRecalcMonthly < 0 || minLataDataRecalcMonthly > 100) {    
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.recalc", new Object [] { BusyHourInterval.MONTHLY, new Integer(minLataDataRecalcMonthly)});
		    throw new IllegalArgumentException(message.getMessage());
        }
        this.minLataDataRecalcMonthly = minLataDataRecalcMonthly;
    }
    /**
     * @return Returns the minLataDataRecalcWeekly.
     */
    public int getMinLataDataRecalcWeekly()
    {
        return minLataDataRecalcWeekly;
    }
    /**
     * @param minLataDataRecalcWeekly The minLataDataRecalcWeekly to set.
     */
    public void setMinLataDataRecalcWeekly(int minLataDataRecalcWeekly)
    {
        // Same 0 to 100 rule, reported with the WEEKLY interval.
        if (minLataDataRecalcWeekly < 0 || minLataDataRecalcWeekly > 100) {    
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.recalc", new Object [] { BusyHourInterval.WEEKLY, new Integer(minLataDataRecalcWeekly)});
		    throw new IllegalArgumentException(message.getMessage());
        }
        this.minLataDataRecalcWeekly = minLataDataRecalcWeekly;
    }

    
    /**
     * Set the minimun data availability in seconds 
     * @param minimumDataAvailability in seconds 
     */
    public void setMinimumDataAvailability(int minimumDataAvailability) {
        // Accepts 1 to 3600 inclusive, so 3600 is kept while 0 and 3601 throw; unlike the
        // late-data thresholds, zero is rejected.
        if (minimumDataAvailability > 3600 || minimumDataAvailability <= 0) { 
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.minimum", new Object [] {new Integer(minimumDataAvailability)});
		    throw new IllegalArgumentException(message.toString());
        }
        this.minimumDataAvailability = minimumDataAvailability;
    }

    public String getDAAccessClass() {
        return DAAccessClass;
    }

    public void setDAAccessClass(String accessClass) {
        this.DAAccessClass = accessClass;
    }

    public int getMergeValueCount()
    {
        return mergeValueCount;
    }

    

    public void setMergeValueCount(int mergeValueCount)
    {
        // Accepts 5 to 900 inclusive; for example, 4 or 901 throws.
        if (mergeValueCount > 900 || mergeValueCount < 5) { 
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.mergecount", new Object [] {new Integer(mergeValueCount)});
		    throw new IllegalArgumentException(message.toString());
        }

        this.mergeValueCount = mergeValueCount;
        
    }

    public int getKpisPerReport()
    {
        return kpisPerReport;
    }



    public void setKpisPerReport(int kpisPerReport)
    {
        // Accepts 1 to 900 inclusive; 0 throws.
        if (kpisPerReport > 900 || kpisPerReport < 1) { 
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.kpisperreport", new Object [] {new Integer(kpisPerReport)});
		    throw new IllegalArgumentException(message.toString());
        }
        this.kpisPerReport = kpisPerReport;
        
    }

    /**
     * 
     * @return the number of columns supported for entities
     */
    public int getEntityTableColumns()
    {
        return entityTableColumns;
    }


    /**
     * Set the number of columns for storage of entities up to a maximum of 1000
     * 
     * @param entityTableColumns number of columns to create entities
     */
    public void setEntityTableColumns(int entityTableColumns)
    {
        // Accepts 5 to 1000 inclusive; for example, 4 throws and 1000 is kept.
        if (entityTableColumns > 1000 || entityTableColumns < 5) { 
		    LocalizedMessage message = new LocalizedMessage("sbh.config.invalid.entitycols", new Object [] {new Integer(entityTableColumns)});
		    throw new IllegalArgumentException(message.toString());
        }
        this.entityTableColumns = entityTableColumns;
        
    }


    /**
     * @return Returns the dailyTableSpace.
     */
    public String getDailyTableSpace()
    {
        return dailyTableSpace;
    }


    /**
     * @param dailyTableSpace The dailyTableSpace to set.
     */
    public void setDailyTableSpace(String dailyTableSpace)
    {
        // No trimming or checking here; the constructor trims before it calls this, but direct
        // callers are stored as given.
        this.dailyTableSpace = dailyTableSpace;
    }


    /**
     * @return Returns the monthlyTableSpace.
     */
    public String getMonthlyTableSpace()
    {
        return monthlyTableSpace;
    }


    /**
     * @param monthlyTableSpace The monthlyTableSpace to set.
     */
    public void setMonthlyTableSpace(String monthlyTableSpace)
    {
        this.monthlyTableSpace = monthlyTableSpace;
    }



    /**
     * @return Returns the weeklyTableSpace.
     */
    public String getWeeklyTableSpace()
    {
        return weeklyTableSpace;
    }


    /**
     * @param weeklyTableSpace The weeklyTableSpace to set.
     */
    public void setWeeklyTableSpace(String weeklyTableSpace)
    {
        this.weeklyTableSpace = weeklyTableSpace;
    }

}
