package com.selrovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

public class JobListenerTest
{
	@Test
	void unreachableServerIsAskedEveryFiveSeconds() throws Exception
	{
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		Request.ENDPOINT_GET_JOB = "http://localhost:" + closedPort + "/api/getjob/";
		MainWindow.textArea = new JTextArea();
		JobListener listener = new JobListener();
		listener.setDaemon(true);
		listener.start();
		Thread.sleep(11000);
		String log = MainWindow.textArea.getText();
		assertEquals(2, log.split("Connection refused", -1).length - 1, log);
		assertFalse(log.contains("Error in Main Thread"), log);
	}
}
