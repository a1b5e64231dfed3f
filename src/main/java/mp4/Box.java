/*
 * A unit that can write itself to a byte channel and report its size, which BoxContainer sums.
 */
package mp4;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface Box {
    void getBox(WritableByteChannel writableByteChannel) throws IOException;

    long getSize();

}
