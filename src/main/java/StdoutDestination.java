import java.io.OutputStream;

/** The destination "-": standard output, left open by BinaryQueue since it is a PrintStream. */
public class StdoutDestination implements IDestination
{
	@Override
	public OutputStream getOutputStream()
	{
		return System.out;
	}

	@Override
	public String toString()
	{
		return "standard output";
	}
}
