/*
 * Result message holding the task's return value plus the inherited routing ids.
 */
package syveVik;

import java.io.Serializable;

public class RemoteResult extends GenkidamaPackage {

	private static final long serialVersionUID = 1465606121155794517L;
	Serializable obj;

}
