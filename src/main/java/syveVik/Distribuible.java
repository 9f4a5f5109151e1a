package syveVik;

import java.io.Serializable;

/**
 * Supplies task batches; the next batch is requested only after every result arrives.
 */
public interface Distribuible {
	
	/*
	 * tells the host if this Distribuible still has tasks left
	 */
	boolean tasksLeft(); 
	
	/*
	 * returns the tasks to run remotely
	 * NOTE that the \receiveResults\ function order must match the order in this array 
	 */
	RemoteRunnable[] getTasks(); 
	
	/*
	 * tells the Distribuible where the results are  
	 * NOTE The order of this array is the same as the one in \getTasks\
	 */
	void receiveResults(Serializable[] results); 
	
}
