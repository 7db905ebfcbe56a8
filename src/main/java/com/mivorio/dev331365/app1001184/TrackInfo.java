package com.mivorio.dev331365.app1001184;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * TrackInfo holds the tags of an audio file, read from its ID3v1 tag: the last 128 bytes of the
 * file, "TAG" followed by title (30), artist (30), album (30), year (4), comment (30) and a genre
 * number (1), the texts in ISO-8859-1, padded with NULs or spaces.
 */
public class TrackInfo {
    /** The ID3v1 genres, by number. */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco",
            "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
            "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
            "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
            "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip",
            "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
            "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
            "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
            "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
            "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer",
            "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
            "Hard Rock"};
    private static final int TAG_SIZE = 128;

    public final String artist;
    public final String album;
    public final String year;
    /** The genre's name, "" for a number outside the ID3v1 list. */
    public final String genre;

    private TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the ID3v1 tag at the end of a file's bytes.
     *
     * @param in the file's bytes from their start
     * @param length how many bytes the file has
     * @return the tags, or null when the file carries no ID3v1 tag
     */
    static TrackInfo read(InputStream in, long length) throws IOException {
        if (length < TAG_SIZE) return null;
        DataInputStream data = new DataInputStream(in);
        long toSkip = length - TAG_SIZE;
        while (toSkip > 0) {
            long skipped = data.skip(toSkip);
            if (skipped <= 0) {
                // skip may stop short before the end; a read tells whether bytes are left
                if (data.read() < 0) return null;
                skipped = 1;
            }
            toSkip -= skipped;
        }
        byte[] tag = new byte[TAG_SIZE];
        data.readFully(tag);
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
        int genre = tag[127] & 0xff;
        return new TrackInfo(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4),
                genre < GENRES.length ? GENRES[genre] : "");
    }

    private static String text(byte[] tag, int start, int size) {
        int end = start;
        while (end < start + size && tag[end] != 0) end++;
        return new String(tag, start, end - start, Charset.forName("ISO-8859-1")).trim();
    }
}
