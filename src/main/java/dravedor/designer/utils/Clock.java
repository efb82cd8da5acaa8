/*
 * Measures elapsed time with two shared stopwatch instances, one in milliseconds and one in
 * nanoseconds. The private constructor leaves these two nested subclasses as the only ones, and
 * each getter returns the same object every time, so start and end are shared by all its callers.
 */
package dravedor.designer.utils;

public abstract class Clock
{
	private Clock()
	{
	}

	private long						start;

	private long						end;

	private static final Clock	MILLIS_SECOND_CLOCK	= new Clock()
																		{
																			@Override
																			protected long getCurrentTime()
																			{
																				return System.currentTimeMillis();
																			}
																		};

	private static final Clock	NANO_SECOND_CLOCK		= new Clock()
																		{
																			@Override
																			protected long getCurrentTime()
																			{
																				return System.nanoTime();
																			}
																		};

	public static Clock getMillisSecondClock()
	{
		return MILLIS_SECOND_CLOCK;
	}

	public static Clock getNanoSecondClock()
	{
		return NANO_SECOND_CLOCK;
	}

	/**
	 * If stop was not called after start, end is still zero, so the current time is taken first.
	 * For example, start at 100 and a call at 250 give 150.
	 */
	public long spendTime()
	{
		if (end == 0L)
			stop();
		return end - start;
	}

	public void start()
	{
		end = 0L;
		start = getCurrentTime();
	}

	public void stop()
	{
		end = getCurrentTime();
	}

	protected abstract long getCurrentTime();

}
