/*
 * Carries out one job response from the request object: a print job, a job with no path, or a
 * request for the printer list. For a print job, the file at the job's URL is saved to a fixed
 * file in the working directory, which each job overwrites. If the URL path contains ".ztxt", the
 * file goes as raw bytes to a matching print service. Any other file is treated as a PDF and
 * passed to an external print command chosen by operating system. The job is removed only when it
 * is handled, so a failed print leaves it queued.
 */
package com.selrovo;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

import org.json.JSONObject;

public class Worker
{
	public Request request = new Request();
	
	/**
	 * Returns false, without removing the job, when the response is blank, when printing fails, or
	 * when the path is null and details is neither null nor "list_printers" (the match ignores
	 * case). obj.get throws if either key is absent, so both keys must be present, even if their
	 * values are null.
	 */
	public boolean parseResponse(StringBuffer response)
	{
		if(!response.toString().isBlank())
		{
			JSONObject obj = new JSONObject(response.toString());
            Object path = obj.get("path");
            Object details = obj.get("details");
            
            if(path != JSONObject.NULL)
            {
            	if(print(path, details))
	            {
            		request.removeJob();
            		return true;
	            }
            }else
            {
            	if(details == JSONObject.NULL)
            	{
            		request.removeJob();
            		return true;
            	}else {
            		if(details.toString().compareToIgnoreCase("list_printers") == 0)
	            	{
            			// The job is removed before the list is sent, so it is dropped even if
            			// sending fails.
            			request.removeJob();
	            		return request.sendPrinterList();
	            	}
            	}
                
            }
		}
		return false;
	}
	
	/**
	 * Logs each output line until the process closes its output. Because stderr is merged into
	 * stdout, error text is logged too.
	 */
	public static void printShellResults(Process process) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line = "";
        while ((line = reader.readLine()) != null) {
        	MainWindow.log(line);
        }
        reader.close();
    }
	
	public static boolean print(Object path, Object details)
	{
        // When details is not null, it names the printer instead of the default.
        String printerName = MainWindow.defaultPrinter.getName();
        if(details != JSONObject.NULL) {
        	printerName = details.toString();
        }
		
		try {
			
			URL url = new URL(path.toString());
			InputStream in = url.openStream();
			String urlPath = url.getPath();
			
			// This is a substring test, so "/labels/a.ztxt" takes this branch, and so does a path
			// that only contains ".ztxt" somewhere.
			if(urlPath.contains(".ztxt"))
			{
				try (in)
				{
					Files.copy(in, Paths.get("zebra_code"), StandardCopyOption.REPLACE_EXISTING);
				}
				String code = Files.readString(Paths.get("zebra_code"));
				return printZebra(printerName, code);
				
			}else
			{
				String[] commandToUse;
				try (in)
				{
					Files.copy(in, Paths.get("file_to_print.pdf"), StandardCopyOption.REPLACE_EXISTING);
				}
				
				String[] windowsCommand = { "PDFToPrinter", "file_to_print.pdf", printerName };
				// Spaces become underscores for lp, so "Office Printer" is sent as
				// "Office_Printer".
				String[] unixCommand = { "lp", "-d", printerName.replaceAll(" ", "_"), "-q", "50", "file_to_print.pdf" };
	            
	            if(MainWindow.osName.contains("windows"))
	            {
	            	commandToUse = windowsCommand;
	            	
	            	// This check runs after the PDF has already been downloaded.
	            	if(!MainWindow.pdfToPrinterExe.isFile()) {
	            		MainWindow.log("Download dependencies first");
		            	return false;
		            }
	            }else
	            {
	            	commandToUse = unixCommand;
	            }
	            
	            Process process = new ProcessBuilder(commandToUse).redirectErrorStream(true).start();
				printShellResults(process);
				// Output is read to its end before waiting, and an exit code of 0 counts as
				// success.
				return process.waitFor() == 0;
			}
		} catch (Exception e) {
			// Any failure here, such as a malformed URL, a failed download or a failed process
			// start, ends in false.
			e.printStackTrace();
			MainWindow.log(e.getMessage());
		}
        
		return false;
	}
	
	public static boolean printZebra(String printerName, String code)
	{
		try {
			PrintService pservice = selectPrinter(printerName);
			if (pservice == null) {
				return false;
			}
			DocPrintJob job = pservice.createPrintJob();
			DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
			// getBytes uses the platform's default charset, and AUTOSENSE leaves the format to the
			// print service.
			Doc doc = new SimpleDoc(code.getBytes(), flavor, null);
			job.print(doc, null);
			return true;
		} catch (PrintException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Matches without regard to case on a substring and returns the first match, or null if none.
	 * For example, "label" matches "Shipping Label 1".
	 */
	public static PrintService selectPrinter(String printerName) {
		printerName = printerName.toLowerCase();
		PrintService service = null;
		// Get array of all print services
		PrintService[] services = PrinterJob.lookupPrintServices();
		// Pick the first service whose name contains the requested name
		int index = 0;
		while (service == null && index < services.length) {
			if (services[index].getName().toLowerCase().indexOf(printerName) >= 0) {
				service = services[index];
			}
			index++;
		}
		return service;
	}
}
