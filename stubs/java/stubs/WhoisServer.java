/*
 * Stand-in for a whois server (whois.internic.net, or the registrar server its records name),
 * which can't be had here: listens on port 43 of the address that stubs/hosts gives the name,
 * reads one query line, answers with the record stubs/whois/<name>/<query>.txt, or "No match",
 * and closes the connection.
 */
package stubs;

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
import java.util.Locale;

public class WhoisServer implements AutoCloseable {
    private final ServerSocket socket;
    private final Path records;

    public WhoisServer(String host) throws IOException {
        records = Paths.get("stubs", "whois", host);
        socket = new ServerSocket(43, 50, InetAddress.getByName(host));
        Thread thread = new Thread(this::serve, "whois " + host);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String query = in.readLine();
                String name = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
                Path record = records.resolve(name + ".txt");
                String answer = !name.isEmpty() && record.getParent().equals(records) && Files.isRegularFile(record)
                        ? Files.readString(record)
                        : "No match for \"" + name.toUpperCase(Locale.ROOT) + "\".\n";
                OutputStream out = client.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // Closed, or the client went away: serve the next one.
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
