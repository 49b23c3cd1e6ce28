/*
 * Exposes the stored busy hour operations as a stateless session bean by handing each call to one
 * SBHModelManager. Each data method opens a new connection from ConnectionProvider, passes it to
 * the manager, and releases it in a finally block, so the connection is returned on success and on
 * failure. The two runSBH methods first list matching definitions for user id 0, then give that
 * list to the SBHExecutor singleton with an ExecutionContext that turns on daily, weekly and
 * monthly runs. listSBH and runSBH mark the container transaction rollback-only when listing
 * fails.
 */
package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.model.SBHModelManager;
import com.valvalia.enterprise.sbh.model.persist.ConnectionProvider;
import com.valvalia.enterprise.sbh.service.ExecutionContext;
import com.valvalia.enterprise.sbh.service.SBHExecutor;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.ejb.AbstractStatelessSessionBean;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.common.logging.LogHelper;

import java.rmi.RemoteException;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Stateless session bean implementation of the stored busy hour session.
 */
public class SBHSessionBean  extends AbstractStatelessSessionBean implements
		SBHSession {

    private static final long serialVersionUID = 6710676308802493368L;
    /**
     * Created by init, which runs both in the constructor and in ejbCreate, so the instance keeps
     * the manager built by whichever of the two ran last.
     */
    private SBHModelManager modelManager = null;
    
    private static final Logger logger = LogHelper.getLogger(SBHSessionBean.class);

    /**
     * Constructor
     */
    public SBHSessionBean()
    {
        super();
        // Building the manager here as well means modelManager is non-null as soon as the object
        // exists, before the container calls ejbCreate.
        init();
    }
    
    /**
     * Creates a new model manager object
     */
    private void init()
    {
        modelManager = new SBHModelManager();
    }

    /**
     * EJB create method.
     */
    public void ejbCreate()
    {
        // Replaces the manager created during construction with a fresh one.
        init();
    }

    /**
     * EJB remove method.
     */
    public void ejbRemove()
    {
        super.ejbRemove();
    }

    /**
     * Hands the XML text and identifier to the model manager and returns the list it gives back. A
     * LocalizedException is wrapped in RemoteException with the same message and cause, because
     * this overload does not declare LocalizedException.
     */
    public com.valvalia.sbh.BusyHourDefinitionList updateSBH(int userID, String xmlAsString, String identifier)
        throws SBHModelException, SBHNotFoundException, RemoteException
    {
       Connection conn = null;
       com.valvalia.sbh.BusyHourDefinitionList bhdefList = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            bhdefList = modelManager.updateSBH(conn, userID, xmlAsString, identifier);
        } catch (LocalizedException le)
        {
            throw new RemoteException(le.getMessage(), le);
        } finally
        {
            // Runs after success and after every exception, including when getNewConnection threw
            // and conn is still null.
            ConnectionProvider.releaseConnection(conn);
        }

        return bhdefList;
    }

    /**
     * Takes definitions that are already built instead of XML, and returns nothing. A
     * LocalizedException reaches the caller unwrapped.
     */
    public void updateSBH(int userID, com.valvalia.sbh.BusyHourDefinitionList xmlBHDefs, String identifier) 
    throws SBHModelException, SBHNotFoundException, LocalizedException, RemoteException
    {
       Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            modelManager.updateSBH(conn, userID, xmlBHDefs, identifier);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    public com.valvalia.sbh.BusyHourDefinitionList createSBH(int userID, String xmlAsString, String identifier)
        throws SBHModelException, SBHAlreadyExistsException, LocalizedException, RemoteException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            // Returns from inside try; the finally block still releases the connection before the
            // created list reaches the caller.
            return modelManager.createSBH(conn, userID, xmlAsString, identifier);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    /**
     * Same connection handling as the XML overload, but for definitions that are already built;
     * nothing is returned.
     */
    public void createSBH(int userID, com.valvalia.sbh.BusyHourDefinitionList xmlBHDefs, String identifier) 
    throws SBHModelException, RemoteException, SBHAlreadyExistsException, LocalizedException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            modelManager.createSBH(conn, userID, xmlBHDefs, identifier);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }
    
    /**
     * Export the storedbusyhour definitions associated with the search key.
     * 
     * @throws SBHModelException
     */
    public String exportSBH(int userID, String searchKey, String identifier) throws SBHModelException, RemoteException, LocalizedException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            return modelManager.exportSBH(conn, userID, searchKey, identifier);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    
    /**
     * Export the storedbusyhour values associated with the search key.
     * 
     * @throws SBHModelException
     */
    public String exportSBHValue(int userID, String searchKey, BusyHourInterval type, final SBHPeriod timeScope) throws SBHModelException, RemoteException, LocalizedException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            return modelManager.exportSBHValue(conn, userID, searchKey, type, timeScope);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    /**
     * Unlike the other data methods, this one does not declare RemoteException. On
     * SBHModelException the container transaction is marked rollback-only and the same exception
     * is rethrown; a LocalizedException passes through without that mark.
     */
    public com.valvalia.sbh.BusyHourDefinitionList listSBH(int userID, String searchKey) throws SBHModelException, LocalizedException
    {
        Connection conn = null;
        com.valvalia.sbh.BusyHourDefinitionList bhdList = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            bhdList = modelManager.listSBH(conn, userID, searchKey);
        } catch (SBHModelException sbhme)
        {
            this.getSessionContext().setRollbackOnly();
            throw sbhme;
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }

        return bhdList;
    }

    public void deleteSBH(int userID, String searchKey)
    throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            // Failures such as SBHNotFoundException propagate only after the finally block has
            // released the connection.
            modelManager.deleteSBH(conn, userID, searchKey);
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }
    }

    /**
     * Set the action if any of the busy hours match the associations.
     * 
     * @param actionID
     */
    public void setActionIfExists(int actionID) throws RemoteException
    {
        // Called without a connection, unlike the other model operations in this bean.
        modelManager.setActionIfExists(actionID);
    }

    /**
     * Runs every stored busy hour: lists definitions for user id 0 with the search key "%", then
     * runs the daily, weekly and monthly calculations with no period set.
     */
    public void runSBH() throws RemoteException, LocalizedException
    {
        com.valvalia.sbh.BusyHourDefinitionList bhList = null;
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            bhList = modelManager.listSBH(conn, 0, "%");
        } catch (SBHModelException sbhme)
        {
            this.getSessionContext().setRollbackOnly();
            // A listing failure is reported as a LocalizedException that carries only the message,
            // and nothing is executed.
            throw new LocalizedException(sbhme.getMessage());
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }

        // Null only if listSBH returned null, because any exception has already left the method;
        // in that case nothing runs.
        if (bhList != null)
        {
            ExecutionContext context = new ExecutionContext();
            context.setRunDaily(true);
            context.setRunWeekly(true);
            context.setRunMonthly(true);
            context.setPeriod(null);

            // The listing connection is already released at this point; the executor receives the
            // manager and the list, not a connection.
            SBHExecutor.getInstance().execute(modelManager, bhList, context);
        }
    }

    /**
     * Same flow as runSBH(), except that bhName is used as the search key and period is passed to
     * the executor instead of null.
     */
    public void runSBH(String bhName, SBHPeriod period) throws RemoteException, LocalizedException
    {
        com.valvalia.sbh.BusyHourDefinitionList bhList = null;
        Connection conn = null;
        try
        {
            conn = ConnectionProvider.getNewConnection();
            bhList = modelManager.listSBH(conn, 0, bhName);
        } catch (SBHModelException sbhme)
        {
            this.getSessionContext().setRollbackOnly();
            throw new LocalizedException(sbhme.getMessage());
        } finally
        {
            ConnectionProvider.releaseConnection(conn);
        }

        if (bhList != null)
        {
            ExecutionContext context = new ExecutionContext();
            context.setRunDaily(true);
            context.setRunWeekly(true);
            context.setRunMonthly(true);
            context.setPeriod(period);

            SBHExecutor.getInstance().execute(modelManager, bhList, context);
        }
    }
    
    public void setSystemProperty(String propName, String propVal) throws RemoteException
    {
        // Changes a property for the whole server JVM, for example virtuo.home, which SBHConfig
        // reads when it first loads its files.
        System.setProperty(propName, propVal);
    }
}
