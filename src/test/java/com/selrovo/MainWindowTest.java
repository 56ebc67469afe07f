/*
 * Checks that getClientID creates client.ini holding a canonical UUID and returns that stored
 * value on later calls.
 */
package com.selrovo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class MainWindowTest
{
	@Test
	void clientIDIsWrittenOnceAndReadBack() throws Exception
	{
		Files.deleteIfExists(Paths.get("client.ini"));
		String first = MainWindow.getClientID();
		// Parsing and reprinting a UUID gives its canonical form.
		assertEquals(first, UUID.fromString(first).toString());
		assertEquals(first, Files.readString(Paths.get("client.ini")));
		assertEquals(first, MainWindow.getClientID());
	}
}
