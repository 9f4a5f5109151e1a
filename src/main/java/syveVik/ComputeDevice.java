/*
 * Worker process that accepts one connection on the port in args[0], reads RunnablePackage objects
 * from it, and runs each on a new thread, capping concurrent threads at args[1]. Each thread sends
 * a RemoteResult carrying the task's ids back over one shared static stream.
 */
package syveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class ComputeDevice implements Runnable {

	RunnablePackage rp;
	static ObjectOutputStream oos;
	static int maxThreads = 2;
	static AtomicInteger workingThreads = new AtomicInteger(0);
	
	public ComputeDevice(
			RunnablePackage rp) {
		this.rp = rp;
	}
	
	@Override
	public void run() {
		RemoteRunnable rr = rp.rr;
		RemoteResult rres = new RemoteResult();
		try {
			rr.run();
			rres.obj = rr.getResult();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		rres.taskid = rp.taskid;
		rres.distribuibleId = rp.distribuibleId;
		sendBack(rres);
		workingThreads.decrementAndGet();
		return;
	}
	
	/**
	 * Synchronized so that task threads never interleave their writes on the shared stream.
	 */
	public static synchronized void sendBack(Serializable s) {
		try {
			oos.writeObject(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		int port = Integer.parseInt(args[0]);
		maxThreads = Integer.parseInt(args[1]);
		try {
			ServerSocket ssc = new ServerSocket(port);
			Socket sc = ssc.accept();
			InputStream is = sc.getInputStream();
			OutputStream os = sc.getOutputStream();
			// Created before the input stream because the ObjectInputStream constructor blocks
			// while it reads the peer's header.
			oos = new ObjectOutputStream(os);
			ObjectInputStream iis = new ObjectInputStream(is);
			while (true) {
				RunnablePackage rp = (RunnablePackage) iis.readObject();
				// wait until a worker slot is free
				while (workingThreads.get() == maxThreads) {
					Thread.sleep(1000);
				}
				workingThreads.incrementAndGet();
				ComputeDevice cd = new ComputeDevice(rp);
				Thread th = new Thread(cd);
				th.start();
			}
		} catch (IOException | ClassNotFoundException | InterruptedException e) {
			e.printStackTrace();
		}
	}

}
