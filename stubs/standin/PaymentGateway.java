// Stand-in for the Authorize.Net sandbox gateway, which cannot be reached here. The SDK reaches it
// through its own proxy settings (https.proxyUse, https.proxyHost, https.proxyPort): it answers the
// CONNECT, serves TLS itself with the key store given, reads POST /gateway/transact.dll and answers
// in the card-present XML, worked out from the form fields.
// Start: java -cp target/classes:<anet-java-sdk jar> standin.PaymentGateway Port KeyStore StorePassword
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import net.authorize.ResponseReasonCode;

public class PaymentGateway extends Server {

    /** The sandbox's test card: the whole amount chooses the reason code of the answer. */
    static final String TEST_CARD = "4222222222222";

    private final SSLContext tls;
    private final AtomicLong transId = new AtomicLong(2000000000L);

    public PaymentGateway(int port, String keyStore, String password) throws Exception {
        super(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("Usage: PaymentGateway Port KeyStore StorePassword");
            return;
        }
        new PaymentGateway(Integer.parseInt(args[0]), args[1], args[2]).run();
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        DataInputStream plain = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String[] connect = readHead(plain, null).split(" ");
        if (!connect[0].equals("CONNECT")) {
            reply(socket.getOutputStream(), "405 Method Not Allowed", "");
            return;
        }
        reply(socket.getOutputStream(), "200 Connection established", null);
        // the client waits for the answer to CONNECT, so nothing of its TLS hello is buffered in plain yet
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
        secure.setUseClientMode(false);
        DataInputStream in = new DataInputStream(new BufferedInputStream(secure.getInputStream()));
        Map<String, String> headers = new HashMap<>();
        String[] request = readHead(in, headers).split(" ");
        if (!request[0].equals("POST") || !request[1].endsWith("/gateway/transact.dll")) {
            reply(secure.getOutputStream(), "404 Not Found", "");
            return;
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        in.readFully(body);
        reply(secure.getOutputStream(), "200 OK", answer(form(new String(body, StandardCharsets.UTF_8))));
        secure.close();
    }

    /** The answer to one transaction, from its form fields. */
    String answer(Map<String, String> form) {
        int reason = 1;
        // Any non-empty login and transaction key pass here, unlike the real gateway, which checks
        // them against a merchant account.
        if (form.getOrDefault("x_login", "").isEmpty() || form.getOrDefault("x_tran_key", "").isEmpty()) {
            reason = 13;
        } else if (!luhn(form.getOrDefault("x_card_num", ""))) {
            reason = 6;
        } else if (expired(form.getOrDefault("x_exp_date", ""))) {
            reason = 8;
        } else if (form.get("x_card_num").equals(TEST_CARD)) {
            BigDecimal amount = new BigDecimal(form.getOrDefault("x_amount", "0"));
            if (amount.signum() > 0 && amount.stripTrailingZeros().scale() <= 0
                    && ResponseReasonCode.findByReasonCode(amount.intValue()) != null) {
                reason = amount.intValue();
            }
        }
        ResponseReasonCode code = ResponseReasonCode.findByReasonCode(reason);
        int responseCode = code.getResponseCode().getCode();
        String xml = "<?xml version=\"1.0\" ?><response><ResponseCode>" + responseCode + "</ResponseCode>";
        if (responseCode == 1) {
            xml += "<Messages><Message><Code>" + reason + "</Code><Description><![CDATA["
                    + code.getReasonText() + "]]></Description></Message></Messages>"
                    + "<AuthCode>" + String.format("%06d", transId.get() % 1000000) + "</AuthCode>"
                    + "<TransID>" + transId.incrementAndGet() + "</TransID>";
        } else {
            xml += "<Errors><Error><ErrorCode>" + reason + "</ErrorCode><ErrorText><![CDATA["
                    + code.getReasonText() + "]]></ErrorText></Error></Errors><TransID>0</TransID>";
        }
        return xml + "</response>";
    }

    static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Month and year as the SDK sends them: M or MM, then a two- or four-digit year. */
    static boolean expired(String expiry) {
        if (!expiry.matches("[0-9]{3,6}")) {
            return true;
        }
        int yearDigits = expiry.length() >= 5 ? 4 : 2;
        int month = Integer.parseInt(expiry.substring(0, expiry.length() - yearDigits));
        int year = Integer.parseInt(expiry.substring(expiry.length() - yearDigits));
        if (yearDigits == 2) {
            year += 2000;
        }
        return month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** Reads the request line and the header lines; returns the request line. */
    private static String readHead(DataInputStream in, Map<String, String> headers) throws IOException {
        String requestLine = readLine(in);
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (headers != null && colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return requestLine;
    }

    /** Writes a status line and, when body is not null, the body with its length. */
    private static void reply(OutputStream out, String status, String body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n";
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            head += "Content-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n";
        }
        out.write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
