// Stand-in for a network printer: a small LPD receiver (RFC 1179) that stores the control and
// data files of each job it receives in a folder and prints one line a job.
// Start: java -cp target/classes standin.LpdPrinter Folder [Port]   (port 515 by default)
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class LpdPrinter extends Server {

    private final File folder;

    public LpdPrinter(int port, File folder) throws IOException {
        super(new ServerSocket(port));
        this.folder = folder;
        folder.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: LpdPrinter Folder [Port]");
            return;
        }
        new LpdPrinter(args.length > 1 ? Integer.parseInt(args[1]) : 515, new File(args[0])).run();
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        // Only the receive-job command is accepted. RFC 1179's other daemon commands (print
        // waiting jobs, queue state, remove jobs) get a refusal byte here.
        if (in.read() != 2) {
            out.write(1);
            return;
        }
        String queue = readLine(in);
        out.write(0);
        String files = "";
        int subCommand;
        while ((subCommand = in.read()) != -1) {
            String[] head = readLine(in).split(" ", 2);
            // The RFC's abort-job subcommand is refused too, which ends the connection.
            if ((subCommand != 2 && subCommand != 3) || head.length != 2 || head[1].contains(File.separator)) {
                out.write(1);
                return;
            }
            out.write(0);
            byte[] bytes = new byte[Integer.parseInt(head[0])];
            in.readFully(bytes);
            if (in.read() != 0) {
                out.write(1);
                return;
            }
            Files.write(new File(folder, head[1]).toPath(), bytes);
            out.write(0);
            files += " " + head[1] + " (" + bytes.length + " bytes)";
        }
        System.out.println("Job for queue " + queue + ":" + files);
    }
}
