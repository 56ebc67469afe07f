/*
 * Checks that a JobListener started paused barely uses CPU, then logs refused connections on a
 * five-second cycle, and that a failed GET without a window returns null.
 */
package com.selrovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

public class JobListenerTest
{
	/**
	 * Port 0 gets a free port, which is closed on leaving the try, so the returned URL has no
	 * listener.
	 */
	static String closedServer() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return "http://localhost:" + socket.getLocalPort();
		}
	}

	@Test
	void pausedListenerIdlesThenAsksAnUnreachableServerEveryFiveSeconds() throws Exception
	{
		Request.ENDPOINT_GET_JOB = closedServer() + "/api/getjob/";
		MainWindow.textArea = new JTextArea();
		JobListener.keepRunning = false;
		JobListener listener = new JobListener();
		listener.setDaemon(true);
		listener.start();
		Thread.sleep(1000);
		long cpuNanos = ManagementFactory.getThreadMXBean().getThreadCpuTime(listener.getId());
		// Under 200 ms of CPU in one second shows the paused loop sleeps rather than spins.
		assertTrue(cpuNanos < 200_000_000L, "paused listener used " + cpuNanos / 1_000_000 + " ms of CPU in 1 s");
		//resumed at 1 s, the paused round ends at 5 s, then one request every 5 seconds: at 10 s and 15 s
		JobListener.keepRunning = true;
		Thread.sleep(15500);
		String log = MainWindow.textArea.getText();
		// A limit of -1 keeps trailing empty parts, so parts minus one counts each occurrence,
		// even one at the very end.
		assertEquals(2, log.split("Connection refused", -1).length - 1, log);
		assertFalse(log.contains("Error in Main Thread"), log);
	}

	@Test
	void errorBeforeTheWindowExistsIsNoCrash() throws Exception
	{
		MainWindow.textArea = null;
		assertNull(new Request().sendGETRequest(closedServer() + "/api/getjob/" + MainWindow.clientID));
	}
}
