/*
 * Does the background step of TrackInfoTask for bundled tracks. It closes every asset descriptor
 * it is given, logs any descriptor that fails to close and goes on with the rest, and always
 * yields ShoutcastInfo.empty().
 */
package com.garsafen.mp3.chanson;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * For a bundled track: there is no station to ask, so once the asset is released the dialog shows
 * the track's own title and description (ShoutcastInfo.empty()).
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        // With no descriptors the loop does nothing, and the empty result still comes back.
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ShoutcastInfo.empty();
    }
}
