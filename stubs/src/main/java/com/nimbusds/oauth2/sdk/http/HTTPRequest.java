// Stand-in for the maker's HTTP request, sent with HttpURLConnection.
package com.nimbusds.oauth2.sdk.http;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONObject;

public class HTTPRequest {

	public enum Method { POST }

	private final Method method;

	private final URL url;

	private String authorization;

	private String contentType;

	private String query;

	private int connectTimeout;

	private int readTimeout;

	public HTTPRequest(final Method method, final URL url) {
		this.method = method;
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(final String authorization) {
		this.authorization = authorization;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public void setQuery(final String query) {
		this.query = query;
	}

	public JSONObject getQueryAsJSONObject()
		throws ParseException {
		// This parses the body with no Content-Type check, unlike the SDK, which requires
		// application/json.
		return JSONObjectUtils.parse(query);
	}

	public void setConnectTimeout(final int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public HTTPResponse send()
		throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(method.name());
		// Negative timeouts become zero here, while the SDK setters reject them with
		// IllegalArgumentException.
		con.setConnectTimeout(Math.max(connectTimeout, 0));
		con.setReadTimeout(Math.max(readTimeout, 0));
		if (authorization != null) {
			con.setRequestProperty("Authorization", authorization);
		}
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		if (query != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(query.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return new HTTPResponse(status, in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null);
	}
}
