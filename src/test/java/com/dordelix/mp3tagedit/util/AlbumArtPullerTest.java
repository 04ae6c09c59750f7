/*
 * Checks that AlbumArtPuller.getAlbumArt gives exactly the cover bytes stored in a picture frame.
 * It covers ID3v2.2 PIC frames and ID3v2.3/2.4 APIC frames, plain and UTF-16 descriptions, and
 * reading from the whole stream or one that yields at most 5 bytes per read.
 * Mp3FileMeta.getAlbumArt is held to the same result. tagged() builds each case by copying
 * notags.mp3 and committing a new tag through jaudiotagger. Separate cases check null for a file
 * without a tag and an exception for a frame over the size limit.
 */
package com.dordelix.mp3tagedit.util;

import com.mpatric.mp3agic.Mp3FileMeta;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPIC;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class AlbumArtPullerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final byte[] image = Files.readAllBytes(Paths.get("stubs/image.png"));

    /**
     * The field initializer reading the image throws a checked IOException, so Java requires the
     * constructor to declare it.
     */
    public AlbumArtPullerTest() throws Exception {
    }

    /** A copy of notags.mp3 whose tag holds the image, with the description in the text encoding given. */
    private File tagged(AbstractID3v2Tag tag, int encoding, String description) throws Exception {
        File file = temp.newFile();
        // temp.newFile() has already created the file, so without REPLACE_EXISTING the copy would
        // throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/mp3/notags.mp3"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        boolean v22 = tag instanceof ID3v22Tag;
        // ID3v2.2 uses the three-letter PIC frame with a three-letter image format; later versions
        // use APIC with a MIME type. Picture type 3 is the front cover in ID3.
        AbstractID3v2Frame frame = tag.createFrame(v22 ? "PIC" : "APIC");
        frame.setBody(v22 ? new FrameBodyPIC((byte) encoding, "PNG", (byte) 3, description, image)
                : new FrameBodyAPIC((byte) encoding, "image/png", (byte) 3, description, image));
        tag.setFrame(frame);
        // The temp file lacks an .mp3 suffix, so the format is named explicitly instead of being
        // taken from the file name.
        MP3File mp3 = (MP3File) AudioFileIO.readAs(file, "mp3");
        mp3.setID3v2Tag(tag);
        mp3.commit();
        return file;
    }

    private byte[] pull(File file, int maxApicFrameSize) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return AlbumArtPuller.getAlbumArt(in, maxApicFrameSize);
        }
    }

    /** Hands out at most 5 bytes a read, as buffered or network streams may. */
    private static InputStream chunked(File file) throws IOException {
        return new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping every read at 5 bytes makes the reader loop over short reads instead of
                // assuming one read fills its buffer.
                return super.read(b, off, Math.min(len, 5));
            }
        };
    }

    /** AlbumArtPuller and Mp3FileMeta both give exactly the cover, from a whole or a chunked stream. */
    private void assertPulled(File file) throws Exception {
        // Integer.MAX_VALUE puts no practical limit on the frame size.
        assertArrayEquals(image, pull(file, Integer.MAX_VALUE));
        try (InputStream in = chunked(file)) {
            assertArrayEquals(image, AlbumArtPuller.getAlbumArt(in, Integer.MAX_VALUE));
        }
        try (InputStream in = chunked(file)) {
            assertArrayEquals(image, Mp3FileMeta.getAlbumArt(in, Integer.MAX_VALUE));
        }
    }

    @Test
    public void readsTheCoverOutOfId3v22v23AndV24Tags() throws Exception {
        assertPulled(tagged(new ID3v22Tag(), 0, ""));
        assertPulled(tagged(new ID3v23Tag(), 0, ""));
        // A non-empty description makes the reader skip past text and its terminator before the
        // image data.
        assertPulled(tagged(new ID3v24Tag(), 0, "Front"));
    }

    @Test
    public void readsPastUtf16DescriptionsWithAndWithoutByteOrderMark() throws Exception {
        // UTF_16 writes the description with a byte order mark; UTF_16BE writes it without one.
        // Both end in two zero bytes.
        assertPulled(tagged(new ID3v23Tag(), TextEncoding.UTF_16, "Front"));
        assertPulled(tagged(new ID3v24Tag(), TextEncoding.UTF_16BE, "Front"));
    }

    @Test
    public void givesNullWithoutATagAndThrowsForAFrameOverTheLimit() throws Exception {
        assertNull(pull(new File("stubs/mp3/notags.mp3"), Integer.MAX_VALUE));
        try {
            // With the limit set to the image's length, the frame is larger than the limit. Its
            // body adds the encoding byte, "image/png" and its terminator, the picture type and
            // the empty description's terminator, 13 bytes beyond the image.
            pull(tagged(new ID3v23Tag(), 0, ""), image.length);
            fail("a frame larger than the limit is refused");
        } catch (AlbumArtPuller.ApicFrameTooBigException expected) {
        }
    }
}
