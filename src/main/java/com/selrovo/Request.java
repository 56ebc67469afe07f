/*
 * Wraps the HTTP calls the client makes: fetching and removing jobs by client ID, posting the
 * printer list as JSON, checking for and downloading updates, and downloading a Windows print
 * executable. Endpoints are built once at class load from the jobs.server system property. The GET
 * and POST helpers return a reader over the response body, or null after logging the error, so
 * callers must handle null; the other methods catch their own errors and report them through
 * MainWindow.log, a dialog, a boolean or a 0 result.
 */
package com.selrovo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.swing.JOptionPane;

import org.json.JSONObject;

public class Request {
	
	/**
	 * The get and remove endpoints end with a slash so the client ID is added as the last path
	 * segment; the post endpoint carries the ID in its JSON body instead.
	 */
	public static String ENDPOINT_GET_JOB = System.getProperty("jobs.server", "https://jobs.example")+"/api/getjob/";
	public static String ENDPOINT_REMOVE_JOB = System.getProperty("jobs.server", "https://jobs.example")+"/api/removejob/";
	public static String ENDPOINT_POST_JOB = System.getProperty("jobs.server", "https://jobs.example")+"/api/postjob";

	
	//Downloads the PDFtoPrinter EXE file used for printing on Windows
	public boolean downloadDependencies() 
	{
		// Copies the download directly onto the target path, replacing any existing file; success
		// is judged by the file existing afterwards.
		try(InputStream in = new URL("https://github.com/emendelson/pdftoprinter/blob/main/PDFtoPrinter.exe?raw=true").openStream()){
		    Files.copy(in, MainWindow.pdfToPrinterExe.toPath(), StandardCopyOption.REPLACE_EXISTING);
		    
		    if(MainWindow.pdfToPrinterExe.isFile()) 
		    {
		    	MainWindow.log("Dependencies Downloaded "+MainWindow.now());
		    	return true;
		    }
		    else 
		    {
		    	MainWindow.log("Error Downloading Dependencies");
		    }
		    
		}
		catch(Exception e)
		{
			MainWindow.log("Error Downloading Dependencies "+e.getMessage());
		}
		return false;
	}

	
	//Removes a job from the queue after a successful job has been completed
	public void removeJob() 
	{
		// A null reader from sendGETRequest makes the BufferedReader constructor throw, so a
		// failed request is logged here as an error; any response that can be read fully counts as
		// removed.
		try (BufferedReader in = new BufferedReader(sendGETRequest(ENDPOINT_REMOVE_JOB+MainWindow.clientID)))
		{
			StringBuffer content = new StringBuffer();
			
			String inputLine;
			
			while ((inputLine = in.readLine()) != null) 
			{
				content.append(inputLine);
			}

			MainWindow.log("Job Removed "+MainWindow.now());
						
		} 
		catch (Exception e) 
		{
			MainWindow.log("Error Removing Job "+e.getMessage());
		}
	}
	
	
	public InputStreamReader sendGETRequest(String endpoint) 
	{
		try 
		{
	        URL url = new URL(endpoint);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("GET");
	        connection.setRequestProperty("accept", "application/json");
	        // Each timeout is 5000 ms, so one call can spend up to five seconds connecting and up
	        // to five more waiting on each read.
	        connection.setConnectTimeout(5000);
	        connection.setReadTimeout(5000);
		    	
	    	// getInputStream throws for HTTP error statuses such as 404, which ends in the catch
	    	// block; this reader uses the platform default charset, unlike the POST helper's
	    	// UTF-8.
	    	return new InputStreamReader(connection.getInputStream());
		} 
		catch (Exception e) 
		{
			//We get here if the connection fails or times out
			MainWindow.log(e.getMessage());
		}
		return null;
	}

	
	public InputStreamReader sendPOSTRequest(String endpoint, JSONObject json) 
	{
		try 
		{
	        URL url = new URL(endpoint);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/json");
	        connection.setRequestProperty("accept", "application/json");
	        // setDoOutput must come before getOutputStream; without it, writing the body would
	        // throw.
	        connection.setDoOutput(true);
	        connection.setConnectTimeout(5000);
	        connection.setReadTimeout(5000);
	        
	        try(OutputStream os = connection.getOutputStream()) {
	            byte[] input = json.toString().getBytes("utf-8");
	            os.write(input, 0, input.length);			
	        }
	        
	    	return new InputStreamReader(connection.getInputStream(), "utf-8");
		} 
		catch (Exception e) 
		{
			//We get here if the connection fails or times out
			MainWindow.log(e.getMessage());
		}
		return null;
	}

	//Posts a list of all the printers on the computer to the server
	public boolean sendPrinterList() 
	{
        try {
        	
        	ArrayList<String> arrayOfPrinters = new ArrayList<String>();
    		for(PrintService printer : MainWindow.listOfPrinters) 
    		{
    			arrayOfPrinters.add(printer.getName());
    		}
    		
    		JSONObject json = new JSONObject();
    		// The payload has the form {"guid":"<id>","path":"","details":["Printer A", ...]},
    		// with one name for each print service found at startup.
    		json.put("guid", MainWindow.clientID);
    		json.put("path","");
    		json.put("details",arrayOfPrinters);
    		
    		System.out.println(json.toString());
    		
			// A null reader from a failed POST throws here and the method returns false; a
			// readable response of any content counts as success.
			try(BufferedReader br = new BufferedReader(sendPOSTRequest(ENDPOINT_POST_JOB, json))) {
			    StringBuilder response = new StringBuilder();
			    String responseLine = null;
			    while ((responseLine = br.readLine()) != null) {
			        response.append(responseLine.trim());
			    }
			    System.out.println(response.toString());
			}
			
			MainWindow.log("Job Posted "+MainWindow.now());
			return true;
			
		} catch (Exception e) {
			MainWindow.log("Error Posting Job "+e.getMessage());
		}
        return false;
	}
	
	
	public double getLatestVersion() 
	{
		try 
		{
			URL url = new URL(MainWindow.versionURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The whole body is parsed as one double. parseDouble ignores surrounding whitespace,
			// so "0.6\n" gives 0.6, and any body that cannot be parsed falls through to the 0
			// return.
			String responseBody = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return Double.parseDouble(responseBody);
		} 
		catch (Exception e) 
		{
		}
		
		return 0;
	}
	
	public boolean downloadNewVersion() 
	{
		try 
		{
			// The name includes the version's double form, so 0.6 gives a name ending in " -
			// 0.6.jar"; an existing file with that name counts as already downloaded.
			String filename = "NOVA Printing - "+MainWindow.latestAppVersion+".jar";
			Path destinationFile = Paths.get(filename);
			if (Files.exists(destinationFile)) 
			{
				return true;
			}
			else 
			{
				// Downloading to a .part file and moving it afterwards means the final name
				// appears only after the copy has finished.
				Path partFile = Paths.get(filename+".part");
				try (InputStream in = new URL(MainWindow.appUrl).openStream())
				{
					Files.copy(in, partFile, StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(partFile, destinationFile);
				return Files.exists(destinationFile);
			}
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "Error Downloading Update: "+e.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE, null);
		}
		return false;
	}
}
