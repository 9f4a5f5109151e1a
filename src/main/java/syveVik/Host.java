/*
 * Coordinator that connects to worker devices and feeds them batches of tasks from Distribuible
 * jobs, tagging each task with its job index and its position in the batch. A reader thread per
 * device stores each returned RemoteResult at those indices. addResult counts the arrivals and,
 * when a batch is full, passes the array to the job and calls updateDist to send the next batch or
 * clear the job. The lists distr, results and resultCount are parallel and indexed by job.
 */
package syveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Host  {

	private class DeviceConnection implements Runnable {
		
		ObjectOutputStream oos;
		ObjectInputStream iis;
		
		public DeviceConnection(String hostname, int port) {
			try {
				Socket sc = new Socket(hostname,port);
				InputStream is = sc.getInputStream();
				OutputStream os = sc.getOutputStream();
				oos = new ObjectOutputStream(os);
				iis = new ObjectInputStream(is);
			}
			catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		/**
		 * Synchronized and flushed so that each package goes out whole and immediately, rather
		 * than waiting in the buffer while the worker blocks on readObject.
		 */
		public synchronized void sendRunnable(RunnablePackage rp) {
			try {
				oos.writeObject(rp);
				oos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					RemoteResult rr = (RemoteResult) iis.readObject();
					System.out.println("alive");
					// taskid picks the slot in the batch array, so results end up in getTasks
					// order whatever order they arrive in.
					results.get(rr.distribuibleId)[rr.taskid] = rr.obj;
					addResult(rr.distribuibleId);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		
	}
	
	List<DeviceConnection> dcl = new ArrayList<DeviceConnection>();
	List<Distribuible> distr = new ArrayList<Distribuible>();
	/**
	 * Per job index, these hold the current batch's slots and how many have arrived. A finished
	 * job keeps its index with null entries, so later indices stay valid.
	 */
	List<Serializable[]> results = new ArrayList<Serializable[]>();
	List<Integer> resultCount = new ArrayList<Integer>();

	
	public synchronized void addResult(int distId) {
		int rc = resultCount.get(distId);
		rc++;
		resultCount.set(distId, rc);
		// Fires on the last result of the batch, for example the third arrival for a batch of 3
		// tasks.
		if (rc == results.get(distId).length) {
			Distribuible dist = distr.get(distId);
			dist.receiveResults(results.get(distId));
			updateDist(distId);
		}
	}
	
	public void updateDist(int distId) {
		Distribuible dist = distr.get(distId);
		if (dist.tasksLeft()) {
			RemoteRunnable[] rr = dist.getTasks();
			resultCount.set(distId,0);
			results.set(distId,new Serializable[rr.length]);
			// split the tasks into contiguous chunks, one chunk per device
			int partSize = rr.length / dcl.size();
			// Rounds up. For 4 tasks over 3 devices, partSize becomes 2, so the devices get tasks
			// 0-1, 2-3 and none.
			if ( partSize * dcl.size() != rr.length)
				partSize++;
			for (int i = 0; i < dcl.size(); i++) {
				int low = i * partSize;
				int high = (i+1) * partSize;
				if (high > rr.length)
					high = rr.length; 
				for (int j = low; j < high; j++) {
					RunnablePackage rp = new RunnablePackage();
					rp.distribuibleId = distId;
					rp.taskid = j;
					rp.rr = rr[j];
					dcl.get(i).sendRunnable(rp);
				}
			}
		} else {
			distr.set(distId, null);
			results.set(distId, null);
		}
	}
	
	
	/**
	 * Reserves the next index in all three lists before dispatching the job's first batch.
	 */
	public synchronized void addDistribuible(Distribuible dist) {
		distr.add(dist);
		results.add(null);
		resultCount.add(0);
		updateDist(distr.size()-1);
	}
	
	public void addDevice(String hostname, int port) {
		DeviceConnection dc = new DeviceConnection(hostname, port);
		dcl.add(dc);
		Thread th = new Thread(dc);
		th.setDaemon(true);
		th.start();
		return;
	}
	

	public static void main(String[] args) {
		Host host = new Host();
		host.addDevice("localhost",14145);
		final Distribuible dist = new Distribuible() {
			
			int r = 3;
			
			@Override
			public boolean tasksLeft() {
				if (r!=0)
					return true;
				return false;
			}
			
			@Override
			public void receiveResults(Serializable[] rr) {
				for (Serializable j : rr)
					System.out.println(j);
				r--;
			}
			
			@Override
			public RemoteRunnable[] getTasks() {
				TestDist[] td = new TestDist[4];
				for (int i = 0; i < td.length; i++)
					td[i] = new TestDist(r);
				return td;
			}
		};
		host.addDistribuible(dist);
		while (dist.tasksLeft()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
