/*
 * Sample task that prints a greeting with the value it was built with and always reports 5 as its
 * result.
 */
package syveVik;

import java.io.Serializable;

public class TestDist implements RemoteRunnable {
	
	int val;

	public TestDist(int val) {this.val = val;}
	
	private static final long serialVersionUID = 6589656412962507825L;

	@Override
	public void run() {
		System.out.println("Hello there" + val);		
	}

	@Override
	public Serializable getResult() {
		return new Integer(5);
	}

}
