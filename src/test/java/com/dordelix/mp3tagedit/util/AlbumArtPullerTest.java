package com.dordelix.mp3tagedit.util;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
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

    public AlbumArtPullerTest() throws Exception {
    }

    private File tagged(AbstractID3v2Tag tag, String description) throws Exception {
        File file = temp.newFile();
        Files.copy(Paths.get("stubs/mp3/notags.mp3"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Artwork artwork = ArtworkFactory.getNew();
        artwork.setBinaryData(image);
        artwork.setMimeType("image/png");
        artwork.setDescription(description);
        tag.setField(artwork);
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

    @Test
    public void readsTheCoverOutOfId3v22v23AndV24Tags() throws Exception {
        assertArrayEquals(image, pull(tagged(new ID3v22Tag(), ""), Integer.MAX_VALUE));
        assertArrayEquals(image, pull(tagged(new ID3v23Tag(), ""), Integer.MAX_VALUE));
        assertArrayEquals(image, pull(tagged(new ID3v24Tag(), "Front"), Integer.MAX_VALUE));
    }

    @Test
    public void givesNullWithoutATagAndThrowsForAFrameOverTheLimit() throws Exception {
        assertNull(pull(new File("stubs/mp3/notags.mp3"), Integer.MAX_VALUE));
        try {
            pull(tagged(new ID3v23Tag(), ""), image.length);
            fail("a frame larger than the limit is refused");
        } catch (AlbumArtPuller.ApicFrameTooBigException expected) {
        }
    }
}
