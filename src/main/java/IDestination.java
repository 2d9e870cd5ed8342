import java.io.IOException;
import java.io.OutputStream;

/** Where BinaryQueue pushes: each push writes to a new stream from getOutputStream. */
public interface IDestination
{
	OutputStream getOutputStream() throws IOException;
}
