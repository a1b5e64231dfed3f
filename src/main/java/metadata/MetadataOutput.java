/*
 * Callback that receives each batch of decoded metadata the renderer delivers.
 */
package metadata;

import androidx.media3.common.Metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
