import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the experiment server that drives the robots (simulator, VR scene or real e-pucks).
 * It turns no robot red: it accepts one client on localhost:4321, prints each message it gets and
 * echoes it back, and exits after "stop". Start it with: java stubs/ExperimentServer.java
 */
public class ExperimentServer
{
    public static void main(String[] args) throws IOException
    {
        try (ServerSocket server = new ServerSocket(4321, 1, InetAddress.getLoopbackAddress());
             Socket client = server.accept())
        {
            DataInputStream input = new DataInputStream(client.getInputStream());
            DataOutputStream output = new DataOutputStream(client.getOutputStream());
            String message = "";
            // Client frames: an 8-byte big-endian length, then the payload. Answers: a 4-byte
            // big-endian length, then the same payload.
            while (!message.equals("stop"))
            {
                byte[] payload = new byte[(int) input.readLong()];
                input.readFully(payload);
                message = new String(payload);
                System.out.println(message);
                output.writeInt(payload.length);
                output.write(payload);
                output.flush();
            }
        }
    }
}
