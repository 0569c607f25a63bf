package solberel.resource;

import java.io.ByteArrayInputStream;

/**
 * A resource held in memory, whose bytes can be had whole.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream {

    public ResourceByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public byte[] getByteArray() {
        return buf;
    }
}
