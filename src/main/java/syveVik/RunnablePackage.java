/*
 * Task message holding the task to run plus the inherited routing ids.
 */
package syveVik;

public class RunnablePackage extends GenkidamaPackage {
	
	private static final long serialVersionUID = -8793026982302616103L;
	
	RemoteRunnable rr;

}
