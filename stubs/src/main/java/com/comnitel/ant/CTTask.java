/* Stand-in for the platform's base class of Ant tasks. */
package com.comnitel.ant;

import org.apache.tools.ant.Task;

public abstract class CTTask extends Task {
}
