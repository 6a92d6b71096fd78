import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Scanner;

/**
 * Connects to the experiment server at localhost:4321 and waits for the user's mode key. It then
 * reads length-prefixed messages until the stream ends, an error occurs or Stop is called. All of
 * this runs on the caller's thread.
 */
public class TCPClient
{
    public static final String ANSI_RED = "\u001B[31m";       // ANSI escape code to color the output text red

    private volatile Boolean mRun;
    private Socket mSocket = null;
    private DataOutputStream mOutput = null;
    private DataInputStream mInput = null;
    /**
     * Sized to MAX_MESSAGE_SIZE so any accepted frame fits.
     */
    private byte[] mBufferMsg = new byte[MAX_MESSAGE_SIZE]; // Receiving socket buffer
    private byte[] mReceivedMessageSize = new byte[4];
    private Scanner mReader = new Scanner(System.in); // Reading from System.in

    public interface OnStartExperiment
    {
        public void onStartExperiment();
    }

    private boolean hasSentExperimentStart = false;
    private OnStartExperiment mOnStartExperimentListener = null;
    private static int SERVER_PORT = 4321;
    private static final int MAX_MESSAGE_SIZE = 12000;

    private static final String SERVER_IP = "localhost";
    MainClient mMainClientReference = null;

    private boolean mIsConnected = false;


    public TCPClient(MainClient listener)
    {
        mMainClientReference = listener;
        mOnStartExperimentListener = listener;
    }


    public void run()
    {
        mRun = true;
        // Try to create a connection
        try
        {
            // Connect to a socket with a timeout 5s
            InetSocketAddress socketAddress = new InetSocketAddress(SERVER_IP, SERVER_PORT);
            mSocket = new Socket();
            // Gives up after 5000 ms with SocketTimeoutException, handled below.
            mSocket.connect(socketAddress, 5000);

            // Set up output stream (for output data) and input stream (for echo)
            mOutput = new DataOutputStream(mSocket.getOutputStream());
            mInput = new DataInputStream(mSocket.getInputStream());
            mIsConnected = true;
            // Socket read loop
            while (mRun)
            {
                // Wait for the user to start the experiment, then receive data from the server
                if(hasSentExperimentStart == false)
                {
                    // Prompts again on each pass until a valid key is given. The start callback
                    // then fires once, since hasSentExperimentStart is never reset.
                    readUserInput();
                    if(hasSentExperimentStart)
                    {
                        mOnStartExperimentListener.onStartExperiment();
                    }
                }
                else
                {
                    readIncomingMessages();
                }
            }

            // Reached only after mRun is cleared by end of stream or of input, a read error or Stop.
            closeConnection();

        }
        catch (SocketTimeoutException e)
        {
            System.out.println("Can't connect to server, it seems the server is down");
        }
        catch (IOException e)
        {
            System.out.println("Connection to server failed: " + e.toString());
        }
    }

    public void Stop()
    {
        mRun = false;
    }

    public void closeConnection()
    {

        try
        {
            mOutput.close();
            mSocket.close();
            mIsConnected = false;
        }
        catch (IOException e)
        {
            System.out.println("An error occured while closing output and socket: " + e.toString());
        }
    }

    private void readUserInput()
    {
        System.out.println("Press 'a' to start ARGoS experiment, 'v' to start the 'virtual reality' experiment and 'r' to start real robots: ");

        // next reads one whitespace-separated token. Only exactly "a", "v" or "r" is accepted and
        // sent to the server as the start message.
        if (!mReader.hasNext())
        {
            mRun = false;
            return;
        }
        String s = mReader.next();
        if(s.equals("a") || s.equals("v") || s.equals("r"))
        {
            this.sendMessage(s.getBytes());
            hasSentExperimentStart = true;
        }
    }

    private void readIncomingMessages()
    {
        int bytes_read = 0;

        // Try to receive a message from the server
        try
        {
            // Incoming frame: a 4-byte big-endian length, then that many bytes. Bytes 00 00 01 2C
            // give 300. The frame is accepted only if the length is between 1 and 12000.
            bytes_read = mInput.read(mReceivedMessageSize, 0, 4);
            // The length may arrive in parts too, so the rest of it is read before it is used.
            while (bytes_read > 0 && bytes_read < 4)
            {
                int more = mInput.read(mReceivedMessageSize, bytes_read, 4 - bytes_read);
                bytes_read = (more == -1) ? -1 : bytes_read + more;
            }
            int size = (mReceivedMessageSize[0] & 0xFF) << 24 |
                    (mReceivedMessageSize[1] & 0xFF) << 16 |
                    (mReceivedMessageSize[2] & 0xFF) << 8 |
                    (mReceivedMessageSize[3] & 0xFF);

            // Check that the correct number of bytes were read
            if (bytes_read == 4 && size > 0 && size <= MAX_MESSAGE_SIZE)
            {
                int total_bytes_read = 0;
                // Save message information
                while (total_bytes_read < size)
                {
                    // read may return fewer bytes than requested, so it loops until the whole body
                    // is in or the stream ends.
                    bytes_read = mInput.read(mBufferMsg, total_bytes_read, size - total_bytes_read);
                    if (bytes_read == -1)
                    {
                        break;
                    }
                    total_bytes_read += bytes_read;
                }

                // If a correct message has been received
                if (total_bytes_read == size)
                {
                    // Decoded with the platform default charset before NUL characters are
                    // stripped.
                    String msgStr = new String(mBufferMsg, 0, size);
                    String msgFiltered = filterMessage(msgStr);

                } // Otherwise the correct number of bytes were not received for the message
                else
                {
                    System.out.println("Error reading data from server -- disconnecting");
                    mRun = false;
                    mIsConnected = false;
                }
            } // Otherwise check whether the server closed the connection
            else if (bytes_read == -1)
            {
                // -1 on the length read means the server closed its side.
                System.out.println("Byte read = -1, closing connection with socket");
                mRun = false;
                mIsConnected = false;
            }
        }
        catch (IOException e)
        {
            System.out.println("In IOocception, closing connection with socket");
            mRun = false;
            mIsConnected = false;
        }
    }

    public void sendMessage(byte[] bufferToSend)
    {
        // Oversized messages are dropped with a console note, not split.
        if (bufferToSend.length > MAX_MESSAGE_SIZE)
        {
            System.out.println("SendMessage: message probably too long: "
                               + bufferToSend.length
                               + "(max is: "
                               + MAX_MESSAGE_SIZE
                               + ")");
            return;
        }

        try
        {
            long size = bufferToSend.length;

            // Outgoing frame: an 8-byte big-endian length from writeLong, then the payload. A
            // one-byte message takes 9 bytes on the wire.
            mOutput.writeLong(size);
            mOutput.write(bufferToSend);
            mOutput.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Remove the >NUL< characters from the string
    private String filterMessage(String message)
    {
        // The regex \x00 matches every NUL character anywhere in the text.
        message = message.replaceAll("\\x00", "");
        return message;
    }
}
