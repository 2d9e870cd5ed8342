import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public class BinaryQueue implements Runnable
{
	private final PushbackInputStream IN;
	private final IDestination DEST;
	private final String[] CMD;
	private final long INTERVAL;
	private final int BUF_SIZE;
	private final double THRESHOLD;
	private final int MAX_TRYS;

	private Lock lock = new ReentrantLock();
	// failed pushes in a row, counted across the timer's and the early pushes
	private int ntry = 0;

	public BinaryQueue(InputStream in, IDestination dest, String[] cmd, long interval, double threshold, int maxTrys)
	{
		// The buffer never exceeds the threshold (or 1 byte), so a threshold of 1000 gives 1000-byte buffers
		// instead of 4096.
		int bufSize = 4096;
		if (threshold < bufSize)
			bufSize = Math.max(1, (int) threshold);
		BUF_SIZE = bufSize;
		BufferedInputStream bis = new BufferedInputStream(in, BUF_SIZE);
		if(!Double.isInfinite(threshold) && threshold < Integer.MAX_VALUE)
			bis.mark((int)threshold);
		IN = new PushbackInputStream(bis, BUF_SIZE);
		DEST = dest;
		CMD = cmd;
		INTERVAL = interval;
		THRESHOLD = threshold;
		MAX_TRYS = maxTrys;
	}

	@Override
	public void run()
	{
		Timer t = new Timer();
		t.scheduleAtFixedRate(new PushTask(), INTERVAL, INTERVAL);
		Main.LOG.log(Level.INFO, "starting timer");

		// With an infinite threshold only the timer pushes, and run returns once it is scheduled.
		if(!Double.isInfinite(THRESHOLD))
		{
			while(true) // push early once the buffered data exceeds the threshold
			{
				try
				{
					Thread.sleep(2000);
					// tryLock skips this check while a timer push holds the lock, so pushes never
					// overlap.
					if(IN.available() > THRESHOLD && lock.tryLock())
					{
						try
						{
							// Restarting the timer after an early push starts the next interval
							// from now.
							t.cancel();
							t.purge();
							new PushTask().run();
							t = new Timer();
							t.scheduleAtFixedRate(new PushTask(), INTERVAL, INTERVAL);
						}
						finally
						{
							lock.unlock();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class PushTask extends TimerTask
	{
        @Override
		public void run()
		{
			lock.lock();
			try
			{
				try
				{
					if(IN.available() == 0)
						return;
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}

				int remaining;
				byte[] tmp = new byte[BUF_SIZE];
				int read = -1;
				OutputStream out = null;

				try
				{
					// Only the bytes available at this moment are sent. Later input waits for the
					// next push.
					remaining = IN.available();
					Main.LOG.log(Level.INFO,
							"[" + (ntry+1) + "/" + MAX_TRYS + "] write " + remaining+ " Bytes");
					out = DEST.getOutputStream();

					while(remaining != 0)
					{
						read = IN.read(tmp, 0, (remaining > BUF_SIZE)? BUF_SIZE : remaining);
						out.write(tmp, 0, read);
						remaining -= read;
					}
                    ntry = 0;
                    return;
				}
				catch(IOException e)
				{
					if(out != null)
					{
						if(read > 0)
						{
							int bytesTransferred = (e instanceof InterruptedIOException) ? ((InterruptedIOException) e).bytesTransferred : 0;

							try
							{
								// This pushes back the unsent tail of the last chunk so the next
								// push sends it again. For example, read 4096 with 1000
								// transferred returns 3096 bytes. At most BUF_SIZE bytes are
								// pushed back, which matches the pushback capacity.
								// Other errors tell no count, so the whole chunk goes back.
								IN.unread(tmp, bytesTransferred, read - bytesTransferred);
							}
							catch(IOException uioe)
							{
                                Main.LOG.warning(uioe.getLocalizedMessage());
							}
						}
					}
					String msg = e.getLocalizedMessage();
					if(msg != null && !msg.isEmpty())
					            Main.LOG.warning(msg);
				}
				finally
				{
					try
					{
						if(out != null && !(out instanceof PrintStream)) // print streams are left open
							out.close();
						Main.LOG.log(Level.INFO, "Stream closed");
					}
					catch (Exception e)
					{
						String msg = e.getLocalizedMessage();
						if(msg != null && !msg.isEmpty())
							Main.LOG.warning(msg);
					}
				}
				// This is reached only after a failure, because a successful write returns above.
				ntry++;

				// After MAX_TRYS failures in a row, CMD is run and the process exits with -1.
				if(ntry == MAX_TRYS)
				{
					cancel();
					ntry = 0;
					Main.LOG.log(Level.SEVERE, "Failed to push the data to " + DEST);
					if(CMD != null)
					{
						Main.LOG.log(Level.INFO, "Executing " + Arrays.toString(CMD));
						try
						{
							Process p = Runtime.getRuntime().exec(CMD);
							Thread stdout = inputStreamToOutputStream(p.getInputStream(), System.out);
							Thread stderr = inputStreamToOutputStream(p.getErrorStream(), System.err);
							p.waitFor();
							// the relays may still be copying the command's last output
							stdout.join(1000);
							stderr.join(1000);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					System.exit(-1);
				}
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	private static Thread inputStreamToOutputStream(final InputStream inputStream, final OutputStream out)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int d;
					while ((d = inputStream.read()) != -1)
					{
						out.write(d);
					}
				}
				catch (IOException ioExp)
				{
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
