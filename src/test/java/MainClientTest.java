/*
 * Drives the client end to end through Main.main, or through the classes it uses, with System.out
 * captured in a buffer and System.in replaced by a pipe the test writes to. In the session test a
 * loopback ServerSocket on port 4321 accepts the client and reads its length-prefixed frames. It
 * answers once with a split acknowledgement, then presses Enter for each robot name received until
 * "stop". Afterwards it checks the data file's counts and per-red timings, and the log file's list
 * of reds, against what it saw; after each test the streams are restored and written files
 * deleted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the program through Main. The test plays the experiment server on localhost:4321 and types
 * on a piped keyboard, writing each line only once the program waits for it, as a person does.
 */
@Timeout(150)
class MainClientTest
{
    private static final String PROMPT = "Press 'a' to start";
    private static final String PRESS = "User pressed button";
    /**
     * In "rr" mode every name the client sends must be one of these; "vr" expects epuck0 to
     * epuck19 instead.
     */
    private static final List<String> REAL_ROBOTS = List.of("epuck33", "epuck45", "epuck54", "epuck37",
            "epuck50", "epuck40", "epuck58", "epuck46", "epuck44", "epuck39", "epuck51", "epuck29", "epuck49",
            "epuck47", "epuck41", "epuck55", "epuck34", "epuck36", "epuck48");

    /**
     * The original streams are kept so restore can put them back; otherwise later tests would
     * print into a stale buffer or read a closed pipe.
     */
    private final PrintStream mOriginalOut = System.out;
    private final PrintStream mOriginalErr = System.err;
    private final InputStream mOriginalIn = System.in;
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    /**
     * Deleted in restore, which runs even when an assertion failed, so no test leaves data files
     * behind.
     */
    private final List<File> mWrittenFiles = new ArrayList<File>();

    @BeforeEach
    void captureOutput()
    {
        // Autoflush makes each println reach the buffer at once, so waitForOutput sees text
        // printed by the client thread.
        System.setOut(new PrintStream(mOutput, true));
    }

    @AfterEach
    void restore()
    {
        System.setOut(mOriginalOut);
        // System.err is restored too because the TCPClient test replaces it.
        System.setErr(mOriginalErr);
        System.setIn(mOriginalIn);
        mWrittenFiles.forEach(File::delete);
    }

    @ParameterizedTest
    @CsvSource({"vr, v", "rr, r"})
    void wholeSessionSendsRedsMatchesPressesAndSavesResults(String mode, String key) throws Exception
    {
        List<String> robots = mode.equals("rr") ? REAL_ROBOTS
                : IntStream.range(0, 20).mapToObj(i -> "epuck" + i).collect(Collectors.toList());
        File dataFile = new File("data/TEST_" + mode + ".txt");
        File logFile = new File("data/TEST_log_" + mode + ".txt");
        mWrittenFiles.add(dataFile);
        mWrittenFiles.add(logFile);
        PipedOutputStream keyboard = new PipedOutputStream();
        System.setIn(new PipedInputStream(keyboard));

        List<String> reds = new ArrayList<String>();
        // Starts at 1 to count the Enter typed before any red arrives.
        int presses = 1;
        // Main runs on its own thread because it blocks on the socket and keyboard while this
        // thread plays the server.
        Thread client = new Thread(() -> Main.main(new String[] {mode, "TEST"}));
        try (ServerSocket server = new ServerSocket(4321, 1, InetAddress.getLoopbackAddress()))
        {
            // accept throws SocketTimeoutException after 10 s if the client never connects.
            server.setSoTimeout(10000);
            client.start();
            try (Socket socket = server.accept())
            {
                // The long read timeout covers the waits between reds sent by the client.
                socket.setSoTimeout(70000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // A key other than a, v or r sends nothing and asks again.
                waitForOutput(PROMPT, 1);
                type(keyboard, "x\n");
                // Waiting for the second prompt ensures the rejected "x" was consumed before the
                // real key is typed.
                waitForOutput(PROMPT, 2);
                type(keyboard, key + "\n");
                assertEquals(key, readFrame(in));
                // The server's frames are read until it closes; this one arrives in three parts,
                // splitting both its length and its body.
                out.write(0);
                out.flush();
                Thread.sleep(200);
                // With the single 0 written before, these form the 4-byte big-endian length
                // 0,0,0,2 = 2, followed by 'o'; the 'k' below completes the body "ok".
                out.write(new byte[] {0, 0, 2, 'o'});
                out.flush();
                Thread.sleep(200);
                out.write('k');
                out.flush();
                // A press before any red is counted and matched to none.
                type(keyboard, "\n");
                String frame;
                // When "stop" arrives the try-with-resources blocks close the socket, which the
                // client must see as end of stream.
                while(!(frame = readFrame(in)).equals("stop"))
                {
                    assertTrue(robots.contains(frame), frame);
                    if(!reds.isEmpty())
                    {
                        // Two reds in a row never go to the same robot.
                        assertNotEquals(reds.get(reds.size() - 1), frame);
                    }
                    // The third red gets no press, the second a late repeat that must not count as
                    // its reaction, every other one a single press.
                    reds.add(frame);
                    if(reds.size() != 3)
                    {
                        type(keyboard, "\n");
                        presses++;
                    }
                    if(reds.size() == 2)
                    {
                        // The one-second pause makes the repeat land after the first press, so the
                        // check below (reaction under one second) proves the first press was kept.
                        Thread.sleep(1000);
                        type(keyboard, "\n");
                        presses++;
                    }
                }
            }
        }
        client.join(10000);
        assertFalse(client.isAlive(), "the read loop did not end when the server closed");

        long deadline = System.currentTimeMillis() + 10000;
        // The file is complete with two header lines plus one per red, e.g. 5 reds need 7 lines.
        while(!dataFile.exists() || Files.readAllLines(dataFile.toPath()).size() < reds.size() + 2)
        {
            assertTrue(System.currentTimeMillis() < deadline, "no complete " + dataFile);
            Thread.sleep(50);
        }
        // The button reader ends on one more Enter.
        type(keyboard, "\n");
        // Every Enter is echoed once; with n reds presses is 1 + (n - 1) + 1 = n + 1, plus the
        // final Enter, e.g. 5 reds wait for 7 echoes.
        waitForOutput(PRESS, presses + 1);

        List<String> lines = Files.readAllLines(dataFile.toPath());
        // Header: the number of reds, then the number of presses, unmatched ones included.
        assertEquals(List.of(String.valueOf(reds.size()), String.valueOf(presses)), lines.subList(0, 2));
        for(int i = 0; i < reds.size(); i++)
        {
            // Columns are reaction seconds, send time and press time, both times in nanoseconds.
            String[] cells = lines.get(i + 2).split("\t");
            long sent = Long.parseLong(cells[1]);
            long pressed = Long.parseLong(cells[2]);
            // Index 2 is the third red, which got no press, so reaction is NaN and press time 0.
            if(i == 2)
            {
                assertEquals("NaN", cells[0]);
                assertEquals(0, pressed);
            }
            else
            {
                assertTrue(pressed > sent && pressed - sent < 1000000000L, lines.get(i + 2));
                // Example: sent 1000000000 and pressed 1250000000 give a reaction of 0.25.
                assertEquals((pressed - sent) / 1000000000.0, Double.parseDouble(cells[0]), 1e-9);
            }
        }
        // The log must name the same robots in the same order as the frames received.
        List<String> logged = Files.readAllLines(logFile.toPath()).stream()
                .filter(line -> line.startsWith("Send turn red to: "))
                .map(line -> line.substring("Send turn red to: ".length()))
                .collect(Collectors.toList());
        assertEquals(reds, logged);
        String output = mOutput.toString();
        assertFalse(output.contains("Error reading data"), output);
        assertTrue(output.contains("Byte read = -1, closing connection with socket"), output);
    }

    @Test
    void wrongNumberOfArgumentsPrintsUsageAndConnectsToNothing() throws Exception
    {
        // Listening here means any connection attempt would be accepted, so the accept timeout
        // proves none was made.
        try (ServerSocket server = new ServerSocket(4321, 1, InetAddress.getLoopbackAddress()))
        {
            server.setSoTimeout(500);
            Main.main(new String[] {"vr"});
            assertThrows(SocketTimeoutException.class, server::accept);
        }
        assertEquals("Usage: RealityGapExperimentClient ar||vr||rr participantiD" + System.lineSeparator(),
                     mOutput.toString());
    }

    @Test
    void noServerPrintsConnectionFailedAndReturns()
    {
        // Nothing listens on port 4321 here, so the connection is refused.
        Main.main(new String[] {"ar", "TEST"});
        assertTrue(mOutput.toString().contains("Connection to server failed: java.net.ConnectException"),
                   mOutput.toString());
    }

    @Test
    void messageOverTwelveThousandBytesIsNotSent()
    {
        // An attempt to send on this unconnected client fails with a stack trace on System.err.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        TCPClient client = new TCPClient(null);
        client.sendMessage(new byte[12001]);
        assertTrue(mOutput.toString().contains("SendMessage: message probably too long: 12001(max is: 12000)"));
        // An empty error stream shows the oversized message was refused before any send was tried.
        assertEquals("", errors.toString());
        client.sendMessage(new byte[12000]);
        // The limit is inclusive: 12000 bytes passes the length check.
        assertFalse(mOutput.toString().contains("too long: 12000"));
    }

    @Test
    void bernoulliRefusesProbabilityOutsideZeroToOne()
    {
        // The seeded constructor sets the shared generator that bernoulli draws from.
        new SendTurnRedRunnable(null, 1L, null);
        assertThrows(IllegalArgumentException.class, () -> SendTurnRedRunnable.bernoulli(-0.01));
        assertThrows(IllegalArgumentException.class, () -> SendTurnRedRunnable.bernoulli(1.01));
        // The bounds 0.0 and 1.0 are allowed and give fixed outcomes.
        assertFalse(SendTurnRedRunnable.bernoulli(0.0));
        assertTrue(SendTurnRedRunnable.bernoulli(1.0));
    }

    private void waitForOutput(String text, int count) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences, e.g.
        // "aXbX" split on "X" gives 3 pieces, 2 matches; text is used as a regex.
        while(mOutput.toString().split(text, -1).length - 1 < count)
        {
            if(System.currentTimeMillis() > deadline)
            {
                fail("expected " + count + " times '" + text + "' in:\n" + mOutput);
            }
            Thread.sleep(20);
        }
    }

    private static void type(PipedOutputStream keyboard, String text) throws IOException
    {
        keyboard.write(text.getBytes());
        keyboard.flush();
    }

    private static String readFrame(DataInputStream in) throws IOException
    {
        // Client frames carry an 8-byte length, read as a long and narrowed to an int for the
        // array size.
        byte[] payload = new byte[(int) in.readLong()];
        in.readFully(payload);
        return new String(payload);
    }
}
