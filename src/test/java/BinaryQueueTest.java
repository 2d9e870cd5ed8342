/*
 * Starts the program as a child JVM from the current java.home and class path, writes to its
 * standard input, then checks its standard output, its exit status or what a loopback ServerSocket
 * receives. start kills any earlier child and stop runs after each test, so each test loop can
 * start fresh children in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Runs the program in a child JVM, as a user does, except for the in-process failedPushesKeepTheirBytes. */
public class BinaryQueueTest
{
	private Process child;

	private OutputStream start(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Main"));
		command.addAll(Arrays.asList(args));
		stop();
		// Only standard output is read back, so standard error is discarded.
		child = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		return child.getOutputStream();
	}

	@After
	public void stop() throws Exception
	{
		if(child != null)
			child.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
	}

	private static void send(OutputStream in, String data) throws Exception
	{
		in.write(data.getBytes());
		in.flush();
	}

	/** Reads n bytes, or what came within ms. */
	private static String read(InputStream in, int n, long ms) throws Exception
	{
		byte[] b = new byte[n];
		int got = 0;
		long end = System.currentTimeMillis() + ms;
		// Polling available() instead of a blocking read lets short or missing output end at the
		// deadline, returning whatever arrived.
		while(got < n && System.currentTimeMillis() < end)
		{
			if(in.available() > 0)
				got += in.read(b, got, n - got);
			else
				Thread.sleep(20);
		}
		return new String(b, 0, got);
	}

	private static ServerSocket listen(int port) throws Exception
	{
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		// The 5000 ms timeout makes accept fail instead of hanging when no push comes.
		server.setSoTimeout(5000);
		return server;
	}

	/** Reads one accepted connection until it closes. */
	private static String receive(ServerSocket server) throws Exception
	{
		try(Socket s = server.accept())
		{
			s.setSoTimeout(5000);
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/**
	 * The socket is closed before the port is used, so nothing normally listens there and
	 * connections to it are refused.
	 */
	private static int freePort() throws Exception
	{
		try(ServerSocket server = listen(0))
		{
			return server.getLocalPort();
		}
	}

	@Test
	public void timerPushesToStandardOutput() throws Exception
	{
		send(start("-i", "300", "-"), "one\ntwo\n");
		assertEquals("one\ntwo\n", read(child.getInputStream(), 8, 5000));
	}

	@Test
	public void thresholdPushesBeforeTheInterval() throws Exception
	{
		for(String threshold : new String[] { "10", "0" })
		{
			// Both thresholds are below the 16 bytes sent, and the 600000 ms interval means only
			// the threshold can push within the 6000 ms read.
			send(start("-i", "600000", "-t", threshold, "-"), "0123456789abcdef");
			assertEquals(threshold, "0123456789abcdef", read(child.getInputStream(), 16, 6000));
		}
	}

	@Test
	public void badCommandLinesAreUsageErrors() throws Exception
	{
		// Missing destination, unknown flag, non-numeric interval, and a host with no port.
		String[][] lines = { { "-i", "300" }, { "-x", "1", "-" }, { "-i", "soon", "-" }, { "127.0.0.1" } };
		for(String[] line : lines)
		{
			start(line);
			assertTrue(child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(Arrays.toString(line), 1, child.exitValue());
		}
	}

	@Test
	public void eachPushIsOneConnection() throws Exception
	{
		try(ServerSocket server = listen(0))
		{
			OutputStream in = start("-i", "300", "127.0.0.1:" + server.getLocalPort());
			send(in, "one\n");
			// Each receive accepts one connection and reads to its close, so both pass only if
			// each push used its own connection.
			assertEquals("one\n", receive(server));
			send(in, "two\n");
			assertEquals("two\n", receive(server));
		}
	}

	@Test
	public void failedPushesRunTheCommandAndExit() throws Exception
	{
		// Nothing listens on the port and -n 2 allows two tries; the child must then exit with 255
		// after running echo.
		String[][] runs = { { "200", "Infinity" }, { "600000", "1" } }; // timer pushes, early pushes
		for(String[] run : runs)
		{
			send(start("-i", run[0], "-t", run[1], "-n", "2", "127.0.0.1:" + freePort(), "echo", "gave-up"), "x\n");
			assertTrue(run[1], child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(255, child.exitValue());
			assertEquals("gave-up\n", new String(child.getInputStream().readAllBytes()));
		}
	}

	/** The first push is refused, the second is reset while writing, the third gets the bytes. */
	@Test
	public void failedPushesKeepTheirBytes() throws Exception
	{
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		// A one-element array lets the anonymous class count calls.
		final int[] pushes = { 0 };
		IDestination dest = new IDestination()
		{
			@Override
			public OutputStream getOutputStream() throws IOException
			{
				// The first call throws, the second returns a stream that fails on write, and the
				// third or later returns got.
				if(++pushes[0] == 1)
					throw new IOException("Connection refused");
				return pushes[0] > 2 ? got : new OutputStream()
				{
					@Override
					public void write(int b) throws IOException
					{
						throw new IOException("Connection reset");
					}
				};
			}
		};
		// Input is "kept\n" then end of stream; 100 ms interval, no threshold, five tries.
		new BinaryQueue(new ByteArrayInputStream("kept\n".getBytes()), dest, null, 100, Double.POSITIVE_INFINITY, 5).run();
		Thread.sleep(1000);
		assertEquals("kept\n", got.toString());
	}
}
