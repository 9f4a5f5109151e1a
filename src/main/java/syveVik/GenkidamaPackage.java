/*
 * Serializable header carrying the task index and the owning job index.
 */
package syveVik;

import java.io.Serializable;

public class GenkidamaPackage implements Serializable {
	
	private static final long serialVersionUID = 465834765420660126L;
	int taskid;
	int distribuibleId;

}
