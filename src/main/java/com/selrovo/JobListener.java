/*
 * Every five seconds, while the static keepRunning flag is true, polls the job endpoint for this
 * client and passes the response body to a Worker, logging each job it reports as executed; when
 * the flag is false the loop only sleeps.
 */
package com.selrovo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class JobListener extends Thread{

	public static boolean keepRunning = true;
	public Worker worker = new Worker();
	public Request request = new Request();
	
	public void run()
	{
		while(true) 
		{
			if(keepRunning) 
			{
				try
				{
					sleep(5000);
					InputStreamReader response = request.sendGETRequest(Request.ENDPOINT_GET_JOB+MainWindow.clientID);
					if(response != null) 
					{
						String inputLine;
						StringBuffer content = new StringBuffer();
						try (BufferedReader in = new BufferedReader(response))
						{
							// Line breaks are dropped, so the Worker receives the whole body as
							// one string.
							while ((inputLine = in.readLine()) != null) {
								content.append(inputLine);
							}
						}
	
						if(worker.parseResponse(content)) 
						{
							MainWindow.log("Job Executed "+MainWindow.now());
						}
					}
				}
				catch (Exception e) 
				{
					MainWindow.log("Error in Main Thread "+e.getMessage());
				}
			}
			else
			{
				try
				{
					sleep(5000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

}
