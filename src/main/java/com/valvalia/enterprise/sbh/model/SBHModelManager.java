package com.valvalia.enterprise.sbh.model;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.valvalia.enterprise.sbh.model.persist.SBHDTO;
import com.valvalia.enterprise.sbh.model.persist.SBHDefinitionDAO;
import com.valvalia.enterprise.sbh.model.persist.SBHDefinitionDDL;
import com.valvalia.enterprise.sbh.model.persist.SBHStatusDTO;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.EntityTablesMapping;
import com.valvalia.enterprise.sbh.util.FieldHelper;
import com.valvalia.enterprise.sbh.util.FieldInfo;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHDefaultEntityTableCreatorImpl;
import com.valvalia.enterprise.sbh.util.SBHDefaultRolloverTableCounterImpl;
import com.valvalia.enterprise.sbh.util.SBHDefaultTableResolverImpl;
import com.valvalia.enterprise.sbh.util.SBHEntityParser;
import com.valvalia.enterprise.sbh.util.SBHFieldInfoTableColumnAppender;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNamingUtils;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.enterprise.sbh.util.SBHUUIDResolver;
import com.valvalia.sbh.BusyHourAttributes;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourDefinitionType;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.sbh.LastRun;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.StatusList;
import com.valvalia.sbh.types.RankType;
import com.valvalia.util.uuid.UUIDCache;
import com.valvalia.util.uuid.impl.BusyHourUUIDCache;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.exolab.castor.types.Date;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Main Java interface to access Stored BusyHour definitions
 *   
 */
public class SBHModelManager 
implements SBHModelInterface {   
  private SBHXMLModelHandler xmlHandler = null;
  private static final Logger logger = LogHelper.getLogger(SBHModelManager.class);
  private SBHConfig config = SBHConfig.getInstance();

  // 1 = fail if exists, 2 = ignore if exists, 0 = update if exists
  private int actionIfExists = EXISTS_FAIL;
  
  public SBHModelManager() {
    logger.info("Creating model manager");
    init(); 
  }

  private void init() {
    // create the converter helper
    xmlHandler = new SBHXMLModelHandler(BusyHourDefinitionList.class);
  }
  
  /**
   * Pass in the xml and the stored busy hour definitions
   * found in THIS xml are UPDATED in the database.
   *   
   * The busy hour definition must already exist, if it doesn't an 
   * SBHNotFoundException is thrown.
   * 
   * @param conn
   * @param userID
   * @param xmlAsString
   * @return BusyHourDefinitionList
   */
  public BusyHourDefinitionList updateSBH(Connection conn,
      int userID,
      String xmlAsString,
      String identifier) throws SBHModelException, SBHNotFoundException {
    logger.info("Updating the SBH definitions in "+identifier);
    BusyHourDefinitionList busyList = null;
    Exception caughtException = null;
    try {
      // create Java model from the xml string
      busyList = (BusyHourDefinitionList)xmlHandler.stringToModel(xmlAsString);
    } catch (MarshalException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    }

    if (caughtException != null) {
      logger.error("Failed to update the stored busy hour definitions in "+identifier,caughtException);
      logger.error(xmlAsString);
      Object[] params = {identifier, caughtException.getLocalizedMessage()};
      
      logger.error("Invalid SBH definition found in file"+identifier+". Cause : "+caughtException.getMessage(),caughtException);
      SBHModelException newEx = new SBHModelException("sbh.import.file.invalid",params, caughtException);
      throw newEx;      
    }

    // do the actual update. With a java model
    updateSBH(conn,userID, busyList, identifier);
    return busyList;
  }

  /**
   * Pass in the BusyHourDefinitionList and the stored busy hour 
   * definitions found in THIS object are UPDATED in the database.
   *   
   * The busy hour definition must already exist, if it doesn't an 
   * SBHNotFoundException is thrown.
   * @param conn
   */
  public void updateSBH(Connection conn, 
      int userID, 
      BusyHourDefinitionList busyList,
      String identifier) throws SBHModelException, SBHNotFoundException {
    List messages = new ArrayList();
    boolean errorOccured = false;
    
        
    SBHEntityParser entityParser = new SBHEntityParser(busyList);
    UUIDCache uuidCache = new BusyHourUUIDCache(conn,
                                        entityParser.getEntities());
    SBHDefaultTableResolverImpl tableResolver = new SBHDefaultTableResolverImpl(SBHConfig.getInstance().getEntityTableColumns());
    tableResolver.setEntityTableCreator(SBHDefaultEntityTableCreatorImpl.createNew(conn));
    tableResolver.setRolloverCounter(new SBHDefaultRolloverTableCounterImpl(conn));   

    // get a list of the busy hour definitions in the model
    SBHUUIDResolver uuidResolver = new SBHUUIDResolver(uuidCache,tableResolver);
    BusyHourDefinition[] list = busyList.getBusyHourDefinition();
    for (int indx=0; indx<list.length; indx++) {
      BusyHourDefinition def = list[indx];
      try {
        updateSBH(conn,userID,def,uuidResolver);
      } catch (SBHModelException e) {
        // if we are failing on first error or our busyList is a list of 1 then fail
        if (config.isFailOneFailAll() || list.length == 1) {
          throw e;
        }
        errorOccured=true;
        messages.add(e.getLocalizedMessage());
      }
    }
    
    if (errorOccured) {
      Object[] params = {identifier,
          ""+messages.size(),
          ""+list.length};
      throw new SBHModelException(messages, 
                         "sbh.update.multiple.failed", 
                         params);
    }

    uuidCache.flush();
  }

  public BusyHourDefinitionList createSBH(Connection conn, 
      int userID, 
      String xmlAsString,
      String identifier) throws SBHModelException, SBHAlreadyExistsException {
    logger.info("Creating the SBH definitions in "+identifier);
    BusyHourDefinitionList busyList = null;
    Exception caughtException = null;
    try {
      // create Java model from the xml string
      busyList = (BusyHourDefinitionList)xmlHandler.stringToModel(xmlAsString);
    } catch (MarshalException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    }

    if (caughtException != null) {
      logger.error("Failed to create the stored busy hour definitions in "+identifier,caughtException);
      logger.error(xmlAsString);
      Object[] params = {identifier, caughtException.getLocalizedMessage()};
      SBHModelException newEx = new SBHModelException("sbh.import.file.invalid",params, caughtException);
      throw newEx;      
    }

    // do the actual create. With a java model
    createSBH(conn,userID, busyList, identifier);
    return busyList;
  }

  public void createSBH(Connection conn, 
      int userID, 
      BusyHourDefinitionList busyList, 
      String identifier) throws SBHModelException, SBHAlreadyExistsException {
    // get a list of the busy hour definitions in the model
    BusyHourDefinitionType[] list = busyList.getBusyHourDefinition();
    
    // we may get multiple errors. All of our errors are of type SBHModelException
    List messages = new ArrayList();
    boolean errorOccured = false;
    
    WmProspectDictionary dictionary = null;
    FieldHelper helper = null;
    try {
      dictionary = new WmProspectDictionary(conn);
      helper = new FieldHelper(conn,dictionary);
    } catch (SQLException sqle) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"create"}, sqle);
    } catch (WmDictionaryException wde) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"create"}, wde);
    }
    SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn,
                                                          dictionary,
                                                          helper);
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    SBHEntityParser entityParser = new SBHEntityParser(busyList);
    UUIDCache uuidCache = new BusyHourUUIDCache(conn,
                                                entityParser.getEntities());
    
    SBHDefaultTableResolverImpl tableResolver = new SBHDefaultTableResolverImpl(SBHConfig.getInstance().getEntityTableColumns());
    tableResolver.setEntityTableCreator(SBHDefaultEntityTableCreatorImpl.createNew(conn));
    tableResolver.setRolloverCounter(new SBHDefaultRolloverTableCounterImpl(conn));   

    SBHUUIDResolver uuidResolver = new SBHUUIDResolver(uuidCache, tableResolver);    
    BusyHourDefinitionType def = null;
    for (int indx=0; indx<list.length; indx++) {
      def = list[indx];
      try {
        createSBH(conn,
                  dictionary,
                  helper,
                  definitionDAO,
                  definitionDDL,
                  userID,
                  def,
                  uuidResolver);
      } catch (SBHModelException e) {
        // if we are failing on first error or our busyList is a list of 1 then fail
        if (config.isFailOneFailAll() || list.length == 1) {
          throw e;
        }
        errorOccured=true;
        messages.add(e.getLocalizedMessage());
      }
    }
    
    if (errorOccured) {
      Object[] params = {identifier,
                         ""+messages.size(),
                         ""+list.length};
      throw new SBHModelException(messages, 
                         "sbh.create.multiple.failed", 
                         params);
    }

    uuidCache.flush();
  }  
    
  /**
   * export the Values from a stored busy hour
   * @param conn
   * @param userID
   * @param sbhName
   * @param interval
   * @param timeScope
   * @return string containing the values in CSV format
   * @throws SBHModelException
   */
  public String exportSBHValue(Connection conn,
                             int userID,
                             String sbhName,
                             BusyHourInterval interval,
                             SBHPeriod timeScope) throws SBHModelException {
    //check if sbh exists
    BusyHourDefinitionList list = listSBH(conn,userID,sbhName);
    if (list.getBusyHourDefinition().length <= 0) {
      throw new SBHNotFoundException(sbhName);
    }
    WmProspectDictionary dictionary = null;
    FieldHelper helper = null;
    try {
      dictionary = new WmProspectDictionary(conn);
      helper = new FieldHelper(conn,dictionary);
    } catch (SQLException sqle) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"export values"}, sqle);
    } catch (WmDictionaryException wde) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"export values"}, wde);
    }

    SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn,
                                                          dictionary,
                                                          helper);
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    BusyHourDefinition def = list.getBusyHourDefinition(0);

    WmEntity focal = null;
    try {
      focal = dictionary.findEntity(def.getFocalEntity());
    } catch (WmDictionaryException wmde) {
      logger.error(wmde);
      throw new SBHModelException("sbh.export.values.failed",
          new Object[] {sbhName, wmde.getLocalizedMessage() }, wmde);
    }
    logger.info("Exporting the SBH values for "+sbhName);
    StringBuffer buf = new StringBuffer();
    try {
      // lets get the fields used in this busy hour definition
      List fields = helper.getAllBhValueFields(def);

      // add the table column information to the determiner and busy hour value fields
      SBHFieldInfoTableColumnAppender tableColAppender = new SBHFieldInfoTableColumnAppender(conn);
      tableColAppender.appendTableColumnInformation(def,fields);

      // the hashmap will be <entity name, field list>
      Map entityFields = new HashMap();      
      
      // we allow stored busy hours to not have any fields. In which case to
      // get the latest busy period for that Stored busy hour we need to get its
      // focal entity
      if (fields.size() == 0) {
        entityFields.put(def.getFocalEntity(),new ArrayList());
      } else {
        // build up a list of BusyHourValues grouped by entity name
        int size = fields.size();
        for (int i=0; i<size; i++) {
          FieldInfo field = (FieldInfo)fields.get(i);

          // does this entity exist in our entityFields already
          List entityFieldList = (List)entityFields.get(field.getEntity().entityName());
          if (entityFieldList == null) {
            entityFieldList = new ArrayList();
            entityFields.put(field.getEntity().entityName(), entityFieldList);
          }
          entityFieldList.add(field);
        }
      }
      Iterator iter = entityFields.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        List fieldList = (List) entry.getValue();
        
        // ok we want to build up the select
        String select = definitionDDL.getSelectStatement(sbhName,
                                                        fieldList,
                                                        interval,
                                                        timeScope,
                                                         focal,def.getRollup());
        // ok we should append the view select
        List exportedData = definitionDAO.exportView(select,
                                     sbhName,
                                     interval,
                                     timeScope,
                                     conn);
  
        Iterator it = exportedData.iterator();
        if (def.getRollup()) {
          buf.append("\n").append(focal.entityName()).append("\n");
        } else {
          buf.append("\n").append(entry.getKey()).append("\n");
        }
        while (it.hasNext()) {
          List row = (List) it.next();
          Iterator it2 = row.iterator();
          while (it2.hasNext()) {
            String value = (String) it2.next();
            buf.append(value);
            if (it2.hasNext()) buf.append(",");
          }
          buf.append("\n");
        }
      }
    } catch (SQLException e) {
      logger.error("Failed to export the SBH values for "+sbhName,e);
      SBHModelException newEx = new SBHModelException("sbh.export.values.failed",
          new Object[] {sbhName, e.getLocalizedMessage() },
          e);
      throw newEx;      
    }catch (WmDictionaryException wde) {
      logger.error("Failed to export the SBH values for "+sbhName,wde);
      SBHModelException newEx = new SBHModelException("sbh.export.values.failed",
          new Object[] {sbhName, wde.getLocalizedMessage() },
          wde);
      throw newEx;      
    }
    return buf.toString();
  }

  /**
   * Method that returns all Stored busy hours matching the specified searchKey as a string
   * @param conn
   * @param userID
   * @param searchKey key used to search for sbh
   * @return a string of the xml
   * @throws SBHModelException
   */
  public String exportSBH(Connection conn,
                                  int userID,
                                  String searchKey,
                                  String identifier) throws SBHModelException {
    logger.info("Exporting the SBH definitions that match ["+searchKey+"] to the file ["+identifier+"]");
    String retStr = "";
    BusyHourDefinitionList list = listSBH(conn,userID,searchKey);
    WmProspectDictionary dictionary = null;
    FieldHelper helper = null;
    try {
      dictionary = new WmProspectDictionary(conn);
      helper = new FieldHelper(conn,dictionary);
    } catch (SQLException sqle) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"export"}, sqle);
    } catch (WmDictionaryException wde) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"export"}, wde);
    }

    for (int indx=0; indx<list.getBusyHourDefinitionCount(); indx++) {
      BusyHourDefinitionType def = list.getBusyHourDefinition(indx);
      try {
        validateSBH(conn,dictionary,helper,def,true);
      } catch (SBHModelException e) {
        logger.error("While validating a SBH model "+def.getName()+"on export ",e);
      }
      
    }
    
    Exception caughtException = null;
    if (list.getBusyHourDefinition().length <= 0) {
      throw new SBHNotFoundException(searchKey);
    }
    try {
      retStr = xmlHandler.modelToString(list);
    } catch (ValidationException e) {
      caughtException = e;
    } catch (MarshalException e) {
      caughtException = e;
    } catch (IOException e) {
      caughtException = e;
    } 
    
    if (caughtException != null) {
      logger.info("Failed to export the SBH definitions that match ["+searchKey+"] to the file ["+identifier+"]",caughtException);
      SBHModelException newEx = new SBHModelException("sbh.search.error",
                                  new Object[] {searchKey, caughtException.getLocalizedMessage() },
                                  caughtException);
      throw newEx;      
    }
    return retStr;
  }

  /**
   * Returns a BusyHourDefinitionList which contains all busy hours matching
   * the searchContraint.
   * 
   */
  public BusyHourDefinitionList listSBH(Connection conn,
                                    int userID,
                                    String searchKey) throws SBHModelException {

    logger.info("Searching for SBH definitions matching searchKey "+searchKey);

    BusyHourDefinitionList returnedList = null;
    Exception caughtException = null;
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);

    try {
      List list = definitionDAO.selectSBHDefinitions(searchKey,conn);

      if (list == null) 
        throw new IllegalStateException("readSBHDefinitions returned a null  list");
      
      // create the returned model
      Iterator it= list.iterator();
      returnedList = new BusyHourDefinitionList();
      while (it.hasNext()) {
        // get the object from the database
        SBHDTO info = (SBHDTO)it.next();
        // convert it to BusyHourDefinitionList
        BusyHourDefinitionList singleDefList = 
                 (BusyHourDefinitionList)xmlHandler.stringToModel(info.getSbhDefinition());
        // there should only be 1
        if (singleDefList.getBusyHourDefinitionCount() > 1) 
          throw new IllegalStateException("Expected to find only one definition stored "+
                                          "in the clob for each SBH");
        // get the single definition
        BusyHourDefinition singleDef = singleDefList.getBusyHourDefinition(0);        
        // set the last updated date in the busy hour attributes from the stored record
        singleDef.getBusyHourAttributes().setLastUpdated(new Date(info.getLastUpdated()));
        // update the status values from the info object/ database. All the other
        // fields are contained in the clob
        populateStatus(singleDef, info);
        returnedList.addBusyHourDefinition(singleDef);
      }
    } catch (SQLException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    } catch (MarshalException e) {
      caughtException = e;
    } catch (Exception e) {
      caughtException = e;
    }

    if (caughtException != null) {
      logger.error("Failed to search for "+searchKey,caughtException);
      SBHModelException newEx = new SBHModelException("sbh.search.error",
                                  new Object[] {searchKey, caughtException.getLocalizedMessage() },
                                  caughtException);
      throw newEx;      
      
    }
    return returnedList;
  }

  /**
   * get the last run definition for a SBH from the database
   * @param conn
   * @param userID
   * @param sbhName
   * @return the last run definition, or null if there is none
   * @throws SBHModelException
   */
  public BusyHourDefinition getLastRunDef(Connection conn,
      int userID,
      String sbhName) throws SBHModelException {
    logger.info("Searching for last run definition for SBH "+sbhName);
    BusyHourDefinition lastRunDef = null;
    Exception caughtException = null;
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    try {
      String lastRunDefStr = definitionDAO.getLastRunDef(sbhName,conn);

      // there may not be a last run definition for the SBH
      if (lastRunDefStr != null && lastRunDefStr.length() > 0) {
        // convert it to BusyHourDefinitionList
        BusyHourDefinitionList singleDefList = 
          (BusyHourDefinitionList)xmlHandler.stringToModel(lastRunDefStr);
        // there should only be 1
        if (singleDefList.getBusyHourDefinitionCount() > 1) 
          throw new IllegalStateException("Expected to find only one definition stored "+
          "in the clob for each SBH");
        // get the single definition
        lastRunDef = singleDefList.getBusyHourDefinition(0);        
      }
    } catch (SQLException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    } catch (MarshalException e) {
      caughtException = e;
    }

    if (caughtException != null) {
      logger.error("Failed to search for "+sbhName,caughtException);
      SBHModelException newEx = new SBHModelException("sbh.search.error",
                                  new Object[] {sbhName, caughtException.getLocalizedMessage() },
                                  caughtException);
      throw newEx;            
    }
    return lastRunDef;
  }

  /**
   * store the last run definition for a SBH in the database
   * @param conn
   * @param userID
   * @param sbhName
   * @param lastRunDef
   * @throws SBHModelException
   */
  public void updateLastRunDef(Connection conn,
      int userID,
      String sbhName,
      BusyHourDefinition lastRunDef) throws SBHModelException {
    logger.info("Updating the last run definition for  SBH "+sbhName);
    Exception caughtException = null;
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    try {
        // convert it to BusyHourDefinitionList
        BusyHourDefinitionList singleDefList = new  BusyHourDefinitionList();
        singleDefList.addBusyHourDefinition(lastRunDef);
        String defStr = xmlHandler.modelToString(singleDefList);
        definitionDAO.updateLastRunDef(sbhName,defStr,conn);
    } catch (SQLException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    } catch (MarshalException e) {
      caughtException = e;
    } catch (IOException e) {
      caughtException = e;
    }
    
    if (caughtException != null) {
      logger.error("Failed to update the last run definition for  SBH "+sbhName,caughtException);
      SBHModelException newEx = new SBHModelException("sbh.search.error",
                                  new Object[] {sbhName, caughtException.getLocalizedMessage() },
                                  caughtException);
      throw newEx;            
    }
    
  }



  /**
   * method that deletes a single busy hour or multiple busy hours from the database
   * @param conn
   * @param searchKey 
   * @throws SBHModelException
   */
  public void deleteSBH(Connection conn,
                                int userID,
                                String searchKey ) throws SBHModelException, SBHNotFoundException {
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    try {
      int result = definitionDAO.deleteSBHDefinition(searchKey,conn);
      if (result <= 0) throw new SBHNotFoundException(searchKey);
    } catch (SQLException e) {
      logger.error("Failed to delete SBH "+searchKey,e);
      SBHModelException newEx = new SBHModelException("sbh.delete.failed",
          new Object[] {searchKey, e.getLocalizedMessage() },
          e);
      throw newEx;      
    }
  }
  

  /**
   * validate that a SBH defintion is ok. Called from create, update and export
   *  
   * - check the focal entity exists in the dictionary
   * - get the WmEntity for determiner entity from the dictionary
   * - get the FieldInfo for the determiner, using localization code from the helper
   *   If get get back null, fail
   * - get the FieldInfo for the busy hour values using the same technique
   *   If get get back null, fail 
   * 
   * validate the simple name is what comes from the resolver
   * 
   * @param conn
   * @param dictionary
   * @param helper
   * @param def
   * @param updateField
   * @return the fields used by the definition
   * @throws SBHModelException
   */
  private List validateSBH(Connection conn, 
                   WmProspectDictionary dictionary,
                   FieldHelper helper, 
                   BusyHourDefinitionType def,
                   boolean updateField) throws SBHModelException {
    // determiner elements of the busy hour definition type
    String focalEntityName = def.getFocalEntity();
    String sbhName  = def.getName();

    ArrayList fields = new ArrayList();

    Exception caughtException = null;

   
    try {

      // check the Focal WmEntity exists
      try {
        dictionary.findEntity(focalEntityName);
      } catch (WmEntityNotFoundException e) {
        logger.warn("Failed to validate the SBH definition"+def.getName()+" Focal entity not found "+focalEntityName);
        throw new SBHModelException("sbh.validation.focal.nonexistant",
                                    new Object[] {sbhName, focalEntityName},
                                    null);      
      }
      
      // validate the determiner field 
      validateDeterminer(dictionary,
                 helper,
                 sbhName,
                 def,
                 fields,
                 updateField);
                 
      validateBusyValues(dictionary,
                 helper,
                 sbhName,
                 def,
                 fields,
                 updateField); 
    } catch (WmDictionaryException e) {
      caughtException = e;
    } catch (SQLException e) {
      caughtException = e;
    } catch (SBHModelException e) {
      logger.error("Validation failed for: "+sbhName,e);
      if (config.isValidate()) { 
        throw e;
      } else {
        logger.info("Not validating Stored busy Hour definition. Validation is turned off");
      }
    } 

    if (caughtException != null) {
      logger.info("Failed to validate the SBH definition"+def.getName(),caughtException);
      throw new SBHModelException("sbh.validation.failed",
                                  new Object[] {sbhName,caughtException.getLocalizedMessage()},
                                  caughtException);
    }
    return fields;
  }

  /**
   * pull out determiner information and validate
   * @throws SBHModelException
   */
  private void validateDeterminer(WmProspectDictionary dictionary,
                     FieldHelper helper, 
                     String sbhName,
                     BusyHourDefinitionType def,
                     ArrayList fields,
                     boolean updateField) 
    throws WmDictionaryException, SBHModelException, SQLException {
    
    String determinerEntity = def.getBusyHourDeterminer().getEntity();
    String determinerField = def.getBusyHourDeterminer().getFieldName();
    String determinerFieldUUID = def.getBusyHourDeterminer().getTpFieldId();    
    // validate the determiner
    WmEntity entity = null;
    try {
      entity = dictionary.findEntity(determinerEntity);
    } catch (WmEntityNotFoundException e) {
      logger.warn("Failed to validate the SBH definition"+def.getName()+" Determiner entity not found "+determinerEntity);
      throw new SBHModelException("sbh.validation.determiner.nonexistant",
                                  new Object[] {sbhName, determinerEntity},
                                  null);      
    }
    
    FieldInfo detField = helper.findField(determinerField, 
                                          determinerFieldUUID,
                                          entity,
                                          def.getFocalEntity(),
                                          def.getRollup());
    if (detField == null) {
      logger.warn("Failed to validate the SBH definition [" +
                  def.getName()+"]. Determiner field not found " + determinerField);

      String nameToPrint = determinerField;
      if (determinerField == null || determinerField.length() == 0) 
        nameToPrint = determinerFieldUUID;
      throw new SBHModelException("sbh.validation.determiner.field.nonexistant",
                                  new Object[] {sbhName, 
                                                nameToPrint, 
                                                determinerEntity},
                                  null);      
    }
    if (detField.isPeg()) def.getBusyHourDeterminer().setTpFieldId(detField.getUuid());    
    
    if (detField.isPeg()) def.getBusyHourDeterminer().setTpFieldId(detField.getUuid());    
 
    
    def.getBusyHourDeterminer().setFieldName(validateFieldName(sbhName,
                                                              determinerEntity,
                                                              determinerField, 
                                                              determinerFieldUUID, 
                                                              detField,
                                                              updateField));
    if (! def.getFocalEntity().equals(determinerEntity)) {
      detField.setRollup(true);
    }
    fields.add(detField);    
  }

  /**
   * get the busy  values and validate
   * @throws SBHModelException
   */
  private void validateBusyValues(WmProspectDictionary dictionary,
                     FieldHelper helper, 
                     String sbhName,
                     BusyHourDefinitionType def,
                     ArrayList fields,
                     boolean updateField) 
    throws WmDictionaryException, SBHModelException, SQLException {
    
     // we can have 0 busy hour values
    BusyHourValues bhValues = def.getBusyHourValues();
    if (bhValues == null) {
      logger.info("There are no values defined for "+sbhName);
      return;
    }
      
    ArrayList valueFields = new ArrayList();
    
    
    // validate the busy hour values
    BusyHourValue[] values = bhValues.getBusyHourValue();
    for (int indx=0; indx<values.length; indx++) {
      BusyHourValue value = values[indx];

      String kpiEntity = value.getEntity();
      String kpiField = value.getFieldName();
      String kpiFieldUUID = value.getTpFieldId();
      WmEntity busyEntity = null;
      // validate that the busy hour values entities exist in the dictionary      
      try {
        busyEntity = dictionary.findEntity(kpiEntity);
      } catch (WmEntityNotFoundException e) {
        logger.info("Failed to validate the SBH definition"+def.getName()+" Busy value entity not found "+kpiEntity);
        throw new SBHModelException("sbh.validation.busyvalue.entity.nonexistant",
                                    new Object[] {sbhName, kpiEntity},
                                    null);      
      }

      // validate that the busy hour values fields exist in the database
      FieldInfo busyField = helper.findField(kpiField, 
                                             kpiFieldUUID,
                                             busyEntity,
                                             def.getFocalEntity(),
                                             def.getRollup());
      
      if (busyField == null) {
        logger.info("Failed to validate the SBH definition"+def.getName()+". Busy value field not found "+kpiField);
        // if no simple name was given, report the field id instead
        String nameToPrint = kpiField;
        if (kpiField == null || kpiField.length() == 0) nameToPrint = kpiFieldUUID;        
        throw new SBHModelException("sbh.validation.busyvalue.field.nonexistant",
                                    new Object[] {sbhName, 
                                                  nameToPrint, 
                                                  kpiEntity},
                                    null);      
      }
      if (busyField.isPeg()) value.setTpFieldId(busyField.getUuid());
      // check against the simpleName we get from the dictionary
      value.setFieldName(validateFieldName(sbhName,kpiEntity,kpiField,kpiFieldUUID,busyField,updateField));
      
      // we don't allow duplicate values
      if (valueFields.contains(busyField)) {
        throw new SBHModelException("sbh.validation.busyvalue.field.duplicate",
                                    new Object[] {sbhName, 
                                                  busyField.getFieldName()},
                                    null);      
      }

      if (logger.isDebugEnabled()) {
        logger.debug("resolved busy hour value "+busyField.prettyPrint()+
            " from xml properties: "+
            " entity="+kpiEntity+
            ", field-name="+kpiField+
            ", tp-field-id="+kpiFieldUUID);
      }

      // add this field to our list of busy hour values
      valueFields.add(busyField);
    }
    
    
    fields.addAll(valueFields);
  }
  
  /**
   * 
   * @param sbhName the name of the sbh
   * @param defEntity entity name found in the definition, used for error messages
   * @param defFieldName the field name found in the definition, this is the value we saved to the xml file
   * @param defFieldUUID the fieldUUID found in the definition
   * @param storedField the FieldInfo object that matches the uuid
   * @param updateField if true a differing field name is replaced instead of failing
   * @return the field name to use
   * @throws SBHModelException
   */
  private String validateFieldName(String sbhName, 
                                 String defEntity, 
                                 String defFieldName, 
                                 String defFieldUUID, 
                                 FieldInfo storedField,
                                 boolean updateField) 
    throws SBHModelException {
    String simpleName = storedField.getFieldName();
    if (!simpleName.equals(defFieldName) && defFieldName != null && defFieldName.length() > 0) {
      // check the property
      if (!updateField) {
        String defEntityStr = new LocalizedMessage("sbh.field.info",
                                                   defEntity,
                                                   defFieldName,
                                                   defFieldUUID).getMessage();
        String dataBaseStr = new LocalizedMessage("sbh.field.info",
                                                   defEntity,
                                                   storedField.getFieldName(),
                                                   defFieldUUID).getMessage();
        String message = new LocalizedMessage("sbh.field.mismatch",
                                              defEntityStr,
                                              dataBaseStr).getMessage();
        logger.info(message);
        throw new SBHModelException("sbh.validation.failed",
                                    new Object[] { sbhName,
                                                   message },
                                    null);
      } else {
        logger.info("Updating fieldName from "+defFieldName+" to "+simpleName);
      }
    }
    return simpleName;
  }

  /**
   * return a locale specific string for a determiner
   * @param determiner
   * @return
   */
  private String determinerToString(BusyHourDeterminer determiner) {
    return  new LocalizedMessage("sbh.field.info",
                                           determiner.getEntity(),
                                           determiner.getFieldName(),
                                           determiner.getTpFieldId()).getMessage();

  }
  
  /**
   * method that sets the Info to the status on the defintion
   * @param def
   * @param info
   */
  private void populateStatus(final BusyHourDefinitionType def, final SBHDTO info) {
    StatusList statusList = new StatusList();
    
    if (info.getDailyStatus() != null) {
      Status daily = new Status();
      populateRunTypeStatus(def,info.getDailyStatus(), daily);
      statusList.addStatus(daily);
    }

    if (info.getWeeklyStatus() != null) {
      Status weekly = new Status();
      populateRunTypeStatus(def,info.getWeeklyStatus(), weekly);
      statusList.addStatus(weekly);
    }

    if (info.getMonthlyStatus() != null) {
      Status monthly = new Status();
      populateRunTypeStatus(def,info.getMonthlyStatus(), monthly);
      statusList.addStatus(monthly);
    }
    def.setStatusList(statusList);
  }
  
  /**
   * populate a status for a particular run type
   * @param def
   * @param statusDTO
   * @param status
   */
  private void populateRunTypeStatus(final BusyHourDefinitionType def, 
      final SBHStatusDTO statusDTO,
                                     final Status status) {
    if (statusDTO == null) return;
    
    // get the interval
    status.setInterval(statusDTO.getInterval());
    
    if (statusDTO.getFirstAvail() != null) {
      status.setFirstAvailable(statusDTO.getFirstAvail());
    }

    if (statusDTO.getLastAvail() != null) {
      status.setLastAvailable(statusDTO.getLastAvail());
    }
    
    if (statusDTO.getLastSuccessRun() != null) {
      status.setLastSuccessful(statusDTO.getLastSuccessRun());
    }
    // last run
    LastRun lastRun = new LastRun();
    if (statusDTO.getLastRunStart() != null) {
      lastRun.setStarttime(statusDTO.getLastRunStart());
      long runSecs = statusDTO.getLastRunSecs();
      lastRun.setDuration(runSecs);
    }
    
    lastRun.setResult(""+statusDTO.getResult());
    if (statusDTO.getResultTxt() != null) {
      lastRun.setResulttxt(statusDTO.getResultTxt());
    }
    status.setLastRun(lastRun);    
  }
  
  /**
   * does determiner1 compare to determiner2
   * @param det1
   * @param det2
   * @return
   */
  private boolean compareDeterminers(BusyHourDeterminer det1,
                                     BusyHourDeterminer det2) {
    //uuid check 
    if(((det1.getTpFieldId() !=null) && (det1.getTpFieldId().length() > 0)) && 
       ((det2.getTpFieldId() !=null) && (det2.getTpFieldId().length() > 0))) {
      if (!det1.getTpFieldId().equalsIgnoreCase(det2.getTpFieldId())) {
        return false;
      }
    }

    // the determiners are allowed to be null
    if (det1.getEntity() == null && det2.getEntity() == null) return true;
    if (det1.getEntity() != null && det2.getEntity() != null) {
        if (! det1.getEntity().equals(det2.getEntity())) return false;
        if (det1.getFieldName() == null && det2.getFieldName() == null) return true;
        if (det1.getFieldName() != null && det2.getFieldName() != null) {
          if (!det1.getFieldName().equals(det2.getFieldName())) return false;
          return true;
        } else {
          // 1 is null but 2 is not
          return false;
        }
    } else {
        // 1 is null but 2 is not
       return false;
    }
  }
  
  /**
   * method that updates a single busy hour definition
   * @param conn
   * @param def
   */
  private void updateSBH( Connection conn, 
                      int userID, 
                      BusyHourDefinitionType def,
                      SBHUUIDResolver uuidResolver ) throws SBHModelException, SBHNotFoundException {
    Exception caughtException = null;
    WmProspectDictionary dictionary = null;
    FieldHelper helper = null;
    try {
      dictionary = new WmProspectDictionary(conn);
      helper = new FieldHelper(conn,dictionary);
    } catch (SQLException sqle) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"update"}, sqle);
    } catch (WmDictionaryException wde) {
      throw new SBHModelException("sbh.dictionary.helper.failed", 
                                  new Object[] {"update"}, wde);
    }
    SBHDefinitionDAO definitionDAO = new SBHDefinitionDAO(conn);
    BusyHourDefinition updateDef = (BusyHourDefinition)def;
    String name = updateDef.getName();
    try {
      // get the existing busy hour from the database
      BusyHourDefinitionList existingBusyList = listSBH(conn,userID,name);
      if (existingBusyList == null || existingBusyList.getBusyHourDefinitionCount() <= 0)
        throw new SBHNotFoundException(name);
          
      // the focal entity and the determiner must not change
      BusyHourDefinition existingDef = existingBusyList.getBusyHourDefinition(0);
      String existFocal = existingDef.getFocalEntity(); 
      String updateFocal = updateDef.getFocalEntity();
      if (! existFocal.equals(updateFocal)) {
        logger.error("Failed to update SBH "+name+". The focal entity has changed.");
        SBHModelException newEx = new SBHModelException("sbh.validation.focal.changed",
                                    new Object[] {name, 
                                                  existFocal, 
                                                  updateFocal},
                                    null);
        throw newEx;      
      }

      
      BusyHourDeterminer existDet = existingDef.getBusyHourDeterminer();
      BusyHourDeterminer updateDet = updateDef.getBusyHourDeterminer();

      if (!compareDeterminers(existDet,updateDet)) {
        logger.error("Failed to update SBH "+name+". The determiner has changed.");
        SBHModelException newEx = new SBHModelException("sbh.validation.determiner.changed",
                                    new Object[] {name, 
                                                  determinerToString(updateDet), 
                                                  determinerToString(existDet)},
                                    null);
        throw newEx;      
      }
      
      List fields = validateSBH(conn,dictionary,helper,updateDef,false);
      // set the defaults
      setDefaults(updateDef);
      
      // persist it to the database. Only persist what we have update
      BusyHourDefinitionList busyList = new BusyHourDefinitionList();
      busyList.addBusyHourDefinition(updateDef);
      String definition = xmlHandler.modelToString(busyList);
      SBHDTO info = new SBHDTO();
      
      info.setSbhDefinition(definition);
      info.setSbhName(name);
      info.setUserID(userID);
      definitionDAO.updateSBHDefinition(info,conn);
  
      // verify the entity tables
      SBHDefinitionDDL definitionDDL = new SBHDefinitionDDL(conn,dictionary,helper);
      verifyEntityTables(conn,dictionary,updateDef,fields,definitionDDL,uuidResolver);
    } catch (IOException e) {
      caughtException = e;
    } catch (SQLException e) {
      caughtException = e;
    } catch (ValidationException e) {
      caughtException = e;
    }catch (MarshalException e) {
      caughtException = e;
    }
    catch (WmDictionaryException wde) {
      caughtException = wde;
    }

    if (caughtException != null) {
      logger.error("Failed to update SBH "+name,caughtException);
      SBHModelException newEx = new SBHModelException("sbh.update.failed",
                                  new Object[] {updateDef.getName(), 
                                                caughtException.getLocalizedMessage() },
                                                caughtException);     
      throw newEx;
    }
  }
  
  /**
   * method that creates a single busy hour
   * @param conn
   * @param def
   */
  private void createSBH( Connection conn, 
                      WmProspectDictionary dictionary,
                      FieldHelper helper,
                      SBHDefinitionDAO definitionDAO,
                      SBHDefinitionDDL definitionDDL,
                      int userID, 
                      BusyHourDefinitionType def,
                      SBHUUIDResolver uuidResolver) throws SBHModelException, SBHAlreadyExistsException {
    String sbhName = def.getName();
    
    try {
      List existingDefinitions = definitionDAO.selectSBHDefinitions(sbhName,conn);
    
      if (existingDefinitions.size() > 0) {
        SBHDTO existingInfo = (SBHDTO) definitionDAO
          .selectSBHDefinitions(sbhName, conn).get(0);
        if(existingInfo !=null)	{
        	// 1 = fail, 2 = ignore, 0 = update
        	if (actionIfExists == EXISTS_FAIL) {
        		throw new SBHAlreadyExistsException(sbhName);
        	}
        	else if (actionIfExists == EXISTS_IGNORE) {
        		logger.info(sbhName+" Already exists but action if exists is set to ignore");
        		return;
        	}
        	else if (actionIfExists == EXISTS_UPDATE) {
        		logger.info(sbhName+" Already exists but action if exists is set to update. So we will attempt to update it");
        		updateSBH(conn, userID, def, uuidResolver);
        		return;
        	}
      	}
      }
    
      // validate the definition; it throws an error on failure
      List fields = validateSBH(conn,dictionary,helper, def,false);

      // set the defaults
      setDefaults((BusyHourDefinition)def);      
      
      // persist it to the database
      BusyHourDefinitionList busyList = new BusyHourDefinitionList();
      busyList.addBusyHourDefinition((BusyHourDefinition)def);
      String definition = xmlHandler.modelToString(busyList);
      SBHDTO info = new SBHDTO();
      
      info.setSbhDefinition(definition);
      info.setSbhName(sbhName);
      info.setUserID(userID);
      definitionDAO.createSBHDefinition(info,conn);
      
      // verify that the entity tables contain the fields required by this SBH
      verifyEntityTables(conn, dictionary, (BusyHourDefinition)def, fields, definitionDDL, uuidResolver);
      
    } catch (SBHAlreadyExistsException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Failed to create SBH "+def.getName()+" "+e.getMessage(),e);
      SBHModelException newEx = new SBHModelException("sbh.import.create.failed",
          new Object[] {def.getName(), e.getLocalizedMessage() },
          e);
      throw newEx; 
    } 
    
    logger.info("Done with create");
  }
  
  private void verifyEntityTables(Connection conn, 
      WmProspectDictionary dictionary, 
      BusyHourDefinition def,
      List fields, 
      SBHDefinitionDDL definitionDDL, 
      SBHUUIDResolver uuidResolver) throws SQLException, WmDictionaryException, SBHModelException {
    if (uuidResolver == null) throw new IllegalArgumentException("Please specify a non null uuid resolver component.");
    // get the entity tables for the fields
    HashMap entityTables = new HashMap(); // <entity name, EntityTablesMapping>
    int size = fields.size();
    for (int i=0; i<size; i++) {
      FieldInfo field = (FieldInfo)fields.get(i);
      WmEntity originalFocalEntity = field.getFocalEntity();
      
      if (!field.isRollup()) {
        field.setFocalEntity(field.getEntity());
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("resolving uuid for field: "+field.prettyPrint());
      }
      
      uuidResolver.resolve(field);
      
      WmEntity entity = field.getFocalEntity();

      // check that this field is a real field, not a peg
      if (field.isPeg() && !field.isRollup()) {
        if (logger.isDebugEnabled()) 
          logger.debug("field "+field.prettyPrint()+" does not map to entity table column");
      } else {

        List fieldEntityTableNames = new ArrayList();
        String dbhTable = field.getTableName();
        fieldEntityTableNames.add(dbhTable);
      
        // ....and add it to the mapping
        EntityTablesMapping mapping = (EntityTablesMapping)entityTables.get(entity.entityName());
        if (mapping == null) {
          mapping = new EntityTablesMapping(entity);
          entityTables.put(entity.entityName(), mapping);
        }

        // update the entity table map, adding the field entity tables
        mapping.addTables(fieldEntityTableNames);

        // now check in the Sbh tables
        List sbhTableNames = new ArrayList();
        sbhTableNames.add(dbhTable);
        sbhTableNames.add(SBHNamingUtils.convertToWBH(dbhTable));
        sbhTableNames.add(SBHNamingUtils.convertToMBH(dbhTable));
      
        // these are the tables we need to check for the column
        int tables = sbhTableNames.size();
        for (int j=0; j<tables; j++) {
          String sbhTableName = (String)sbhTableNames.get(j);
          // if the switcher / entity table does NOT contain this field then we also add it 
          if (! definitionDDL.verifyFieldExists(sbhTableName,field.getColumnName()+"")) {
            logger.info("While creating view for SBH "+def.getName()+" "+
                        "found field "+field.getFieldName()+" "+
                        "of table "+sbhTableName+" does not exist.");
            // we need to add the field to the stored busy hour table and its corresponding
            // rollover tables
            definitionDDL.addField(sbhTableName,field);
          }
        }
      }
      field.setFocalEntity(originalFocalEntity);
    }
    
    uuidResolver.flush();
    
    definitionDDL.createEntityViews(conn,entityTables);
  }
  
  private void deleteViews(SBHDefinitionDDL definitionDDL, 
                           int userID, 
                           String sbhName)
  throws SBHModelException {
    BusyHourInterval interval = BusyHourInterval.DAILY;
    try {
      // delete the daily, weekly and monthly views in that order
      definitionDDL.deleteView(sbhName,interval);
      
      interval = BusyHourInterval.WEEKLY;
      definitionDDL.deleteView(sbhName,interval);
      
      interval = BusyHourInterval.MONTHLY;
      definitionDDL.deleteView(sbhName,interval);
      
    } catch (SQLException e) {
      logger.error("Failed to delete SBH views for "+sbhName,e);
      SBHModelException newEx = new SBHModelException("sbh.create.view.failed",
          new Object[] {interval, sbhName, e.getLocalizedMessage() },
          e);
      throw newEx;            
    }
  }
  
  /**
   * Sets the defaults we need for creating a busy hour
   *  
   * - rank
   * - first needed
   * - disable
   * - calculate latedata
   * @param def
   */
  private void setDefaults(BusyHourDefinition def) {
    BusyHourAttributes attrs = def.getBusyHourAttributes();

    // create busyhour attributes if the user did not set any
    if (attrs == null) {
      attrs = new BusyHourAttributes();
      def.setBusyHourAttributes(attrs);
    }
    
    // default rank is 1
    if (attrs.getRankCount() == null) {
      attrs.setRankCount(RankType.VALUE_1);
    }
    
    // if no first required time is specified, default it to midnight on the
    // first day of the current month
    if (attrs.getFirstRequired() == null ||
        (attrs.getFirstRequired().getCentury() == 0 &&
         attrs.getFirstRequired().getYear() == 0)
        ) {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.MILLISECOND,0);
      cal.set(Calendar.SECOND,0);
      cal.set(Calendar.MINUTE,0);
      cal.set(Calendar.HOUR_OF_DAY,0);
      cal.set(Calendar.DAY_OF_MONTH,1);
      attrs.setFirstRequired(new Date(cal.getTimeInMillis()));
    }      
    
    
    // by default the busy hour is not disabled
    if (!attrs.hasDisable()) {
      attrs.setDisable(false);
    }
    
    // by default we calculate the late data
    if (!attrs.hasCalculateLateData()) {
      attrs.setCalculateLateData(true);
    }
  }

  /**
   * main hook for interface
   */
  public void setActionIfExists(int actionID) {
    this.actionIfExists = actionID;
  }
}
