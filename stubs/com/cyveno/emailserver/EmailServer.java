// Stand-in for the e-mail server that PasswordRecoveryActivity calls (it cannot be reached from
// here). It runs on this machine, takes command=emailVerify with email and key, delivers the key by
// appending the message to a mailbox file, and answers SUCCESS; a missing or malformed e-mail is
// answered with FAILURE. Start: java -cp target/classes com.cyveno.emailserver.EmailServer [port] [mailbox]
package com.cyveno.emailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EmailServer {
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private final HttpServer mServer;
    private final File mMailbox;

    public EmailServer(int port, File mailbox) throws IOException {
        mMailbox = mailbox;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The URL that PasswordRecoveryActivity formats with the e-mail and key. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort()
                + "/webserver/nbookspswdreset.php?command=emailVerify&email=%s&key=%s";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String email = query.get("email"), key = query.get("key");
        String answer;
        if (!"emailVerify".equals(query.get("command"))) {
            answer = "FAILURE: unknown command";
        } else if (email == null || !EMAIL.matcher(email).matches()) {
            answer = "FAILURE: invalid e-mail";
        } else if (key == null || key.isEmpty()) {
            answer = "FAILURE: no key";
        } else {
            deliver(email, key);
            answer = "SUCCESS";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void deliver(String email, String key) throws IOException {
        try (Writer w = new FileWriter(mMailbox, true)) {
            w.write("To: " + email + "\nSubject: Notebooks verification key\n\nYour verification key is " + key + "\n\n");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File mailbox = new File(args.length > 1 ? args[1] : "mailbox.txt");
        EmailServer server = new EmailServer(port, mailbox);
        server.start();
        System.out.println("E-mail server on " + server.url() + ", mailbox " + mailbox.getAbsolutePath());
    }
}
