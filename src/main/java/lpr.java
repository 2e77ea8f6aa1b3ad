/*
 * Command-line tool that sends one file to a named queue on a remote LPR host through jLpr and
 * prints the result or any exception.
 */
import com.printscript.lpr.jLpr;

class lpr
{
    public static void main(String args[])
    {
        try
        {
            if (args.length != 3)
                System.out.println("Useage: lpr HostName PrinterName PrintFile");
            else
            {
                jLpr lprObj = new jLpr();
                lprObj.setPrintRaw(true);
                lprObj.setUseOutOfBoundPorts(true);
                // Arguments are reordered so the file goes first, then host and printer.
                lprObj.printFile(args[2], args[0], args[1]);
                System.out.println("Printed");
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }
}
