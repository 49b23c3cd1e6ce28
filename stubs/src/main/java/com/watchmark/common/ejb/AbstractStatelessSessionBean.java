/* Stand-in for the platform's base class of stateless session beans: keeps the SessionContext the container gives. */
package com.watchmark.common.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class AbstractStatelessSessionBean implements SessionBean {

    private SessionContext sessionContext;

    public AbstractStatelessSessionBean() {
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }
}
