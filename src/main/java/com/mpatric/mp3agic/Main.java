/*
 * Reads image.png, stores it as image/png album art in a new ID3v2.2 tag, attaches that tag to
 * notags.mp3 and writes the result to id3v22.mp3, all relative to the working directory.
 */
package com.mpatric.mp3agic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Main {

    public static void main(String[] args) throws IOException, UnsupportedTagException, InvalidDataException, NotSupportedException {
        Mp3File file = new Mp3File("notags.mp3");
        ID3v22Tag v2Tag = new ID3v22Tag();
        byte[] albumImageData = Files.readAllBytes(new File("image.png").toPath());
        v2Tag.setAlbumImage(albumImageData, "image/png");
        file.setId3v2Tag(v2Tag);
        file.save("id3v22.mp3");
    }

}
