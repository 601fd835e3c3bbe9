package com.selberia.radioAcidJazz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live station's status page, http://host:port/7.html of the stream URI it is executed
 * with. Any failure (server down, an error status, a page that does not parse) gives
 * StreamInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String, StreamInfo> {
	private static final int TIMEOUT_MILLIS = 10000;

	public StreamMetadataTask(MetadataCallback<StreamInfo> callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// A SHOUTcast server answers a client that is not a browser with the stream instead.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				return StreamInfo.fromStatusPage(out.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		}
	}
}
