/*
 * Stand-in for the operator's billing gateway, for local runs and tests only: a small HTTP
 * server that takes the game's activation order (POST /bizcontrol/OrderSingleGame) and answers
 * "status=115\r", an unpaid status the game shows as "not ordered". Start it with
 *     java stubs/billing/BillingServer.java [port]     (default port 8172)
 * and point the game's Game-Gateway property (game.jad) at 127.0.0.1:<port>.
 */
package billing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BillingServer {
    /** The status code answered to every order; tests may set a paid one (1300). */
    public volatile String status = "115";
    /** The body of the last order received. */
    public volatile String lastOrder;
    private final HttpServer server;

    public BillingServer(final int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/bizcontrol/OrderSingleGame", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
                lastOrder = body.toString("UTF-8");
                in.close();
                byte[] answer = ("status=" + status + "\r").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        BillingServer server = new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8172);
        System.out.println("billing stand-in on 127.0.0.1:" + server.getPort() + ", answering status=" + server.status);
    }
}
