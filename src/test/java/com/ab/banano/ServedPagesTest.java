package com.ab.banano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;

public class ServedPagesTest {
	/**
	 * A page whose ready sub calls Start(port) of the code module name. Chromium's virtual time runs
	 * on while the page waits for a socket or IndexedDB, but stands still while a fetch is open:
	 * the page asks for "wait" every few ms.
	 */
	static TestProject startPage(String name, int port, String code) throws Exception {
		return new TestProject("Sub BANano_Ready\n\t#If JavaScript\n\tsetInterval(function() {fetch('wait');}, 1);\n\t#End If\n\t"
				+ name + ".Start(" + port + ")\nEnd Sub\n").module(name, "StaticCode", code);
	}

	/** Serves the built page on a free loopback port, api answering /api; "wait" answers in 50 ms, or once done (or "done" asked for) counted down. */
	static HttpServer serve(TestProject p, CountDownLatch done, HttpHandler api) throws Exception {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		h.setExecutor(Executors.newCachedThreadPool());
		if (api != null) {
			h.createContext("/api", api);
		}
		h.createContext("/", x -> {
			File f = new File(p.out, x.getRequestURI().getPath());
			if (f.getName().equals("done")) {
				done.countDown();
			}
			try {
				done.await(f.getName().equals("wait") ? 50 : 0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			x.getResponseHeaders().set("Content-Type", f.getName().endsWith(".js") ? "text/javascript" : "text/html");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		h.start();
		return h;
	}

	/** A WebSocket server on a free loopback port (subprotocol mqtt or none); reply answers each message. */
	static WebSocketServer socket(Vector<String> got, BiConsumer<WebSocket, Object> reply) throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer s = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0),
				Collections.singletonList(new Draft_6455(Collections.emptyList(), Arrays.asList(new Protocol("mqtt"), new Protocol(""))))) {
			public void onOpen(WebSocket c, ClientHandshake h) {}
			public void onClose(WebSocket c, int code, String r, boolean remote) {}
			public void onError(WebSocket c, Exception e) {}
			public void onStart() { started.countDown(); }
			public void onMessage(WebSocket c, String m) { got.add(m); reply.accept(c, m); }
			public void onMessage(WebSocket c, ByteBuffer m) { got.add(StandardCharsets.ISO_8859_1.decode(m.duplicate()).toString()); reply.accept(c, m); }
		};
		s.start();
		started.await(10, TimeUnit.SECONDS);
		return s;
	}

	/** Runs the page served (see serve) and stops the server and the socket server s, if any. */
	static String run(TestProject p, WebSocketServer s, CountDownLatch done, HttpHandler api) throws Exception {
		HttpServer h = serve(p, done, api);
		try {
			return p.chromium("http://127.0.0.1:" + h.getAddress().getPort() + "/index.html");
		} finally {
			if (s != null) {
				s.stop();
			}
			h.stop(0);
		}
	}

	@Test
	public void webSocketTalksTheServerProtocol() throws Exception {
		Vector<String> got = new Vector<String>();
		CountDownLatch done = new CountDownLatch(1);
		WebSocketServer s = socket(got, (c, m) -> {
			if ("hi".equals(m)) {
				c.send("{\"etype\":\"runFunction\",\"prop\":\"Shout\",\"value\":[\"srv\"]}");
				c.send("plain");
			} else {
				done.countDown();
			}
		});
		TestProject p = startPage("Chat", s.getPort(), "Sub Process_Globals\n\tPrivate ws As BANanoWebSocket\nEnd Sub\n\n"
				+ "Public Sub Start(port As Int)\n\tws.Initialize(\"ws://127.0.0.1:\" & port & \"/\")\nEnd Sub\n\n"
				+ "Sub WebSocket_OnOpen(e As BANanoEvent)\n\tDim g As String = CallSub(Me, \"BANano_GetGUID\")\n\tLog(g.Length)\n"
				+ "\tIf ws.ReadyState = ws.OPEN Then ws.Send(\"hi\")\nEnd Sub\n\n"
				+ "Sub Shout(s As String) 'IgnoreDeadCode\n\tLog(\"shout \" & s)\n\tws.RunFunction(\"back\", Array(\"x\"))\nEnd Sub\n\n"
				+ "Sub WebSocket_OnMessage(e As BANanoEvent)\n\tLog(e.Data & \" \" & ws.IsReconnected)\nEnd Sub\n");
		p.build();
		// the server's runFunction calls a sub, which only the marker keeps in a release build;
		// its other messages reach OnMessage
		assertEquals("36\nshout srv\nplain false\n", run(p, s, done, null));
		assertEquals("[hi, {\"type\":\"event\",\"event\":\"back\",\"params\":[\"x\"]}]", got.toString());
	}

	@Test
	public void mqttClientConnectsSubscribesAndPublishes() throws Exception {
		// a broker of one client: CONNACK, SUBACK, and each PUBLISH sent back
		Vector<String> got = new Vector<String>();
		CountDownLatch done = new CountDownLatch(1);
		WebSocketServer s = socket(got, (c, m) -> {
			byte[] b = new byte[((ByteBuffer) m).remaining()];
			((ByteBuffer) m).get(b);
			switch (b[0] >> 4 & 15) {
				case 1: c.send(new byte[] {0x20, 2, 0, 0}); break;
				case 8: c.send(new byte[] {(byte) 0x90, 3, b[2], b[3], 0}); break;
				case 3: c.send(b); break;
				case 14: done.countDown();
			}
		});
		TestProject p = startPage("Feed", s.getPort(), "Sub Process_Globals\n\tPrivate mqtt As MqttClient\nEnd Sub\n\n"
				+ "Public Sub Start(port As Int)\n\tDim opts As MqttConnectOptions\n\topts.Initialize(\"user\", \"pw\")\n"
				+ "\tmqtt.Initialize(\"Mq\", \"127.0.0.1\", port, \"/mqtt\", False, \"cid\")\n\tmqtt.Connect2(opts)\n\topts.Bogus\nEnd Sub\n\n"
				+ "Sub Mq_Connected(Success As Boolean)\n\tLog(Success & \" \" & mqtt.ClientId)\n"
				+ "\tmqtt.Subscribe(\"t/1\", mqtt.QOS_0_MOST_ONCE)\n\tmqtt.Publish(\"t/1\", \"hi\".GetBytes(\"UTF8\"))\nEnd Sub\n\n"
				+ "Sub Mq_MessageArrived(Topic As String, Payload() As Byte)\n"
				+ "\tLog(Topic & \" \" & BytesToString(Payload, 0, Payload.Length, \"UTF8\"))\n\tmqtt.Close\nEnd Sub\n\n"
				+ "Sub Mq_Disconnected\n\tLog(\"closed\")\nEnd Sub\n");
		p.build();
		// the SSL flag is an option of the connection, not a statement of its failure callback
		assertTrue(p.js.contains("onFailure: function() {_B.mq_connected(false);}, useSSL: false};"));
		assertTrue(p.log.contains("[ERROR 09]: [Feed,start: 10] bogus is not supported in BANano!"));
		assertEquals("true cid\nt/1 hi\nclosed\n", run(p, s, done, null));
		// CONNECT with the client id and the options' user and password
		assertTrue(got.get(0).matches("(?s).*cid.*user.*pw"));
	}

	@Test
	public void xmlHttpRequestAndFetchTalkToTheServer() throws Exception {
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim ev As BANanoEvent\n\tDim req As BANanoXMLHttpRequest\n"
				+ "\treq.Initialize\n\treq.Open(\"POST\", \"api\")\n\treq.SetRequestHeader(\"X-Tag\", \"t1\")\n"
				+ "\treq.AddEventListenerOpen(\"onload\", Array(ev))\n"
				+ "\t\tLog(req.Status & \" \" & req.ResponseText & \" \" & req.GetResponseHeader(\"X-Back\") & \" \" & req.ReadyState)\n"
				+ "\treq.CloseEventListener\n\treq.Send2(\"xhr\")\n"
				+ "\tDim opt As BANanoFetchOptions\n\topt.Initialize\n\topt.Method = \"PUT\"\n\topt.Body = \"fetch\"\n\topt.KeepAlive = True\n"
				+ "\tDim resp As BANanoFetchResponse\n\tDim data As Map\n\tDim f As BANanoFetch\n\tf.Initialize(\"api?json\", opt)\n"
				+ "\tf.Then(resp)\n\t\tLog(resp.Status & \" \" & resp.Ok)\n\t\tf.Return(resp.Json)\n"
				+ "\tf.Then(data)\n\t\tLog(data.Get(\"got\"))\n\tf.Else(data)\n\t\tLog(\"failed\")\n\tf.End\nEnd Sub\n");
		p.build();
		// fetch's option is keepalive, all lower case
		assertTrue(p.js.contains("_opt.method=\"PUT\";_opt.body=\"fetch\";_opt.keepalive=true;"));
		// the server echoes the request: method, body, header; with ?json as JSON
		String[] lines = run(p, null, new CountDownLatch(0), x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String tag = x.getRequestHeaders().getFirst("X-Tag");
			byte[] b = (x.getRequestURI().getQuery() == null ? x.getRequestMethod() + " " + body + " " + tag
					: "{\"got\": \"" + x.getRequestMethod() + " " + body + "\"}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("X-Back", "b1");
			x.sendResponseHeaders(201, b.length);
			x.getResponseBody().write(b);
			x.close();
		}).split("\n");
		// the two requests answer in either order
		Arrays.sort(lines);
		assertEquals("[201 POST xhr t1 b1 4, 201 true, PUT fetch]", Arrays.toString(lines));
	}

	@Test
	public void sqlOpensExecutesAndCallsBack() throws Exception {
		TestProject p = startPage("Store", 0, "Sub Process_Globals\n\tPrivate sql As BANanoSQL\nEnd Sub\n\n"
				+ "Public Sub Start(port As Int)\n\tsql.OpenWait(\"DB\", \"mydb\")\n"
				+ "\tDim r As List = sql.ExecuteWait(\"CREATE TABLE IF NOT EXISTS t (id INT AUTOINCREMENT, name STRING)\", Null)\n"
				+ "\tr = sql.ExecuteWait(\"INSERT INTO t (name) VALUES (?)\", Array(\"ann\"))\n"
				+ "\tr = sql.ExecuteWait(\"SELECT * FROM t WHERE name = ?\", Array(\"ann\"))\n\tDim m As Map = r.Get(0)\n"
				+ "\tLog(r.Size & \" \" & m.Get(\"name\") & \" \" & sql.LastInserted(\"t\", \"id\"))\n"
				+ "\tsql.Execute(\"SELECT COUNT(*) AS n FROM t\", Null, \"cnt\")\n\tsql.Bogus\nEnd Sub\n\n"
				+ "Sub DB_SQLExecuteResult(Tag As String, Result As List)\n\tLog(Tag & \" \" & Result.Size)\n"
				+ "\tsql.ExecuteCallback(\"SELECT name FROM t\", Null, Me, \"Names\")\nEnd Sub\n\n"
				+ "Sub Names(Success As Boolean, Result As List, Error As String)\n\tLog(Success & \" \" & Result.Size)\n"
				+ "\t#If JavaScript\n\tfetch('done');\n\t#End If\nEnd Sub\n");
		p.build();
		assertTrue(p.log.contains("[ERROR 09]: [Store,start: 13] bogus is not supported in BANano!"));
		// IndexedDB works in a page served over http whose virtual time is held as for a socket;
		// Execute's result goes to the event name's sub, as its error does
		assertEquals("1 ann 1\ncnt 1\ntrue 1\n", run(p, null, new CountDownLatch(1), null));
	}

	@Test
	public void routerRunsTheRouteClassesAndLoadsTheirPages() throws Exception {
		String handle = "Public Sub BANano_RouterHandle(url As String, data As Object, params As Map)\n";
		TestProject p = new TestProject("Sub BANano_Ready\n\tDim rt As BANanoRouter\n\trt.Initialize(\"/\", False)\n"
				+ "\trt.AddRoute(\"/about\", \"AboutPage\", Array(\"hi\"), False)\n\trt.AddRoute(\"/help\", \"HelpPage\", Null, True)\n"
				+ "\trt.NotFound(\"Lost\", Null)\n\trt.Navigate(\"/about\")\n\trt.Navigate(\"/nowhere\")\n\trt.Navigate(\"/help\")\n"
				+ "\tDim loc As BANanoLocation\n\tLog(loc.GetHash)\n\trt.AddRoute(\"/x\", \"NoPage\", Null, True)\nEnd Sub\n")
				.module("AboutPage", "Class", "Sub Class_Globals\n\tPrivate greet As String\nEnd Sub\n\n"
				+ "Public Sub Initialize(g As String)\n\tgreet = g\nEnd Sub\n\n" + handle + "\tLog(greet & \" \" & url)\nEnd Sub\n")
				.module("HelpPage", "Class", "Sub Class_Globals\n\tPrivate btn As BANanoAutoElement\nEnd Sub\n\n"
				+ "Public Sub Initialize\nEnd Sub\n\n" + handle + "\tLog(url & \" \" & btn.GetText)\nEnd Sub\n")
				.module("Lost", "Class", "Sub Class_Globals\nEnd Sub\n\nPublic Sub Initialize\nEnd Sub\n\n" + handle + "\tLog(\"lost \" & url)\nEnd Sub\n");
		p.build();
		assertTrue(p.log.contains("[ERROR]: Class \"NoPage\" not found!"));
		p.file("out/help/index.html", "<html><body><p id=\"btn\">Help text</p></body></html>");
		// Navigate sets the route in the hash; the help route's page replaces the body; its element is bound to the class's global
		assertEquals("hi about\nlost nowhere\n#/help\nhelp Help text\n", run(p, null, new CountDownLatch(0), null));
	}
}
