package com.valvalia.enterprise.sbh;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;

public interface SBHSession
{

	/**
     * Create a new Storedbusyhour
     * @param xmlAsString Storedbusyhour definition that follows  the Storedbusyhour schema 
     * @param adminkey admin key
     * @return The list of created Storedbusyhour definitions
     * @throws SBHModelException
     * @throws RemoteException 
     */
	public com.valvalia.sbh.BusyHourDefinitionList createSBH(int userid, String xmlAsString, String adminkey) 
	throws SBHModelException,  RemoteException, LocalizedException, SBHAlreadyExistsException;
	public void createSBH(int userid, com.valvalia.sbh.BusyHourDefinitionList bhdList, String adminkey) 
	throws FileNotFoundException, SBHModelException, RemoteException, SBHAlreadyExistsException, LocalizedException;

	/**
	 * Export an existing Storedbusyhour(s) definitions into an XML representation
	 * @param searchkey search key
	 * @param adminkey admin key to access
	 * @return The XML representation  
	 * @throws SBHModelException
	 * @throws RemoteException 
	 */
	public String exportSBH(int userid, String searchkey, String adminkey) throws SBHModelException,  RemoteException, LocalizedException;

	/**
	 * Export an existing Storedbusyhour values into XML
	 * @param searchkey search key
	 * @return The XML representation  
	 * @throws SBHModelException
	 * @throws RemoteException 
	 */
	public String exportSBHValue(int userid, String searchkey, BusyHourInterval interval, final SBHPeriod timeScope) throws SBHModelException, RemoteException, LocalizedException;

	/**
	 * List an existing Storedbusyhour(s)
	 * @param searchkey search key
	 * @return query result into a list of definitions
	 * @throws SBHModelException
	 * @throws RemoteException 
	 */
	public com.valvalia.sbh.BusyHourDefinitionList listSBH(int userid, String searchkey) throws SBHModelException, RemoteException, LocalizedException;

	/**
	 * Delete an existing Storedbusyhour(s)
	 * @param searchkey search key
	 * @throws SBHModelException
	 * @throws SBHNotFoundException
	 * @throws RemoteException 
	 */
	public void deleteSBH(int userid, String searchkey) throws SBHModelException, SBHNotFoundException, RemoteException, LocalizedException;

	/**
     * Update Storedbusyhourbased on the xml
     * @param xmlAsString Storedbusyhour definition that follows the Storedbusyhour schema 
     * @param adminkey admin key
     * @return The list of updated Storedbusyhour definitions
     * @throws SBHModelException
     * @throws RemoteException 
     */
	public com.valvalia.sbh.BusyHourDefinitionList updateSBH(int userid, String xmlAsString, String adminkey) 
	throws SBHModelException, SBHNotFoundException, RemoteException;
	public void updateSBH(int userid, com.valvalia.sbh.BusyHourDefinitionList bhdList, String adminkey) 
	throws SBHModelException, SBHNotFoundException, LocalizedException, RemoteException;

	public void setActionIfExists(int actionID) throws RemoteException;

	public void setSystemProperty(String propName, String propValue)throws RemoteException;
	public void runSBH() throws RemoteException, LocalizedException;
	public void runSBH(String busyhour, SBHPeriod timeScope) throws RemoteException, LocalizedException;

}
