package nl.syrira.core.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread factory making daemon threads, so that idle pools do not keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory delegate = Executors.defaultThreadFactory();

	@Override
	public Thread newThread(Runnable r) {
		Thread t = delegate.newThread(r);
		t.setDaemon(true);
		return t;
	}
}
