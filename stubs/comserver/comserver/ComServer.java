/* Stand-in for the common SDK server (settings, login validation, pay number, call log) on
 * 127.0.0.1:18088, the address comsdk.ini names; its caller starts and stops it. Requests are
 * POSTs of "data=" + JSON; answers are JSON with code 0, or another code and msg. */
package comserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class ComServer {
	private static final String BASE = "http://127.0.0.1:18088";

	/** Each request taken, as {path, body}. */
	public final List<String[]> requests = new CopyOnWriteArrayList<>();

	private final AtomicLong payCount = new AtomicLong();
	private final HttpServer server;

	public ComServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18088), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new String[] {path, body});
		JSONObject answer;
		try {
			answer = answer(path, new JSONObject(body.substring(body.indexOf('=') + 1)));
		} catch (Exception e) {
			answer = refuse(1, "bad request: " + e.getMessage());
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private JSONObject answer(String path, JSONObject request) throws Exception {
		JSONObject answer = new JSONObject().put("code", 0);
		JSONObject data = new JSONObject();
		switch (path) {
		case "/config":
			data.put("log_url", BASE + "/log").put("logcat_url", BASE + "/log")
					.put("logcatEnable", "false").put("obvifenPayEnable", "false");
			break;
		case "/login":
			JSONObject ditch = request.optJSONObject("ditchSdkData");
			if (ditch == null || !ditch.has("code") || !ditch.has("token")) {
				return refuse(2, "no channel code or token to validate");
			}
			String channelId = request.getJSONObject("qdCommonSdkInfo").optString("ditchId");
			String uid = digest(channelId + ":" + ditch.getString("code")).substring(0, 12);
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			answer.put("uid", uid);
			data.put("comsdk_token", digest(uid + ":" + time)).put("comsdk_time", time)
					.put("sdk_uid", ditch.getString("code"));
			break;
		case "/payno":
			JSONObject cpData = request.optJSONObject("cpData");
			if (cpData == null || !cpData.has("price")) {
				return refuse(3, "no price to make a pay number for");
			}
			data.put("comsdk_payNo", "CS" + System.currentTimeMillis() + "-" + payCount.incrementAndGet())
					.put("comsdk_ext1", "").put("comsdk_ext2", "").put("comsdk_ext3", "");
			break;
		case "/log":
			return answer;
		default:
			return refuse(404, "no such path: " + path);
		}
		return answer.put("data", data);
	}

	private static JSONObject refuse(int code, String msg) {
		try {
			return new JSONObject().put("code", code).put("msg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digest(String text) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, md5));
	}
}
