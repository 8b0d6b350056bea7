package com.ab.banano;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class BlocksTest {
	@Test
	public void cssPhpAndServiceWorkerBlocksReachTheirFiles() throws Exception {
		// the page asks for "wait", which the server answers once the worker's script is fetched
		TestProject p = new TestProject("Sub BANano_Ready\n\tSite.Style\n\t#If JavaScript\n\tfetch('wait');\n\t#End If\nEnd Sub\n")
				.module("Site", "StaticCode", "Sub Process_Globals\n\tPrivate Version As String = \"v7\"\nEnd Sub\n\n"
						+ "#If CSS\n.top {  color: red; }\n#End If\n\n#If SWJavaScriptSmart\n"
						+ "self.addEventListener('message', function(e) { e.source.postMessage(${Version}); });\n#End If\n\n"
						+ "Public Sub Style\n\t#If CSS\n\t.inner { margin: 2px; }\n\t#End If\n"
						+ "\t#If PHPSmart\n\t<?php echo '${Version}'; ?>\n\t#End If\nEnd Sub\n");
		p.build();
		// both CSS blocks, the one inside the Sub first: it is taken while the Sub is converted
		assertEquals(" .inner { margin: 2px; }  .top { color: red; } ", p.read("app.css"));
		assertEquals("<?php echo '_B._version'; ?>", p.read("app.php").trim());
		assertEquals("self.addEventListener('message', function(e) { e.source.postMessage(_B._version); });", p.read("sw.js").trim());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		CountDownLatch registered = new CountDownLatch(1);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			if (x.getRequestURI().getPath().equals("/sw.js")) {
				registered.countDown();
			}
			try {
				registered.await(x.getRequestURI().getPath().equals("/wait") ? 20 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			File f = new File(p.out, x.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			x.getResponseHeaders().set("Content-Type", f.getName().endsWith(".js") ? "text/javascript" : "text/html");
			x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// the page registers the worker: the browser fetches its script
		try {
			assertEquals("", p.chromium("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html"));
			assertEquals(0, registered.getCount());
		} finally {
			server.stop(0);
		}
	}
}
