/*
 * starts compute devices as separate JVM processes on this test's classpath and checks Host
 * against them end to end. each test waits until a device listens, registers it with a Host, adds
 * Rounds and polls until every round is back. each task returns its doubled input, how many tasks
 * ran at once on its device, and the device's pid; the tests use these to check results, the
 * thread limit and how tasks were split among devices.
 */
package syveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HostTest {

	/*
	 * doubles its input, and tells how many tasks its device ran at that time and the device's pid;
	 * throws on a negative input
	 */
	static class Task implements RemoteRunnable {

		private static final long serialVersionUID = 1L;
		/**
		 * static, so it counts tasks running at once within one device process; a task that throws
		 * never touches it
		 */
		static AtomicInteger running = new AtomicInteger();
		int input;
		long[] result;

		Task(int input) {this.input = input;}

		@Override
		public void run() {
			if (input < 0)
				throw new IllegalArgumentException("input " + input);
			// counts this task too, so a lone task reads 1 and the later of two overlapping tasks
			// reads 2
			int beside = running.incrementAndGet();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			running.decrementAndGet();
			result = new long[] {2 * input, beside, ProcessHandle.current().pid()};
		}

		@Override
		public Serializable getResult() {
			return result;
		}
	}

	/*
	 * runs rounds of tasks whose inputs count on from first
	 */
	static class Rounds implements Distribuible {

		int first, rounds, tasks;
		/**
		 * synchronized since receiveResults adds to it while complete polls its size from the test
		 * thread
		 */
		List<Serializable[]> received = Collections.synchronizedList(new ArrayList<Serializable[]>());

		Rounds(int first, int rounds, int tasks) {
			this.first = first;
			this.rounds = rounds;
			this.tasks = tasks;
		}

		@Override
		public boolean tasksLeft() {
			return received.size() < rounds;
		}

		@Override
		public RemoteRunnable[] getTasks() {
			Task[] round = new Task[tasks];
			for (int i = 0; i < tasks; i++)
				round[i] = new Task(first + received.size() * tasks + i);
			return round;
		}

		@Override
		public void receiveResults(Serializable[] results) {
			received.add(results);
		}

		long[] result(int round, int task) {
			return (long[]) received.get(round)[task];
		}
	}

	static ProcessBuilder java(String... args) {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// merging stderr into stdout lets one redirect cover both
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/*
	 * starts a device and waits until it listens, without taking the one connection it serves
	 */
	static Process startDevice(int port, int threads) throws Exception {
		Process device = java("syveVik.ComputeDevice", "" + port, "" + threads)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + 30000;
		while (!listening(port)) {
			// gives up at once if the device died, else after 30 s
			if (!device.isAlive() || System.currentTimeMillis() > deadline) {
				device.destroyForcibly();
				fail("the device did not start on port " + port);
			}
			Thread.sleep(50);
		}
		return device;
	}

	static boolean listening(int port) throws IOException {
		// a row whose local port is the port in four upper-case hex digits, remote port 0 and
		// state 0A, Linux's LISTEN; e.g. 14145 gives :3741, and (?s) lets .* span rows
		String listen = String.format("(?s).*:%04X [0-9A-F]+:0000 0A .*", port);
		for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			if (Files.exists(Paths.get(table)) && Files.readString(Paths.get(table)).matches(listen))
				return true;
		return false;
	}

	static Process addDevice(Host host, int threads) throws Exception {
		int port;
		// port 0 makes the OS pick a free port, released again before the device binds it
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process device = startDevice(port, threads);
		// the device already listens here, so the host can connect
		host.addDevice("localhost", port);
		return device;
	}

	static long readers() {
		// counts threads in this JVM inside DeviceConnection.run, taken as the open device readers
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.toString(stack).contains("DeviceConnection.run")).count();
	}

	/*
	 * waits for every round, then checks that each result is its task's, in the order of the tasks,
	 * and null for a task that threw
	 */
	static void complete(Rounds... distribuibles) throws Exception {
		// one deadline for all distribuibles, so 60 s bounds the whole wait
		long deadline = System.currentTimeMillis() + 60000;
		for (Rounds d : distribuibles)
			while (d.tasksLeft() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
		for (Rounds d : distribuibles) {
			assertEquals(d.rounds, d.received.size());
			for (int r = 0; r < d.rounds; r++)
				for (int i = 0; i < d.tasks; i++)
					if (d.first + r * d.tasks + i < 0)
						assertNull(d.received.get(r)[i]);
					else
						assertEquals(2 * (d.first + r * d.tasks + i), d.result(r, i)[0]);
		}
	}

	@Test
	public void oneDeviceRunsRoundsInOrderAndAtMostItsThreadsAtOnce() throws Exception {
		Host host = new Host();
		addDevice(host, 2);
		Rounds d = new Rounds(0, 3, 4);
		host.addDistribuible(d);
		complete(d);
		long most = 0;
		for (int r = 0; r < d.rounds; r++)
			for (int i = 0; i < d.tasks; i++)
				most = Math.max(most, d.result(r, i)[1]);
		// exactly 2 means tasks did overlap yet never beyond the device's 2 threads
		assertEquals(2, most);
		// tasks that throw give null results and free their threads
		Rounds failing = new Rounds(-4, 2, 4);
		host.addDistribuible(failing);
		complete(failing);
	}

	@Test
	public void twoDevicesGetContiguousChunksInTheOrderAdded() throws Exception {
		Host host = new Host();
		Process first = addDevice(host, 8);
		Process second = addDevice(host, 8);
		Rounds d = new Rounds(0, 2, 5);
		host.addDistribuible(d);
		complete(d);
		for (int r = 0; r < d.rounds; r++)
			for (int i = 0; i < d.tasks; i++)
				assertEquals((i < 3 ? first : second).pid(), d.result(r, i)[2]);
		// a device that ends ends its reader
		long readers = readers();
		first.destroy();
		long deadline = System.currentTimeMillis() + 10000;
		// readers end after the process dies, not at once, so this polls up to 10 s
		while (readers() == readers && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(readers - 1, readers());
	}

	@Test
	public void distribuiblesOnOneHostAllComplete() throws Exception {
		Host host = new Host();
		addDevice(host, 8);
		Rounds shorter = new Rounds(0, 1, 5);
		// separate input ranges would show a result handed to the wrong distribuible
		Rounds longer = new Rounds(1000, 3, 7);
		host.addDistribuible(shorter);
		host.addDistribuible(longer);
		complete(shorter, longer);
	}

	@Test
	public void demoEndsAfterPrintingItsRounds() throws Exception {
		Process device = startDevice(14145, 2);
		File out = File.createTempFile("host", ".out");
		out.deleteOnExit();
		Process demo = java("syveVik.Host").redirectOutput(out).start();
		boolean ended = demo.waitFor(60, TimeUnit.SECONDS);
		// harmless if the demo already ended, and stops a hung one before the asserts
		demo.destroyForcibly();
		assertTrue("the demo did not end", ended);
		assertEquals(0, demo.exitValue());
		assertEquals(12, Collections.frequency(Files.readAllLines(out.toPath()), "5"));
		assertTrue("the device did not end", device.waitFor(30, TimeUnit.SECONDS));
	}

}
