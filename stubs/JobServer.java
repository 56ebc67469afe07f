// Stand-in for the print-job server and the update server (not part of the program), run with
// `java stubs/JobServer.java PORT FOLDER`. It queues jobs per client ID, hands out and removes the
// oldest, keeps what the program posts, and serves the files in FOLDER (version.txt, app.jar, PDFs,
// .ztxt files). POST /api/addjob/{guid} queues a job, where the real server's web side would.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobServer
{
	static Map<String, ArrayDeque<String>> jobs = new HashMap<>();
	static List<String> posted = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			synchronized (jobs)
			{
				String path = exchange.getRequestURI().getPath();
				ArrayDeque<String> queue = jobs.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1), guid -> new ArrayDeque<>());
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (path.startsWith("/api/getjob/"))
				{
					send(exchange, 200, queue.isEmpty() ? "" : queue.peek());
				}
				else if (path.startsWith("/api/removejob/"))
				{
					queue.poll();
					send(exchange, 200, "");
				}
				else if (path.startsWith("/api/addjob/"))
				{
					queue.add(body);
					send(exchange, 200, "");
				}
				else if (path.equals("/api/postjob"))
				{
					System.out.println("posted: " + body);
					posted.add(body);
					send(exchange, 200, "{}");
				}
				else if (path.equals("/api/posted"))
				{
					send(exchange, 200, "[" + String.join(",", posted) + "]");
				}
				else
				{
					Path file = folder.resolve(path.substring(1));
					if (Files.isRegularFile(file))
					{
						exchange.sendResponseHeaders(200, Files.size(file));
						Files.copy(file, exchange.getResponseBody());
						exchange.close();
					}
					else
					{
						send(exchange, 404, "not found");
					}
				}
			}
		});
		server.start();
		System.out.println("JobServer on http://localhost:" + args[0] + ", files from " + folder);
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
