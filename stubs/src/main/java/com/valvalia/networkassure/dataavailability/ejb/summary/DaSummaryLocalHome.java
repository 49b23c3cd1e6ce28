/* Stand-in for the platform's data availability summary bean: its local home. */
package com.valvalia.networkassure.dataavailability.ejb.summary;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DaSummaryLocalHome extends EJBLocalHome {

    DaSummaryLocalSession create() throws CreateException;
}
