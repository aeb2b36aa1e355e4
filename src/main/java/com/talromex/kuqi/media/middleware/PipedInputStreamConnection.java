/*
 * Pipe reader that also closes the paired writer stored at construction.
 */
package com.talromex.kuqi.media.middleware;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * 将PipedOutputStream中的数据读取出来 读不到就堵塞住.
 */
public class PipedInputStreamConnection extends PipedInputStream {

    private PipedOutputStream pos;

    public PipedInputStreamConnection(PipedOutputStream out) {
        super();

        pos = out;
    }

    /**
     * Closes this end first, then the stored writer, so a single close releases both ends of the
     * pipe.
     */
    @Override
    public synchronized void close() throws IOException {
        super.close();
        pos.close();
    }

}
