/*
 * Starts the job server as a child Java process and writes the files it serves. Each case queues a
 * job under MainWindow.clientID, fetches it back and passes it to Worker.parseResponse. Printed
 * output is read from device files under the devices property, starting at the size they had
 * before the job. All cases share one server queue, so each must leave it empty or a later case
 * would get its job.
 */
package com.selrovo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//The jobs as JobListener hands them to Worker, against stubs/JobServer.java and the device files of stubs/printers
public class JobsTest
{
	static String server = System.getProperty("jobs.server");
	static Path served = Paths.get("served");
	static Process jobServer;

	@BeforeAll
	static void startJobServer() throws Exception
	{
		MainWindow.textArea = new JTextArea();
		Files.createDirectories(served);
		// A fresh nanoTime in each body means printed bytes can't match output left by an earlier
		// run.
		Files.writeString(served.resolve("doc.pdf"), "%PDF-1.4 page " + System.nanoTime());
		Files.writeString(served.resolve("label.ztxt"), "^XA^FO50,50^FDLabel " + System.nanoTime() + "^FS^XZ");
		Files.writeString(served.resolve("version.txt"), "0.6");
		Files.write(served.resolve("app.jar"), new byte[] { 'P', 'K', 3, 4, 0, (byte) 200 });
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String source = Paths.get(System.getProperty("basedir"), "stubs", "JobServer.java").toString();
		// Runs the server's source file directly with this JVM's java launcher, passing the port
		// and folder; inheritIO shows its log in the test output.
		jobServer = new ProcessBuilder(java, source, server.substring(server.lastIndexOf(':') + 1), served.toString()).inheritIO().start();
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until the server answers; fetch
		// gives null while it can't connect.
		for (int i = 0; i < 100 && fetch("/api/posted") == null; i++)
		{
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopJobServer()
	{
		jobServer.destroy();
	}

	/**
	 * Reads the whole body with line breaks dropped; a failed request gives null.
	 */
	static String fetch(String path)
	{
		InputStreamReader reader = new Request().sendGETRequest(server + path);
		return reader == null ? null : new BufferedReader(reader).lines().collect(Collectors.joining());
	}

	/**
	 * Runs whatever the server hands out first for this client, so a job left in the queue would
	 * run instead; returns parseResponse's flag.
	 */
	static boolean queueAndRun(String job) throws Exception
	{
		new Request().sendPOSTRequest(server + "/api/addjob/" + MainWindow.clientID, new JSONObject(job)).close();
		return new Worker().parseResponse(new StringBuffer(fetch("/api/getjob/" + MainWindow.clientID)));
	}

	static long size(String queue) throws Exception
	{
		Path device = Paths.get(System.getProperty("devices"), queue);
		// A queue that has printed nothing yet has no file and counts as 0.
		return Files.exists(device) ? Files.size(device) : 0;
	}

	/**
	 * Waits up to 150 × 200 ms (30 seconds) for the file to reach before + length, then returns
	 * everything written since before, so extra output fails the comparison.
	 */
	static byte[] printed(String queue, long before, int length) throws Exception
	{
		for (int i = 0; i < 150 && size(queue) < before + length; i++)
		{
			Thread.sleep(200);
		}
		byte[] all = Files.readAllBytes(Paths.get(System.getProperty("devices"), queue));
		return Arrays.copyOfRange(all, (int) before, all.length);
	}

	@Test
	void pdfJobIsPrintedOnTheNamedPrinterElseTheDefault() throws Exception
	{
		byte[] pdf = Files.readAllBytes(served.resolve("doc.pdf"));
		long office = size("Office_Printer");
		long zebra = size("Zebra_Label");
		assertTrue(queueAndRun("{\"path\": \"" + server + "/doc.pdf\", \"details\": null}"));
		assertArrayEquals(pdf, printed("Office_Printer", office, pdf.length));
		assertTrue(MainWindow.textArea.getText().contains("request id is Office_Printer-"));
		// An empty reply means the finished job was removed from the queue.
		assertEquals("", fetch("/api/getjob/" + MainWindow.clientID));
		//a name with spaces is the CUPS queue with underscores
		assertTrue(queueAndRun("{\"path\": \"" + server + "/doc.pdf\", \"details\": \"Zebra Label\"}"));
		assertArrayEquals(pdf, printed("Zebra_Label", zebra, pdf.length));
	}

	@Test
	void zebraJobIsSentRawToThePrinterWhoseNameContainsDetails() throws Exception
	{
		byte[] label = Files.readAllBytes(served.resolve("label.ztxt"));
		long zebra = size("Zebra_Label");
		assertTrue(queueAndRun("{\"path\": \"" + server + "/label.ztxt\", \"details\": \"zebra\"}"));
		assertArrayEquals(label, printed("Zebra_Label", zebra, label.length));
		assertEquals("", fetch("/api/getjob/" + MainWindow.clientID));
	}

	@Test
	void printerListIsPostedWithTheClientID() throws Exception
	{
		assertTrue(queueAndRun("{\"path\": null, \"details\": \"list_printers\"}"));
		assertEquals("", fetch("/api/getjob/" + MainWindow.clientID));
		JSONObject posted = new org.json.JSONArray(fetch("/api/posted")).getJSONObject(0);
		assertEquals(MainWindow.clientID, posted.get("guid"));
		assertEquals("[\"Office_Printer\",\"Zebra_Label\"]", posted.get("details").toString());
		assertTrue(MainWindow.textArea.getText().contains("Job Posted"));
	}

	@Test
	void emptyJobIsRemovedAndNoJobIsNoWork() throws Exception
	{
		assertFalse(new Worker().parseResponse(new StringBuffer("")));
		assertTrue(queueAndRun("{\"path\": null, \"details\": null}"));
		assertEquals("", fetch("/api/getjob/" + MainWindow.clientID));
	}

	@Test
	void jobThatCantBeFetchedOrPrintedIsLoggedAndStays() throws Exception
	{
		// A 404 for the file makes parseResponse return false, and the job stays queued.
		assertFalse(queueAndRun("{\"path\": \"" + server + "/missing.pdf\", \"details\": null}"));
		assertTrue(MainWindow.textArea.getText().contains(server + "/missing.pdf"));
		assertTrue(fetch("/api/getjob/" + MainWindow.clientID).contains("missing.pdf"));
		// Clears the failed job so the next queueAndRun gets its own.
		new Request().removeJob();
		//lp fails for a printer that doesn't exist
		assertFalse(queueAndRun("{\"path\": \"" + server + "/doc.pdf\", \"details\": \"No_Such_Printer\"}"));
		assertTrue(fetch("/api/getjob/" + MainWindow.clientID).contains("No_Such_Printer"));
		new Request().removeJob();
	}

	@Test
	void newerVersionIsDownloaded() throws Exception
	{
		Request request = new Request();
		MainWindow.latestAppVersion = request.getLatestVersion();
		assertEquals(0.6, MainWindow.latestAppVersion);
		// Deleting first means the download must create the file named after the fetched version.
		Files.deleteIfExists(Paths.get("NOVA Printing - 0.6.jar"));
		assertTrue(request.downloadNewVersion());
		assertArrayEquals(Files.readAllBytes(served.resolve("app.jar")), Files.readAllBytes(Paths.get("NOVA Printing - 0.6.jar")));
	}
}
