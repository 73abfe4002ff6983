/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the response as bytes, a
 * stream, a flag or a result map. It also percent-escapes raw strings for use in URIs. Most
 * request methods build a new DefaultHttpClient, send one request, copy the whole response body
 * into memory, then shut the client's connection manager down, so no client or connection is
 * shared between calls. executeURLAndReturnInputStream instead hands back the open stream. The
 * body is returned whatever the status code.
 */
package au.com.misalia.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is responsible for any HTTP communications.
 */
public class HttpUtils {

	/**
	 * Returns true only when the response body, decoded as UTF-8, equals "PROCESSED" ignoring
	 * case: "processed" gives true, while "PROCESSED\n" or an empty body gives false.
	 */
	public static boolean executeURLAsPost(String url, byte[] hintAsByteArray) throws IllegalStateException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);		
		httpCall.setEntity(new ByteArrayEntity(hintAsByteArray));
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(response.getEntity().getContent(), output);
		// Shutdown comes after the copy because the content stream reads from the connection that
		// this call releases.
		httpclient.getConnectionManager().shutdown();
		return "PROCESSED".equalsIgnoreCase(new String(output.toByteArray(), "UTF-8"));
	}

	/**
	 * Returns a one-entry map keyed by the outcome: a body of "Invalid header" gives
	 * {false="Invalid header"}, while a blank body or "success" in any case gives {true=""}.
	 */
	public static Map<Boolean,String> executeValidationURLAsPost(String url, InputStream fileAsInputStream) throws IllegalStateException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);		
		// A length of -1 tells HttpClient the size is unknown, so the stream is sent as it is read
		// rather than with a fixed Content-Length.
		httpCall.setEntity(new InputStreamEntity(fileAsInputStream, -1));
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		final String responseBack = new String(output.toByteArray(), "UTF-8");
		if(!StringUtils.isBlank(responseBack) && !"SUCCESS".equalsIgnoreCase(responseBack)){
			return new HashMap<Boolean, String>() {{
				put(false, responseBack);
			}};
		}else{
			return new HashMap<Boolean, String>() {{
				put(true, "");
			}};
		}
	}

	/**
	 * Sends a POST with no body; the URL string goes to HttpPost unchanged, so it must already be
	 * a valid URI, unlike in the GET methods below.
	 */
	public static byte[] executeURLAsPostAndReturnByteArray(String url) throws IllegalStateException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	public static byte[] executeURLAsPostAndReturnByteArray(String url, byte[] entityXml) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);
		HttpEntity entity = new ByteArrayEntity(entityXml);
		httpCall.setEntity(entity);
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copyLarge(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	/**
	 * headerName and headerVal add one request header, set before the request is executed.
	 */
	public static byte[] executeURLAsPostAndReturnByteArray(String url, String entityXml, String headerName, String headerVal) throws ClientProtocolException,
			IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);
		HttpEntity entity = new StringEntity(entityXml);
		httpCall.setEntity(entity);
		httpCall.setHeader(headerName, headerVal);
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copyLarge(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	/**
	 * Unlike its neighbours this method is not static, so it needs an instance of HttpUtils to
	 * call.
	 */
	public byte[] executeURL(String urlString) throws IllegalStateException, IOException, URISyntaxException {
		HttpClient httpclient = new DefaultHttpClient();
		URL url = new URL(urlString);
		// The multi-argument URI constructor quotes characters that are illegal in each component,
		// so a path or query with spaces still yields a valid request URI. It quotes '%' too, so an
		// escape already in the URL, such as "%7C", is turned back from "%257C".
		HttpGet httpCall = new HttpGet(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copyLarge(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	/**
	 * The caller owns the returned stream and must read and close it; the client is not shut down
	 * here, since that would cut the stream off.
	 */
	public static InputStream executeURLAndReturnInputStream(String urlString) throws IllegalStateException, IOException, URISyntaxException {
		HttpClient httpclient = new DefaultHttpClient();
		URL url = new URL(urlString);
		// getPort() returns -1 when the URL names no port, which the URI constructor takes as no
		// port.
		HttpGet httpCall = new HttpGet(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
		// Asks for the connection to close once the caller has read or closed the stream.
		httpCall.setHeader("Connection", "close");
		HttpResponse response = httpclient.execute(httpCall);
		return response.getEntity().getContent();
	}

	/**
	 * Behaves like the two-argument static executeURLAsPostAndReturnByteArray, but is private and
	 * needs an instance.
	 */
	private byte[] executeURL(String url, byte[] unformattedXML) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpCall = new HttpPost(url);
		HttpEntity entity = new ByteArrayEntity(unformattedXML);
		httpCall.setEntity(entity);
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copyLarge(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	public static byte[] executeURLAsGetAndReturnByteArray(String urlString) throws IllegalStateException, IOException, URISyntaxException {
		HttpClient httpclient = new DefaultHttpClient();
		URL url = new URL(urlString);
		HttpGet httpCall = new HttpGet(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
		HttpResponse response = httpclient.execute(httpCall);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(response.getEntity().getContent(), output);
		httpclient.getConnectionManager().shutdown();
		return output.toByteArray();
	}

	/**
	 * Escapes by UTF-8 byte, so "é" (bytes C3 A9) becomes "%C3%A9" and "a b|c" becomes
	 * "a%20b%7Cc"; every other ASCII character is copied as is.
	 */
	public static String escapeURIPathParam(String input) {
		StringBuilder resultStr = new StringBuilder();
		for (byte b : input.getBytes(StandardCharsets.UTF_8)) {
			// Masking with 0xFF turns the signed byte into 0 to 255, so byte -61 becomes 195
			// rather than staying negative.
			char ch = (char) (b & 0xFF);
			if (isUnsafe(ch)) {
				resultStr.append('%');
				// Writes two hex digits per UTF-8 byte. For example, a space (32) gives 32/16=2 and
				// 32%16=0, so "%20", and '|' (124) gives 7 and 12, so "%7C".
				resultStr.append(toHex(ch / 16));
				resultStr.append(toHex(ch % 16));
			} else {
				resultStr.append(ch);
			}
		}
		return resultStr.toString();
	}

	private static char toHex(int digit) {
		// Expects 0 to 15: 9 gives '9', and 12 gives 'A'+2, which is 'C'.
		return (char) (digit < 10 ? '0' + digit : 'A' + digit - 10);
	}

	private static boolean isUnsafe(char ch) {
		// Bytes above 127, which make up every non-ASCII character, are escaped along with the
		// reserved and delimiter characters listed below.
		if (ch > 127)
			return true;
		// Because '%' is in the set, input that is already escaped is escaped again: "%20" becomes
		// "%2520".
		return " %$&+,/:;=?@<>#|".indexOf(ch) >= 0;
	}

	/**
	 * Builds a GET request from an escaped sample URL and prints "Done" without sending it; the
	 * whole URL is escaped, so ':' and '/' become %3A and %2F as well.
	 */
	public static void main(String[] args) {
		String url = "http://localhost:8084/webServiceHandler/serviceCall?serviceName=contractSummary"
				+ "&environment=uat&version=1.0&parameters=productSystemCode|";
		HttpGet httpCall = new HttpGet(escapeURIPathParam(url));
		System.out.println("Done");

	}

}
