package com.ab.banano;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class BlocksTest {
	@Test
	public void cssPhpAndServiceWorkerBlocksReachTheirFiles() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tSite.Style\n\t#If JavaScript\n\tsetInterval(function() {fetch('wait');}, 1);\n"
				+ "\tnavigator.serviceWorker.ready.then(function() {fetch('done');});\n\t#End If\nEnd Sub\n")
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
		// the page registers the worker: once it is active the page asks for "done"
		CountDownLatch registered = new CountDownLatch(1);
		assertEquals("", ServedPagesTest.run(p, null, registered, null));
		assertEquals(0, registered.getCount());
	}
}
