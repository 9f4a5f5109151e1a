/*
 * A serializable task that a device runs and then queries for its output.
 */
package syveVik;

import java.io.Serializable;

public interface RemoteRunnable extends Runnable,Serializable {
	
	Serializable getResult();

}
