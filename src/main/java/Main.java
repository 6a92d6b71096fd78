/**
 * Turns the two command-line arguments into a run mode (ARGoS simulation, VR simulation or real
 * robots) and a participant ID, then hands them to MainClient, whose constructor connects and runs
 * the whole session.
 */
public class Main
{
    public static void main(String[] args)
    {
        if(args.length != 2)
        {
            System.out.println("Usage: RealityGapExperimentClient ar||vr||rr participantiD");
            return;
        }

        boolean isSimulation = true;
        boolean isArgos = true;
        String participantID = "";
        // Arguments are matched in order, so either one may be the mode. If both are modes, the
        // later one wins and the ID stays empty. If neither is, the second becomes the ID and the
        // mode keeps the ARGoS default.
        for(String arg : args)
        {
            if("ar".equals(arg))
            {
                isSimulation = true;
                isArgos = true;
                System.out.println("Starting simulation Argos");
            }
            else if("vr".equals(arg))
            {
                isSimulation = true;
                isArgos = false;
                System.out.println("Starting simulation Vr");
            }
            else if("rr".equals(arg))
            {
                isSimulation = false;
                isArgos = false;
                System.out.println("Starting real robots");
            }
            else
            {
                participantID = arg;
            }
        }

        // This call blocks, because the constructor runs TCPClient's loop on the main thread.
        new MainClient(participantID, isSimulation, isArgos);
    }
}
