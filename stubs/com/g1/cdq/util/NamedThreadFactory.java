// Stand-in for an outside utility class that this repository does not hold: a ThreadFactory that
// names its threads name-1, name-2, and so on.
package com.g1.cdq.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, name + "-" + count.incrementAndGet());
	}
}
