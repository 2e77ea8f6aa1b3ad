/*
 * Runs lpr.main against an LpdPrinter listening on a local port, then checks what lpr prints and
 * the job files the printer stores. Each case captures the console through run, so the assertions
 * see exactly what lpr wrote. The first case sends a random file and compares the control and data
 * files the printer saved. The others cover a wrong argument count and a port with no listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LpdPrinter;

public class LprTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream autoflushes, so every line reaches the buffer. The finally block restores the
        // real console even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            lpr.main(args);
        } finally {
            System.setOut(console);
        }
        return out.toString().trim();
    }

    @Test
    public void printsTheFileRawToTheQueue() throws Exception {
        byte[] data = new byte[5000];
        // A fixed seed keeps the 5000 random bytes the same on every run.
        new Random(7).nextBytes(data);
        File file = tmp.newFile("receipt.prn");
        Files.write(file.toPath(), data);
        File jobs = tmp.newFolder("jobs");
        LpdPrinter printer = new LpdPrinter(515, jobs);
        Thread listening = new Thread(printer);
        listening.start();
        try {
            // The printer thread may log its job line to the same console before lpr prints.
            assertTrue(run("localhost", "receipts", file.getPath()).contains("Printed"));
        } finally {
            printer.close();
            // Joining after close means the printer has finished writing both job files before the
            // folder is listed.
            listening.join();
        }

        String[] names = jobs.list();
        // Sorting puts the cfA control file before the dfA data file, which must share its suffix.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0], names[0].matches("cfA[0-9]{3}.+"));
        assertEquals("dfA" + names[0].substring(3), names[1]);
        assertArrayEquals(data, Files.readAllBytes(new File(jobs, names[1]).toPath()));
        List<String> control = Files.readAllLines(new File(jobs, names[0]).toPath());
        assertTrue(control.get(0).startsWith("H"));
        assertTrue(control.contains("Nreceipt.prn"));
        assertTrue(control.contains("l" + names[1]));
    }

    @Test
    public void wrongArgumentCountPrintsTheUsage() {
        assertEquals("Useage: lpr HostName PrinterName PrintFile", run("localhost", "receipts"));
    }

    @Test
    public void noPrinterListeningPrintsTheException() throws Exception {
        File file = tmp.newFile("receipt.prn");
        assertTrue(run("localhost", "receipts", file.getPath()).startsWith("java.net.ConnectException"));
    }
}
