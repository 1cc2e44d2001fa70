package com.amazon.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import com.amazon.Lists.Callback;
import com.amazon.Lists.F;

/**
 *
 * Utility for working with List and Future in parallel.
 *
 */
public class Lists {

	/**
	 * Map the function f over the list in parallel using the ExecutorService <code>pool</code>.
	 */
	public static <T,U> List<U> parMap(final ExecutorService pool, final List<T> list, final F<T, U> f) {
		return force(spawnMap(pool, list, f));
	}
	
	/**
	 * Executes the callback on every element of list.
	 */
	public static <T> void parEach(final ExecutorService pool, final List<T> list, final Callback<T> cb) {
		final List<Future<?>> futures = com.amazon.Lists.map(list, new F<T, Future<?>>() {
			public Future<?> apply(final T element) {
				return pool.submit(new Runnable() {
					public void run() {
						cb.call(element);
					}}
				);
			}
		});
		// Futures are awaited in list order; the first failure is thrown and later futures are
		// neither awaited nor cancelled.
		for (Future<?> future : futures) {
			force(future);
		}
	}

	/**
	 * Returns the value returned by future. This call will block the current thread until the future is finished.
	 */
	public static <T> T force(Future<T> f) {
		try {
			return f.get();
		} catch (InterruptedException e) {
			// The interrupt flag is not restored here, so callers cannot see the interruption
			// through Thread.interrupted().
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			throw cause(e);
		}
	}

	private static RuntimeException cause(ExecutionException e) {
		final Throwable cause = e.getCause();
		if (cause == null)
			return new RuntimeException(e);
		
		// A RuntimeException thrown by the task is rethrown unchanged, so callers see the original
		// exception type; checked exceptions and errors are wrapped.
		return (cause instanceof RuntimeException) ? RuntimeException.class.cast(cause) : new RuntimeException(cause);
	}
	
	/**
	 * Start mapping the function f over the list in parallel using the ExecutorService <code>pool</code>, return a future.
	 */
	public static <T,U> Future<List<U>> spawnMap(final ExecutorService pool, final List<T> list, final F<T, U> f) {
		final List<Future<U>> futures = com.amazon.Lists.map(list, new F<T, Future<U>>() {
		    public Future<U> apply(final T element) {
		        return pool.submit(new Callable<U>() {
		            public U call() {
		                return f.apply(element);
		            }});
		    }
		});
		return merge(pool, futures);
	}
	
	/**
	 * Combine the list of futures into a future of a list.
	 */
	public static <U> Future<List<U>> merge(final ExecutorService pool, final List<Future<U>> futures) {
		// The merging task occupies a pool thread while it blocks on the element futures; on a
		// pool with a single thread, or one saturated by such merge tasks, the element tasks may
		// never run and this waits forever.
		return pool.submit(new Callable<List<U>>() {
			public List<U> call() {
				final List<U> r = new ArrayList<U>();
				try {
					for (Future<U> future : futures)
						r.add(future.get());
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					// Unlike force, failures are wrapped twice here, so a caller of force on the
					// merged future gets a RuntimeException whose cause is the RuntimeException
					// wrapping the ExecutionException.
					throw new RuntimeException(e);
				}
				return r;
			}});
	}
}
