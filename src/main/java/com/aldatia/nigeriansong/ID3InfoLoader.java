package com.aldatia.nigeriansong;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads an embedded track's tags: the ID3v2 tag at the start of the asset's bytes.
 */
class ID3InfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    interface MetadataObserver extends TrackInfoTask.Observer<TrackInfo> {
    }

    /* The text encodings of ID3v2 frames, by their number. */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    ID3InfoLoader(MetadataObserver observer) {
        super(observer);
    }

    @Override
    TrackInfo load(AssetFileDescriptor file) throws IOException {
        try (InputStream in = file.createInputStream()) {
            return read(in);
        }
    }

    /**
     * Reads the ID3v2.3 or v2.4 tag that the audio bytes start with: title (TIT2), artist
     * (TPE1), album (TALB), year (TYER, or TDRC's first four characters) and the comment (COMM)
     * as description. {@link TrackInfo#empty()} for bytes without such a tag or with none of
     * these frames; an exception for a tag that ends before its size says.
     */
    static TrackInfo read(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final byte[] header = new byte[10];
        in.readFully(header);
        final int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (3 != version && 4 != version))
            return TrackInfo.empty();
        final byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        // An extended header is skipped: in v2.3 its size leaves out its own four bytes.
        int pos = 0;
        if (0 != (header[5] & 0x40) && tag.length >= 4)
            pos = (3 == version) ? 4 + bigEndian(tag, 0) : syncsafe(tag, 0);
        final TrackInfo info = new TrackInfo();
        // Frames follow until the padding, whose bytes are zero.
        while (pos >= 0 && pos + 10 <= tag.length && 0 != tag[pos]) {
            final String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            final int size = (3 == version) ? bigEndian(tag, pos + 4) : syncsafe(tag, pos + 4);
            pos += 10;
            if (size < 0 || size > tag.length - pos)
                throw new IOException("ID3 frame " + id + " runs past its tag");
            switch (id) {
                case "TIT2":
                    info.title = text(tag, pos, pos + size, false);
                    break;
                case "TPE1":
                    info.artist = text(tag, pos, pos + size, false);
                    break;
                case "TALB":
                    info.album = text(tag, pos, pos + size, false);
                    break;
                case "TYER":
                case "TDRC":
                    final String year = text(tag, pos, pos + size, false);
                    info.year = year.substring(0, Math.min(4, year.length()));
                    break;
                case "COMM":
                    if (info.description.isEmpty())
                        info.description = text(tag, pos, pos + size, true);
                    break;
            }
            pos += size;
        }
        if ((info.title + info.artist + info.album + info.year + info.description).isEmpty())
            return TrackInfo.empty();
        return info;
    }

    /* The text of a frame from `frame` to `end`: an encoding byte, for a comment a language and
     * a short content description, then the text up to its terminator. */
    private static String text(byte[] data, int frame, int end, boolean comment) throws IOException {
        if (frame >= end)
            return "";
        final int encoding = data[frame];
        if (encoding < 0 || encoding >= ENCODINGS.length)
            throw new IOException("unknown ID3 text encoding " + encoding);
        final int width = (1 == encoding || 2 == encoding) ? 2 : 1;
        int from = frame + 1;
        if (comment)
            from = Math.min(stop(data, Math.min(from + 3, end), end, width) + width, end);
        return new String(data, from, stop(data, from, end, width) - from, ENCODINGS[encoding]);
    }

    /* Where the string from `from` ends: its terminator of `width` zero bytes, or end. */
    private static int stop(byte[] data, int from, int end, int width) {
        for (int i = from; i + width <= end; i += width) {
            if (0 == data[i] && 0 == data[i + width - 1])
                return i;
        }
        return end;
    }

    /* A 28-bit number in four bytes of seven bits each. */
    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7F) << 21 | (data[at + 1] & 0x7F) << 14 | (data[at + 2] & 0x7F) << 7
                | (data[at + 3] & 0x7F);
    }

    private static int bigEndian(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8
                | (data[at + 3] & 0xFF);
    }
}
