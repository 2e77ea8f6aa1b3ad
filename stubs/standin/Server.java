// Shared part of the stand-in servers in this folder (LpdPrinter, PaymentGateway): the accept loop,
// one connection at a time, and the reading of command lines.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class Server implements Runnable {

    protected final ServerSocket server;

    protected Server(ServerSocket server) {
        this.server = server;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println(e);
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    protected abstract void serve(Socket socket) throws IOException;

    /** One line up to LF, without the LF and any CR. */
    protected static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Connection closed in a command line");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
