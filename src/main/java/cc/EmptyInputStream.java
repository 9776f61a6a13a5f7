/*
 * An input stream that holds no bytes, so every read reports end of stream at once.
 */
package cc;

import java.io.InputStream;

public class EmptyInputStream extends InputStream
{
    public static final EmptyInputStream INSTANCE = new EmptyInputStream();
    public EmptyInputStream() { }
    @Override
    public int read() { return -1; }
}
