// Stand-in for the jLpr LPR client library (not served by any registry): a small LPD client
// (RFC 1179) with the members that lpr.java calls.
package com.printscript.lpr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class jLpr {

    private static final int LPD_PORT = 515;
    private static int jobNumber = (int) (System.currentTimeMillis() % 1000);

    private boolean printRaw = false;
    private boolean useOutOfBoundPorts = false;

    public void setPrintRaw(boolean printRaw) {
        this.printRaw = printRaw;
    }

    /** Allows any local port; otherwise the RFC's reserved ports 721-731 are used. */
    public void setUseOutOfBoundPorts(boolean useOutOfBoundPorts) {
        this.useOutOfBoundPorts = useOutOfBoundPorts;
    }

    /** Sends the file to queue printerName of the LPD on hostName as one job. */
    public void printFile(String fileName, String hostName, String printerName) throws Exception {
        File file = new File(fileName);
        byte[] data = Files.readAllBytes(file.toPath());
        String localHost = InetAddress.getLocalHost().getHostName();
        String suffix = String.format("%03d", nextJobNumber()) + localHost;
        String control = "H" + localHost + "\n"
                + "P" + System.getProperty("user.name") + "\n"
                + "N" + file.getName() + "\n"
                + (printRaw ? "l" : "f") + "dfA" + suffix + "\n";

        try (Socket socket = connect(hostName)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            send(out, in, ("\002" + printerName + "\n").getBytes(StandardCharsets.US_ASCII));
            sendFile(out, in, 2, "cfA" + suffix, control.getBytes(StandardCharsets.US_ASCII));
            sendFile(out, in, 3, "dfA" + suffix, data);
        }
    }

    private static synchronized int nextJobNumber() {
        jobNumber = (jobNumber + 1) % 1000;
        return jobNumber;
    }

    private Socket connect(String hostName) throws IOException {
        InetAddress host = InetAddress.getByName(hostName);
        if (useOutOfBoundPorts) {
            return new Socket(host, LPD_PORT);
        }
        BindException busy = null;
        for (int localPort = 721; localPort <= 731; localPort++) {
            try {
                return new Socket(host, LPD_PORT, null, localPort);
            } catch (BindException e) {
                busy = e;
            }
        }
        throw busy;
    }

    /** Receive-job sub-command: 2 for the control file, 3 for the data file. */
    private static void sendFile(OutputStream out, InputStream in, int subCommand, String name, byte[] bytes)
            throws IOException {
        send(out, in, ((char) subCommand + Integer.toString(bytes.length) + " " + name + "\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        send(out, in, new byte[] {0});
    }

    private static void send(OutputStream out, InputStream in, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
        int ack = in.read();
        if (ack != 0) {
            throw new IOException("The printer refused the job (answer " + ack + ")");
        }
    }
}
