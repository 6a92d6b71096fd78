import java.util.Scanner;

/**
 * Turns each empty input line into one button-press callback. Non-empty lines are read and
 * ignored.
 */
public class ReceiveReactionButtonRunnable implements Runnable
{
    public interface OnReactionButtonReceived
    {
       public void onReactionButtonReceived();
    }

    protected OnReactionButtonReceived mOnReactionButtonReceived = null;
    private volatile boolean mRun;


    // The object to be used to read user inputs.
    public Scanner reader;

    public ReceiveReactionButtonRunnable(MainClient listener)
    {
        mOnReactionButtonReceived = listener;
    }

    @Override
    public void run()
    {
        reader = new Scanner(System.in); // Reading from System.in
        mRun = true;
        // nextLine blocks, so Stop takes effect only after one more line is entered.
        while (mRun)
        {
            readUserInput();
        }
    }

    private void readUserInput()
    {
        if (!reader.hasNextLine())
        {
            mRun = false;
            return;
        }
        // An empty line (just Enter) counts as a button press
        if (reader.nextLine().isEmpty())
        {
           mOnReactionButtonReceived.onReactionButtonReceived();
        }
    }

    public void Stop()
    {
        mRun = false;
    }
}
