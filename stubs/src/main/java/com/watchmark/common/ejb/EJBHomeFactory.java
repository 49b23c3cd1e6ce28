/* Stand-in for the platform's EJB home locator: looks homes up in the application server's naming of this JVM. */
package com.watchmark.common.ejb;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jboss.naming.NamingContextFactory;

public class EJBHomeFactory {

    private static EJBHomeFactory instance = null;

    private final Context context;

    private EJBHomeFactory(Context context) {
        this.context = context;
    }

    public static synchronized EJBHomeFactory getInstance() throws NamingException {
        if (instance == null) {
            instance = new EJBHomeFactory(new NamingContextFactory().getInitialContext(new Hashtable()));
        }
        return instance;
    }

    /**
     * @param jndiName      name the home is bound under
     * @param homeInterface the home interface expected
     * @return the home bound under jndiName
     */
    public Object lookupLocale(String jndiName, Class homeInterface) throws NamingException {
        Object home = context.lookup(jndiName);
        if (!homeInterface.isInstance(home)) {
            throw new NamingException(jndiName + " is not a " + homeInterface.getName());
        }
        return home;
    }
}
