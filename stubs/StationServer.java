/*
 * StationServer: a small working stand-in for a SHOUTcast-style station server, so the app's live
 * stations (http://localhost:8000/; and :8001/;) can be played and their track info read without a
 * real station. It listens on 127.0.0.1 only.
 *
 *   java stubs/StationServer.java <port> <audiofile> [kbps]
 *
 * GET / or /; streams the audio file (MP3) in a loop to each listener, paced at the bitrate
 * (kbps, 128 unless given), as HTTP 200 with Content-Type audio/mpeg. At most MAX_LISTENERS at once;
 * one more is refused with 503.
 * GET /7.html is the status page:
 *   <html><body>current,streamstatus,peak,max,unique,bitrate,title</body></html>
 * with the listeners connected now, 1 (on air), the most connected at once since the start, the
 * maximum, the distinct addresses among the listeners now, the bitrate and the file's name as title.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StationServer {
	static final int MAX_LISTENERS = 32;

	static byte[] audio;
	static String title;
	static int kbps;
	static int current;
	static int peak;
	/** Listeners connected now, counted by address. */
	static final Map<InetAddress, Integer> addresses = new HashMap<>();

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args[1]);
		audio = Files.readAllBytes(file);
		title = file.getFileName().toString();
		kbps = args.length > 2 ? Integer.parseInt(args[2]) : 128;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("StationServer on http://127.0.0.1:" + server.getLocalPort() + "/ playing " + title + " at " + kbps + " kbps");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				// the request headers are not needed
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			String path = parts.length > 1 ? parts[1] : "";
			OutputStream out = s.getOutputStream();
			if (path.equals("/7.html")) {
				byte[] body = status().getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(body);
			} else if (path.equals("/") || path.startsWith("/;")) {
				stream(s.getInetAddress(), out);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static synchronized String status() {
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + kbps + "," + title + "</body></html>";
	}

	static synchronized boolean join(InetAddress address) {
		if (current >= MAX_LISTENERS)
			return false;
		current++;
		peak = Math.max(peak, current);
		addresses.merge(address, 1, Integer::sum);
		return true;
	}

	static synchronized void leave(InetAddress address) {
		current--;
		if (addresses.merge(address, -1, Integer::sum) == 0)
			addresses.remove(address);
	}

	static void stream(InetAddress address, OutputStream out) throws IOException {
		if (!join(address)) {
			out.write("HTTP/1.0 503 Service Unavailable\r\n\r\nServer full\r\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + kbps + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// A quarter second of audio every quarter second, from where the last chunk ended.
			int chunk = kbps * 125 / 4;
			int position = 0;
			while (true) {
				for (int sent = 0; sent < chunk; ) {
					int count = Math.min(chunk - sent, audio.length - position);
					out.write(audio, position, count);
					sent += count;
					position = (position + count) % audio.length;
				}
				out.flush();
				Thread.sleep(250);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			leave(address);
		}
	}
}
