package com.mivorio.dev331365.app1001184;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * MetadataLoadTask reads the tags of a bundled asset through its AssetFileDescriptor, which it
 * closes, and hands them to a TrackInfoCallback (null when the asset has none).
 */
public class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    public MetadataLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            InputStream in = descriptor.createInputStream();
            try {
                return TrackInfo.read(in, descriptor.getLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
