/*
 * Stand-in for the page server, which can't be had here. It serves on 127.0.0.1, under
 * /download/app/pages/, a placeholder image for every page name the app lists in its page arrays:
 * .jpg in the 100mb ("") and /250mb/ folders, .png in /500mb/. Anything else gets 404, as from a
 * server that lacks the file. The start command and the tests run it and point the setting
 * pages.url at url().
 */
package org.solratec.quran;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageServer
{
	private static final String PATH = "/download/app/pages/";
	private final HttpServer server;

	public PageServer() throws IOException
	{
		Set<String> pages = new HashSet<String>();
		Matcher m = Pattern.compile("<item>([a-z-]+_\\d+_\\d+)\\.jpg</item>")
				.matcher(Files.readString(Path.of("src/main/res/values/arrays.xml")));
		while (m.find())
		{
			pages.add(m.group(1));
		}
		byte[] jpg = Files.readAllBytes(Path.of("stubs/page.jpg"));
		byte[] png = Files.readAllBytes(Path.of("stubs/page.png"));
		// The app asks for "pages//250mb/name" and "pages//500mb/name"; extra slashes are taken.
		Pattern request = Pattern.compile("/*(?:(250mb|500mb)/+)?([^/]+)\\.(jpg|png)");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, exchange -> {
			Matcher r = request.matcher(exchange.getRequestURI().getPath().substring(PATH.length()));
			boolean png500 = r.matches() && "500mb".equals(r.group(1));
			if (r.matches() && pages.contains(r.group(2)) && r.group(3).equals(png500 ? "png" : "jpg"))
			{
				byte[] body = png500 ? png : jpg;
				exchange.getResponseHeaders().set("Content-Type", png500 ? "image/png" : "image/jpeg");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop()
	{
		server.stop(0);
	}
}
