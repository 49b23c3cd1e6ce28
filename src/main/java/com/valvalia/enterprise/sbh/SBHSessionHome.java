/*
 * Home interface that the EJB container uses to create remote stored busy hour session references.
 */
package com.valvalia.enterprise.sbh;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SBHSessionHome extends EJBHome {
    public SBHSessionRemote create() throws Exception, RemoteException, CreateException;

}
