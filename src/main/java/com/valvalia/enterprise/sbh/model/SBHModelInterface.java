/*
 * Declares the operations of a busy hour definition store: create, update, export, list and delete
 * definitions, each given a JDBC connection and a user id. A definition can be passed as a
 * BusyHourDefinitionList or as XML text, and the text forms of create and update return a
 * BusyHourDefinitionList. setActionIfExists takes one of the three EXISTS_ constants, whose names
 * tie them to update, fail and ignore.
 */
package com.valvalia.enterprise.sbh.model;

import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinitionList;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.sql.Connection;

public interface SBHModelInterface {
	public void updateSBH(Connection conn, int userId, BusyHourDefinitionList bhdl, String identifier)
			throws SBHModelException, SBHNotFoundException;

	/**
	 * Overload of the update that takes the definition as XML text and returns a
	 * BusyHourDefinitionList.
	 */
	public BusyHourDefinitionList updateSBH(Connection conn, int userId, String xmlAsString,
			String identifier) throws SBHModelException, SBHNotFoundException;

	public BusyHourDefinitionList createSBH(Connection conn, int userId, String xmlAsString, String identifier)
			throws SBHModelException, RemoteException;

	public void createSBH(Connection conn, int userId, BusyHourDefinitionList bhdl, String identifier)
			throws FileNotFoundException, SBHModelException, SBHAlreadyExistsException;

	public String exportSBH(Connection conn, int userId, String searchKey, String identifier) throws SBHModelException;

	public String exportSBHValue(Connection conn, int userId, String sbhName, BusyHourInterval interval,
			SBHPeriod timeScope) throws SBHModelException;
	/**
	 * list all matching SBH.
	 * @param conn
	 * @param userId
	 * @param name search query
	 */
	public BusyHourDefinitionList listSBH(Connection conn, int userId, String name) throws SBHModelException;

	public void deleteSBH(Connection conn, int userId, String sbhName) throws SBHModelException, SBHNotFoundException;

	public void setActionIfExists(int action);

	/**
	 * The three values are distinct, 0 to 2, so an implementation can switch on them.
	 */
	public final int EXISTS_UPDATE = 0;
	public final int EXISTS_FAIL = 1;
	public final int EXISTS_IGNORE = 2;

}
