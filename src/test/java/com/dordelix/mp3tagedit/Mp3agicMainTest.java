package com.dordelix.mp3tagedit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * com.mpatric.mp3agic.Main is a command of its own, run as one in a folder of its own.
 */
public class Mp3agicMainTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void writesAnId3v22TagCarryingTheImage() throws Exception {
        File folder = temp.getRoot();
        Files.copy(Paths.get("stubs/mp3/notags.mp3"), folder.toPath().resolve("notags.mp3"));
        byte[] image = Files.readAllBytes(Paths.get("stubs/image.png"));
        Files.write(folder.toPath().resolve("image.png"), image);

        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.mpatric.mp3agic.Main")
                .directory(folder).inheritIO().start();
        assertEquals(0, process.waitFor());

        byte[] written = Files.readAllBytes(folder.toPath().resolve("id3v22.mp3"));
        assertEquals("ID3", new String(written, 0, 3, "ISO-8859-1"));
        assertEquals(2, written[3]);
        int tagEnd = 10 + ((written[6] & 0x7f) << 21 | (written[7] & 0x7f) << 14 | (written[8] & 0x7f) << 7 | (written[9] & 0x7f));
        int imageAt = indexOf(written, image);
        assertTrue(imageAt > 10 && imageAt + image.length <= tagEnd);
    }
}
