// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

/**
 * A file part of a multipart request (the client names them "icon").
 */
public class Upload {
    public final String name;
    public final String fileName;
    public final byte[] data;

    public Upload(String name, String fileName, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.data = data;
    }
}
