package com.aldatia.nigeriansong;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a remote track's tags: the ID3v2 tag at the start of the file that an http or file URI
 * names.
 */
class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    TrackInfoLoader(ID3InfoLoader.MetadataObserver observer) {
        super(observer);
    }

    @Override
    TrackInfo load(String uri) throws IOException {
        try (InputStream in = open(new URL(uri))) {
            return ID3InfoLoader.read(in);
        }
    }
}
