import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** The destination HOST:PORT: one new TCP connection a push, closed by BinaryQueue after it. */
public class TcpDestination implements IDestination
{
	private final String HOST;
	private final int PORT;

	public TcpDestination(String host, int port)
	{
		HOST = host;
		PORT = port;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return new Socket(HOST, PORT).getOutputStream();
	}

	@Override
	public String toString()
	{
		return HOST + ":" + PORT;
	}
}
