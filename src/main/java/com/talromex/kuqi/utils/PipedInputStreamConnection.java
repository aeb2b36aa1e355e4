/*
 * A piped input stream that also closes its paired output stream, so one close() ends both sides
 * of the pipe.
 */
package com.talromex.kuqi.utils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PipedInputStreamConnection extends PipedInputStream {
	
	private PipedOutputStream pos;
	
	public PipedInputStreamConnection(PipedOutputStream pos) {
		super();
		this.pos = pos;
	}

	@Override
	public synchronized void close() throws IOException {
		super.close();
		pos.close();
	}
}
