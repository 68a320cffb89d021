/*
 * Both write methods are overridden to do nothing, so anything printed through this stream
 * produces no output. The name argument is neither stored nor used.
 */
package zallelia.arrow.plugin.io;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that discards everything written to it.
 */
public class NullPrintStream extends PrintStream {

	/**
	 * @param name names the stream that is replaced; nothing is written under it
	 */
	public NullPrintStream(String name) {
		super(new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) {
			}
		});
	}
}
