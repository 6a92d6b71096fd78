/*
 * Runs the stimulus schedule. On each 100 ms tick it either counts down a cooldown or, once the
 * cooldown is zero, fires with probability 0.02: it chooses a robot, notifies the listener and
 * sends the robot's name to the server. After more than 600 ticks it stops and calls
 * onTurnRedMessageEnd. The random generator is static and shared by all instances, so bernoulli
 * and uniform work only after a constructor has created it.
 */
import java.util.ArrayList;
import java.util.Random;

public class SendTurnRedRunnable implements Runnable
{
    /**
     * This field is static and is replaced by every constructor; the first constructor seeds it
     * from the clock.
     */
    private static Random mRandom;
    private static long mSeed;
    private long mTicks = 0;
    private long mTickBeforeNextRed = 0;
    /**
     * Starts at 255, outside any valid index, so the first pick is never shifted.
     */
    private int mLastIdx = 0xff;
    private ArrayList<String> robotList = new ArrayList<String>(20);
    private boolean mIsSimulation;

    public interface OnTurnRedMessage
    {
       public void onTurnRedMessageSent(String robot);
       public void onTurnRedMessageEnd();
    }

    protected volatile Boolean mKeepRunning;
    protected TCPClient mTcpClient;
    protected OnTurnRedMessage mOnTurnRedMessageListener = null;

    public SendTurnRedRunnable(TCPClient tcpClient, MainClient listener, boolean isSimulation)
    {
        mTcpClient = tcpClient;
        mSeed = System.currentTimeMillis();
        mRandom = new Random(mSeed);
        mOnTurnRedMessageListener = listener;
        mIsSimulation = isSimulation;
        initRobotList();
    }

    public SendTurnRedRunnable(TCPClient tcpClient, long seed, MainClient listener)
    {
        initRobotList();
        mRandom = new Random(seed);
        mTcpClient = tcpClient;
        mOnTurnRedMessageListener = listener;
    }

    private void initRobotList()
    {
        String robotId = "";
        // mIsSimulation must be set before this runs, as the first constructor does. Simulation
        // uses epuck0 to epuck19 (20 names); real runs use a fixed list of 19 names.
        if(mIsSimulation)
        {
            for(int i = 0; i < 20; i++)
            {
                robotId = "epuck" + Integer.toString(i);
                robotList.add(robotId);
            }
        }
        else
        {
            robotList.add("epuck33");
            robotList.add("epuck45");
            robotList.add("epuck54");
            robotList.add("epuck37");
            robotList.add("epuck50");
            robotList.add("epuck40");
            robotList.add("epuck58");
            robotList.add("epuck46");
            robotList.add("epuck44");
            robotList.add("epuck39");
            robotList.add("epuck51");
            robotList.add("epuck29");
            robotList.add("epuck49");
            robotList.add("epuck47");
            robotList.add("epuck41");
            robotList.add("epuck55");
            robotList.add("epuck34");
            robotList.add("epuck36");
            robotList.add("epuck48");
        }
    }

    @Override public void run()
    {
        mKeepRunning = true;
        while(mKeepRunning)
        {
            try
            {
                Thread.sleep(100);
                mTicks++;
                // A red sets the cooldown to 20, so the next attempt comes 21 ticks (about 2.1 s)
                // later. Until one fires, each tick is an independent 2% chance.
                if(mTickBeforeNextRed == 0)
                {
                    sendRobotTurnRed();
                }
                else
                {
                    mTickBeforeNextRed--;
                }

            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            // This check follows every sleep, so the session ends at tick 601, about 60 s, and the
            // end callback runs on this thread.
            if(mTicks > 600)
            {
                mKeepRunning = false;
                mOnTurnRedMessageListener.onTurnRedMessageEnd();
            }
        }
    }

    private void sendRobotTurnRed() throws InterruptedException
    {
        if (SendTurnRedRunnable.bernoulli(0.02))
        {
            int idx = mRandom.nextInt(robotList.size());
            // Avoids turning the same robot red twice in a row by moving to a neighbouring index.
            // For example, last 0 and draw 0 gives 1, and last 5 and draw 5 gives 4.
            if (idx == mLastIdx)
            {
                if(mLastIdx > 0)
                {
                    idx = mLastIdx - 1;
                }
                else
                {
                    idx = mLastIdx + 1;
                }
                System.out.println("changed random chosen");
            }
            mLastIdx = idx;
            // The listener takes its timestamp before the TCP send, so the time spent sending is
            // inside the measured reaction interval.
            mOnTurnRedMessageListener.onTurnRedMessageSent(robotList.get(idx));
            mTickBeforeNextRed = 20;
            mTcpClient.sendMessage(robotList.get(idx).getBytes());
        }
    }

    public static boolean bernoulli(double p)
    {
        if (p < 0.0 || p > 1.0)
        {
            throw new IllegalArgumentException("Probability must be between 0.0 and 1.0");
        }
        // nextDouble is uniform on [0,1), so this is true with probability p.
        return uniform() < p;
    }

    public static double uniform()
    {
        return mRandom.nextDouble();
    }

}
