/*
 * Runs one reaction-time session. TCPClient waits for the operator to choose an experiment and
 * then calls onStartExperiment, which starts one thread that picks robots to turn red and another
 * that reads Enter presses from the console. Each red message adds a Pair holding its
 * System.nanoTime in x, and the next button press fills y of the latest Pair. The callbacks from
 * both threads are synchronized on this object, which guards the shared list, the counters and the
 * text log. When the sender finishes, onTurnRedMessageEnd tells the server to stop, prints the
 * reaction times and writes them under data/.
 */
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MainClient implements SendTurnRedRunnable.OnTurnRedMessage, ReceiveReactionButtonRunnable.OnReactionButtonReceived, TCPClient.OnStartExperiment
{
    private int mNumberRedSent = 0;
    private Pair humanReactionTime = null;
    private TCPClient mTcpClient = null;
    private SendTurnRedRunnable mSendTurnRedRunnable;
    private ReceiveReactionButtonRunnable mReceiveReactionButtonRunnable;
    private int mNumberButtonPressed = 0;
    private String mParticipantID = "";
    private boolean mIsSimulation;
    private boolean mArgos;
    private String mGlobalLog = "";


    private Thread mSendTurnRedThread;
    private Thread mReceiveReactionThread;

    /**
     * x is the nanoTime at which a robot was told to turn red, and y is the nanoTime of the first
     * press after it. y stays 0 while there is no answer, and the code treats that 0 as the "no
     * reaction" marker.
     */
    private class Pair
    {
        private long x;
        private long y;

        public Pair()
        {
            this.x = 0;
            this.y = 0;
        }

        public Pair(long x_, long y_)
        {
            this.x = x_;
            this.y = y_;
        }

        public void setX(long x_)
        {
            this.x = x_;
        }

        public void setY(long y_)
        {
            this.y = y_;
        }

        public long getX()
        {
            return this.x;
        }

        public long getY()
        {
            return this.y;
        }

        /**
         * Gives the nanoseconds from red to press. For example, x=1000000000 and y=1450000000 give
         * 450000000, which is printed as 0.45 s.
         */
        public long getDifference()
        {
            return this.y - this.x;
        }

        @Override
        public String toString()
        {
            return "x: " + String.valueOf(x) + "\n"
                   +"y: " + String.valueOf(y) + "\n"
                   +"y-x: " + String.valueOf(y-x);
        }
    }

    public MainClient(String participantID, boolean isSimulation, boolean argos)
    {
        mParticipantID = participantID;
        mIsSimulation = isSimulation;
        mArgos = argos;
        // run connects and loops on this thread, so the constructor returns only after that loop
        // ends or the connection fails.
        mTcpClient = new TCPClient(this);
        mTcpClient.run();
    }

    /**
     * Holds one Pair per red message in send order; only the last entry can still receive a press.
     */
    private ArrayList<Pair> mReactionTimeList = new ArrayList<Pair>();

    @Override
    public synchronized void onTurnRedMessageSent(String robot)
    {
        // The time is taken before any other work, so printing and list updates are not counted in
        // the reaction time.
        long nanoTime = System.nanoTime();
        humanReactionTime = new Pair();
        humanReactionTime.setX(nanoTime);
        mReactionTimeList.add(humanReactionTime);
        System.out.println("Send turn red to: " + robot);
        mGlobalLog += "Send turn red to: " + robot + "\n";
        mNumberRedSent++;
    }

    @Override
    public synchronized void onTurnRedMessageEnd()
    {
        // Tells the server the session is over and clears the reader's loop flag; the reader
        // thread leaves only after its current blocking read returns.
        mTcpClient.sendMessage("stop".getBytes());
        mReceiveReactionButtonRunnable.Stop();
        System.out.println("******* END **********");
        System.out.println("Number red sent: " + mNumberRedSent);
        System.out.println("Number of button pressed: " + mNumberButtonPressed);
        mGlobalLog += "******* END **********\n";
        mGlobalLog += "Number red sent: " + mNumberRedSent + "\n";
        mGlobalLog += "Number of button pressed: " + mNumberButtonPressed + "\n";
        for(int i = 0; i < mReactionTimeList.size(); i++)
        {
            // Differences are divided by 1e9 to give seconds. An unanswered entry prints -x/1e9
            // here because y is still 0, while the file writes NaN for it.
            System.out.println(mReactionTimeList.get(i).getDifference()/1000000000.0);
            mGlobalLog += (mReactionTimeList.get(i).getDifference()/1000000000.0) + "\n";
        }
        SaveResultToFile();
    }

    /**
     * Chooses the file names from the mode: data/<id>_ar, _vr or _rr .txt for the results, plus a
     * matching _log_ file for the text log. PrintWriter does not create the data directory, so it
     * must already exist.
     */
    private void SaveResultToFile()
    {
        PrintWriter writer = null;
        PrintWriter globalLogWriter = null;
        try
        {
            if(mIsSimulation)
            {
                if(mArgos)
                {
                    writer = new PrintWriter("data/" + mParticipantID + "_ar.txt", "UTF-8");
                    globalLogWriter = new PrintWriter("data/" + mParticipantID + "_log_ar.txt", "UTF-8");
                }
                else
                {
                    writer = new PrintWriter("data/" + mParticipantID + "_vr.txt", "UTF-8");
                    globalLogWriter = new PrintWriter("data/" + mParticipantID + "_log_vr.txt", "UTF-8");
                }
            }
            else
            {
                writer = new PrintWriter("data/" + mParticipantID + "_rr.txt", "UTF-8");
                globalLogWriter = new PrintWriter("data/" + mParticipantID + "_log_rr.txt", "UTF-8");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The results file holds the red count, the press count, then one tab-separated line per
        // red message with seconds (or NaN), x and y as raw nanoTime values.
        writer.println(mNumberRedSent);
        writer.println(mNumberButtonPressed);
        for(int i = 0; i < mReactionTimeList.size(); i++)
        {
            if(!(mReactionTimeList.get(i).getY() == 0))
            {
                writer.println(mReactionTimeList.get(i).getDifference() / 1000000000.0
                               + "\t" + mReactionTimeList.get(i).getX()
                               + "\t" + mReactionTimeList.get(i).getY());
            }
            else
            {
                writer.println("NaN"
                               + "\t" + mReactionTimeList.get(i).getX()
                               + "\t" + mReactionTimeList.get(i).getY());
            }

        }
        globalLogWriter.println(mGlobalLog);
        globalLogWriter.close();
        writer.close();
    }

    @Override
    public synchronized void onReactionButtonReceived()
    {
        long nanoTime = System.nanoTime();
        // A press before any red message only raises the counter.
        if(mReactionTimeList.size() > 0)
        {
            Pair p = mReactionTimeList.get(mReactionTimeList.size() - 1);
            // Only the first press after a red message is timed; later presses leave y unchanged
            // but are still counted.
            if (p.getY() == 0)
            {
                p.setY(nanoTime);
            }
        }
        mNumberButtonPressed++;
        System.out.println("User pressed button");
        mGlobalLog += "User pressed button\n";
    }

    @Override
    public void onStartExperiment()
    {
        // Both workers are built only once the operator has chosen an experiment, and both use
        // this object as their listener.
        mSendTurnRedRunnable = new SendTurnRedRunnable(mTcpClient, this, mIsSimulation);
        mReceiveReactionButtonRunnable = new ReceiveReactionButtonRunnable(this);

        mSendTurnRedThread = new Thread(mSendTurnRedRunnable);
        mSendTurnRedThread.start();

        mReceiveReactionThread = new Thread(mReceiveReactionButtonRunnable);
        mReceiveReactionThread.start();
    }
}
