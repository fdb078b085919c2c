package yo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.stub.StubServer;

/**
 * The weather server stand-in on the example data, shared by the tests, and the means to wait for
 * work that finishes on the main looper.
 */
public class TestSupport {
	public static final String LONDON = "2643743";
	private static StubServer ourServer;

	/** Points the app's server at the stand-in and adds the example's London as the home location. */
	public static StubServer server() throws Exception {
		if (ourServer == null) {
			ourServer = StubServer.start(new File("stubs/example-data.json"), 0);
		}
		YoServer.geti().setServerUrl(ourServer.getUrl());
		LocationInfoCollection.geti().add(LocationInfo.fromJson(new JSONObject(
			"{\"id\": \"" + LONDON + "\", \"name\": \"London\", \"lat\": 51.51, \"lon\": -0.13}")));
		LocationInfoCollection.geti().setHomeId(LONDON);
		return ourServer;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A server at the script path that answers body once hold opens; the app's server points at it. */
	public static HttpServer serve(String body, CountDownLatch hold) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/wimo/server/index.pl", exchange -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				return;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		YoServer.geti().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}
}
