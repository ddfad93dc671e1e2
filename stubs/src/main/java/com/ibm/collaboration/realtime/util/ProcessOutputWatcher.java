// Stand-in for the host client's process watcher: copies a process's output and error streams to writers
// until it ends, and gives its exit value.
package com.ibm.collaboration.realtime.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public class ProcessOutputWatcher {
	private final Process process;
	private final PrintWriter out;
	private final PrintWriter err;

	public ProcessOutputWatcher(Process process, PrintWriter out, PrintWriter err) {
		this.process = process;
		this.out = out;
		this.err = err;
	}

	/** Blocks until the process has ended and both streams are copied. */
	public void watch() {
		Thread outCopy = copy(process.getInputStream(), out);
		Thread errCopy = copy(process.getErrorStream(), err);
		try {
			process.waitFor();
			outCopy.join();
			errCopy.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Thread copy(InputStream in, PrintWriter writer) {
		Thread t = new Thread(() -> {
			try (Reader r = new InputStreamReader(in)) {
				r.transferTo(writer);
			} catch (IOException e) {
				// stream closed: nothing more to copy
			}
			writer.flush();
		}, "ProcessOutputWatcher");
		t.start();
		return t;
	}

	public int exitValue() {
		return process.exitValue();
	}
}
