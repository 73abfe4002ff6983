/*
 * Tests HttpUtils end to end against a JDK HttpServer on a free port of 127.0.0.1. Each test sets
 * the reply bytes through answer(), makes a call through HttpUtils, then checks the method, raw
 * path, raw query, X-Hint header and body that the handler stored in fields for the latest
 * request. Each request overwrites those fields, so assertions only describe the call just made.
 * Connection closing is checked apart from this, with a raw ServerSocket that writes one fixed
 * response.
 */
package au.com.misalia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs HttpUtils against a real HTTP server on 127.0.0.1 that keeps the last request and answers with {@link #answer}.
 */
public class HttpUtilsTest {

	private HttpServer server;
	private String base;
	/**
	 * Starts empty, so a test that never calls answer() gets a 200 reply with no bytes.
	 */
	private byte[] answer = new byte[0];
	private String method, path, query, header;
	private byte[] body;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so this one handler serves /hint, /validate, /xml
		// and the rest.
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath();
			query = exchange.getRequestURI().getRawQuery();
			header = exchange.getRequestHeaders().getFirst("X-Hint");
			// The whole request body is read before the reply is sent, so body holds exactly what
			// the client posted.
			body = IOUtils.toByteArray(exchange.getRequestBody());
			// For an empty answer the length is 0, which makes HttpServer send a chunked reply
			// rather than one with no body.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once without waiting for exchanges to finish.
		server.stop(0);
	}

	private void answer(String text) throws Exception {
		answer = text.getBytes("UTF-8");
	}

	@Test
	public void postGivesTrueOnlyForProcessed() throws Exception {
		answer("processed");
		assertTrue(HttpUtils.executeURLAsPost(base + "/hint", "hint".getBytes("UTF-8")));
		assertEquals("POST", method);
		assertEquals("hint", new String(body, "UTF-8"));
		answer("PROCESSED\n");
		// Upper case with a trailing newline yields false, so only the reply "processed" is shown
		// giving true.
		assertFalse(HttpUtils.executeURLAsPost(base + "/hint", "hint".getBytes("UTF-8")));
	}

	@Test
	public void validationPostMapsTheAnswer() throws Exception {
		// Blank text and "Success" both map to true with an empty message, while any other text
		// maps to false with that text as the message.
		answer("  ");
		assertEquals(Collections.singletonMap(true, ""), HttpUtils.executeValidationURLAsPost(base + "/validate",
				new ByteArrayInputStream("file".getBytes("UTF-8"))));
		assertEquals("file", new String(body, "UTF-8"));
		answer("Success");
		assertEquals(Collections.singletonMap(true, ""), HttpUtils.executeValidationURLAsPost(base + "/validate",
				new ByteArrayInputStream(new byte[0])));
		answer("line 3 is wrong");
		assertEquals(Collections.singletonMap(false, "line 3 is wrong"), HttpUtils.executeValidationURLAsPost(base + "/validate",
				new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void postReturnsTheAnswerInEachForm() throws Exception {
		answer("<reply/>");
		assertArrayEquals(answer, HttpUtils.executeURLAsPostAndReturnByteArray(base + "/xml"));
		assertEquals("POST", method);
		assertEquals(0, body.length);
		assertArrayEquals(answer, HttpUtils.executeURLAsPostAndReturnByteArray(base + "/xml", "<a/>".getBytes("UTF-8")));
		assertEquals("<a/>", new String(body, "UTF-8"));
		assertArrayEquals(answer, HttpUtils.executeURLAsPostAndReturnByteArray(base + "/xml", "<b/>", "X-Hint", "yes"));
		assertEquals("<b/>", new String(body, "UTF-8"));
		assertEquals("yes", header);
	}

	private interface Call {
		void run(String url) throws Exception;
	}

	/**
	 * call.run blocks until the reply is read, so the accept and the fixed reply run on another
	 * thread. Content-Length 2 lets the client finish reading "ok" without waiting for the socket
	 * to close.
	 */
	private void assertClosesItsConnection(Call call) throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			FutureTask<Socket> accepted = new FutureTask<>(() -> {
				Socket socket = listener.accept();
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
				return socket;
			});
			new Thread(accepted).start();
			call.run("http://127.0.0.1:" + listener.getLocalPort() + "/");
			try (Socket socket = accepted.get()) {
				socket.setSoTimeout(5000);
				// The request is read to the end of the stream, which comes only once the client closes the connection.
				assertTrue(IOUtils.toString(socket.getInputStream(), "UTF-8").endsWith("\r\n\r\n"));
			}
		}
	}

	@Test
	public void callsCloseTheirConnections() throws Exception {
		assertClosesItsConnection(url -> assertEquals("ok", new String(HttpUtils.executeURLAsPostAndReturnByteArray(url), "UTF-8")));
		assertClosesItsConnection(url -> HttpUtils.executeURLAndReturnInputStream(url).close());
	}

	@Test
	public void getQuotesSpacesAndReturnsTheAnswer() throws Exception {
		answer("report");
		// The space in the path and the query goes out as %20, while at 136 the already escaped
		// %7C and %26 pass through unchanged.
		assertArrayEquals(answer, HttpUtils.executeURLAsGetAndReturnByteArray(base + "/a b?q=c d"));
		assertEquals("GET", method);
		assertEquals("/a%20b", path);
		assertEquals("q=c%20d", query);
		HttpUtils.executeURLAsGetAndReturnByteArray(base + "/a%7Cb?q=c%26d");
		assertEquals("/a%7Cb", path);
		assertEquals("q=c%26d", query);
		assertArrayEquals(answer, new HttpUtils().executeURL(base + "/plain"));
		assertEquals("/plain", path);
		// A URL with no question mark gives a null raw query, not an empty one.
		assertNull(query);
	}

	@Test
	public void getReturnsAStreamOfTheAnswer() throws Exception {
		answer("streamed");
		try (InputStream in = HttpUtils.executeURLAndReturnInputStream(base + "/file")) {
			assertEquals("streamed", IOUtils.toString(in, "UTF-8"));
		}
		assertEquals("GET", method);
	}

	@Test
	public void escapeURIPathParamEscapesUnsafeCharacters() {
		// Letters and digits stay as they are, while space, | / : ? & = and % are all escaped;
		// non-ASCII goes through its UTF-8 bytes, so U+00C0 becomes %C3%80 and U+4E2D becomes
		// %E4%B8%AD.
		assertEquals("ab12%20%7C%2F%3A%3F%26%3D%25%C3%80%E4%B8%AD", HttpUtils.escapeURIPathParam("ab12 |/:?&=%\u00c0\u4e2d"));
		assertEquals("", HttpUtils.escapeURIPathParam(""));
	}

	@Test
	public void mainPrintsDone() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream flushes on every println, so the bytes are in printed before the comparison
		// runs.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			HttpUtils.main(new String[0]);
		} finally {
			// Restoring in finally keeps a failure in main from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		// trim drops the line separator, whichever one the platform uses.
		assertEquals("Done", printed.toString("UTF-8").trim());
	}
}
