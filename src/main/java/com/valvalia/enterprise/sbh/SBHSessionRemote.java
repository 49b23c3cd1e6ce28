/*
 * Remote EJB view that combines EJBObject with every SBHSession operation.
 */
package com.valvalia.enterprise.sbh;

import javax.ejb.EJBObject;

public interface SBHSessionRemote extends EJBObject, SBHSession {

}
