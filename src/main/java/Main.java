/*
 * Parses the command line into options, a destination and an optional command, then runs
 * BinaryQueue on standard input. Any malformed line ends with the usage text and exit status 1,
 * including a number that fails to parse, since NumberFormatException is an
 * IllegalArgumentException.
 */
import java.util.Arrays;
import java.util.logging.Logger;

public class Main
{
	static final Logger LOG = Logger.getLogger("BinaryQueue");

	private static final String USAGE = "usage: java -jar target/binaryqueue.jar [-i INTERVAL_MS] [-t THRESHOLD_BYTES]"
			+ " [-n MAX_TRIES] DESTINATION [COMMAND [ARG...]]";

	public static void main(String[] args)
	{
		long interval = 60000;
		double threshold = Double.POSITIVE_INFINITY;
		int maxTrys = 3;
		int i = 0;
		try
		{
			// Options come in flag-value pairs until a lone "-" or a non-flag argument; a missing
			// value or missing destination runs past args and is caught below.
			for(; args[i].startsWith("-") && !args[i].equals("-"); i += 2)
			{
				if(args[i].equals("-i"))
					interval = Long.parseLong(args[i + 1]);
				else if(args[i].equals("-t"))
					threshold = Double.parseDouble(args[i + 1]);
				else if(args[i].equals("-n"))
					maxTrys = Integer.parseInt(args[i + 1]);
				else
					throw new IllegalArgumentException(args[i]);
			}
			IDestination dest;
			if(args[i].equals("-"))
				dest = new StdoutDestination();
			else
			{
				int colon = args[i].lastIndexOf(':');
				dest = new TcpDestination(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1)));
			}
			String[] cmd = (i + 1 < args.length) ? Arrays.copyOfRange(args, i + 1, args.length) : null;
			new BinaryQueue(System.in, dest, cmd, interval, threshold, maxTrys).run();
		}
		catch(IndexOutOfBoundsException | IllegalArgumentException e)
		{
			System.err.println(USAGE);
			System.exit(1);
		}
	}
}
