/*
 * Stand-in for the operator's servers and the remote expert: one JDK-only program that is the back office
 * (HTTP, for the app's WebClient and AudioClient), the visio server (TCP, for the native visio stand-in) and the
 * expert's side (an HTTP control on the same loopback port). Listens on loopback only; prints its port.
 * Run: java -cp target/test-classes standin.Main [data file]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Main {

    final Data data;
    final HttpServer http;
    final VisioServer visio;
    final BackOffice backOffice;

    private Main(Path dataFile) throws IOException {
        data = Data.load(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        visio = new VisioServer(data);
        backOffice = new BackOffice(data, visio);
        visio.backOffice = backOffice;
        backOffice.register(http);
        new ExpertControl(visio).register(http);
        http.start();
    }

    /** Starts every part on loopback with the given data file. */
    public static Main start(Path dataFile) throws IOException {
        return new Main(dataFile);
    }

    /** The HTTP port: back office at /, expert control at /expert/. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        visio.stop();
    }

    public static void main(String[] args) throws IOException {
        Main main = start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt"));
        System.out.println("Stand-in servers on http://127.0.0.1:" + main.port() + "/ (expert control at /expert/)");
    }
}
