/*
 * Pulls raw album-art bytes out of an MP3 stream without parsing the whole tag. getAlbumArt first
 * scans for the ID3 marker and reads the byte after it as the major version. It then hands the
 * same, already advanced stream to the reader for that version, which scans on for the picture
 * frame ID, reads the frame size, rejects frames larger than the limit, skips the header fields
 * and description, and returns the remaining bytes. Every step consumes the stream, so the calls
 * must run in this order on one stream, and a missing marker or short read yields null.
 */
package com.mpatric.mp3agic;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp3FileMeta {
    public static byte[] getAlbumArt(InputStream input, int maximumSize) throws IOException, ApicFrameTooBigException {
        int id3v2MajorVersion;
        // Returns null when no ID3 marker is found or the stream ends right after it; major
        // versions other than 2, 3 and 4 also return null below.
        if((id3v2MajorVersion = getId3v2MajorVersion(input)) == -1) return null;
        if(id3v2MajorVersion == 2) return getPicFrameId3v22(input, maximumSize);
        if(id3v2MajorVersion == 3) return getApicFrameId3v23(input, maximumSize);
        if(id3v2MajorVersion == 4) return getApicFrameId3v24(input, maximumSize);
        return null;
    }

    /**
     * Scans the whole stream for the first "ID3" bytes, wherever they sit, and returns the next
     * byte, leaving the stream just past it.
     */
    public static int getId3v2MajorVersion(InputStream in) throws IOException {
        int readByte;
        int matchPos = 0;
        byte[] searchSequence = {'I', 'D', '3'};
        while ((readByte = in.read()) != -1) {
            if (readByte == searchSequence[matchPos]) {
                matchPos++;
            } else {
                // The byte may begin the next match, as in "IID3".
                matchPos = readByte == searchSequence[0] ? 1 : 0;
            }
            if (matchPos == searchSequence.length) {
                int readVersion = in.read();
                if(readVersion == -1) return -1;
                return readVersion;
            }
        }
        return -1;
    }

    public static byte[] getPicFrameId3v22(InputStream in, long maximumSize) throws IOException, ApicFrameTooBigException {
        int readByte;
        int matchPos = 0;
        byte[] searchSequence = {'P', 'I', 'C'};
        while ((readByte = in.read()) != -1) {
            if (readByte == searchSequence[matchPos]) {
                matchPos++;
            } else {
                // The byte may begin the next match, as in "PPIC".
                matchPos = readByte == searchSequence[0] ? 1 : 0;
            }
            if (matchPos == searchSequence.length) {
                break;
            }
        }
        if (matchPos != searchSequence.length) {
            return null;
        }
        byte[] segmentSizeBuffer = new byte[3];
        if(in.read(segmentSizeBuffer) != 3) return null;
        // Big-endian 24-bit size covering everything from the encoding byte to the end of the
        // picture data; bytes 00 01 02 give 258.
        int segmentSize = ((segmentSizeBuffer[0] & 0xFF) << 16)
                        | ((segmentSizeBuffer[1] & 0xFF) << 8)
                        | (segmentSizeBuffer[2] & 0xFF);

        // The limit is checked before any picture bytes are read or an array is allocated, so an
        // oversized frame is never buffered.
        if(segmentSize > maximumSize) throw new ApicFrameTooBigException();

        int encoding = in.read();
        if(encoding == -1) return null;

        byte[] formatBuffer = new byte[3];
        if(in.read(formatBuffer) != 3) return null;

        int pictureType = in.read();
        if(pictureType == -1) return null;

        // The encoding byte, the 3 format bytes and the picture type come before the description.
        int descriptionSize = readDescription(in, encoding, null) + 5;

        if(descriptionSize > segmentSize) return null;
        // For a 1000-byte frame with encoding 0 and an empty description, readDescription consumes
        // 1 byte, descriptionSize is 6 and 994 picture bytes are read.
        byte[] data = new byte[segmentSize - descriptionSize];
        // A stream may return fewer bytes than asked for, so read until the array is full.
        int readBytes = IOUtils.read(in, data);
        if(readBytes != data.length) return null;
        return data;
    }

    public static byte[] getApicFrameId3v23(InputStream in, long maximumSize) throws IOException, ApicFrameTooBigException {
        int readByte;
        int matchPos = 0;
        byte[] searchSequence = {'A', 'P', 'I', 'C'};
        while ((readByte = in.read()) != -1) {
            if (readByte == searchSequence[matchPos]) {
                matchPos++;
            } else {
                // The byte may begin the next match, as in "AAPIC".
                matchPos = readByte == searchSequence[0] ? 1 : 0;
            }
            if (matchPos == searchSequence.length) {
                break;
            }
        }


        if (matchPos != searchSequence.length) {
            return null;
        }
        byte[] segmentSizeBuffer = new byte[4];
        if(in.read(segmentSizeBuffer) != 4) return null;
        // Plain big-endian 32-bit size, unlike the synchsafe size used for ID3v2.4.
        int segmentSize = ((segmentSizeBuffer[0] & 0xFF) << 24)
                        | ((segmentSizeBuffer[1] & 0xFF) << 16)
                        | ((segmentSizeBuffer[2] & 0xFF) << 8)
                        | (segmentSizeBuffer[3] & 0xFF);

        byte[] flags = new byte[2];
        if(in.read(flags, 0, 2) != 2) return null;

        if(segmentSize > maximumSize) throw new ApicFrameTooBigException();


        int encoding = in.read();
        if(encoding == -1) return null;

        // Counts the MIME string with its terminator, plus 1 for the encoding byte read above.
        int mimeSize = readMimeType(in, null) + 1;

        int pictureType = in.read();
        if(pictureType == -1) return null;

        // Adds the picture-type byte; with "image/jpeg" (11 bytes with terminator, so mimeSize 12)
        // and an empty Latin-1 description (1 byte), this gives 14, so a 5000-byte frame yields
        // 4986 picture bytes.
        int descriptionSize = readDescription(in, encoding, null) + 1 + mimeSize;

        if(descriptionSize > segmentSize) return null;
        byte[] data = new byte[segmentSize - descriptionSize];
        // A stream may return fewer bytes than asked for, so read until the array is full.
        int readBytes = IOUtils.read(in, data);
        if(readBytes != data.length) return null;
        return data;
    }

    public static byte[] getApicFrameId3v24(InputStream in, long maximumSize) throws IOException, ApicFrameTooBigException {
        int readByte;
        int matchPos = 0;
        byte[] searchSequence = {'A', 'P', 'I', 'C'};
        while ((readByte = in.read()) != -1) {
            if (readByte == searchSequence[matchPos]) {
                matchPos++;
            } else {
                // The byte may begin the next match, as in "AAPIC".
                matchPos = readByte == searchSequence[0] ? 1 : 0;
            }
            if (matchPos == searchSequence.length) {
                break;
            }
        }

        if (matchPos != searchSequence.length) {
            return null;
        }

        byte[] segmentSizeBuffer = new byte[4];
        if(in.read(segmentSizeBuffer) != 4) return null;
        // ID3v2.4 frame sizes are synchsafe, so the 4 bytes go through getSizeSyncSafe rather than
        // plain shifting.
        int segmentSize = getSizeSyncSafe(segmentSizeBuffer);

        byte[] flags = new byte[2];
        if(in.read(flags, 0, 2) != 2) return null;

        if(segmentSize > maximumSize) throw new ApicFrameTooBigException();

        int encoding = in.read();
        if(encoding == -1) return null;

        int mimeSize = readMimeType(in, null) + 1;

        int pictureType = in.read();
        if(pictureType == -1) return null;

        int descriptionSize = readDescription(in, encoding, null) + 1 + mimeSize;

        if(descriptionSize > segmentSize) return null;
        byte[] data = new byte[segmentSize - descriptionSize];
        // A stream may return fewer bytes than asked for, so read until the array is full.
        int readBytes = IOUtils.read(in, data);
        if(readBytes != data.length) return null;
        return data;
    }

    // Decodes a 4-byte synchsafe integer (7 significant bits per byte)
    public static int getSizeSyncSafe(byte[] bytes) {
        // Each byte's low 7 bits are repacked into a 28-bit value, one output byte at a time:
        // bytes 00 00 02 01 give 2 * 128 + 1 = 257.
        int num1 = 0xFF & bytes[0];
        int num2 = 0xFF & bytes[1];
        int num3 = 0xFF & bytes[2];
        int num4 = 0xFF & bytes[3];

        int low1 = num1 & 0b0111;
        int low2 = num2 & 0b0011;
        int low3 = num3 & 0b0001;

        int ret = (num1 >> 3) << 24;
        ret = ret | (((low1 << 5) | (num2 >> 2)) << 16);
        ret = ret | (((num3 >> 1) | (low2 << 6)) << 8);
        ret = ret | num4 | (low3 << 7);
        return ret;
    }

    /**
     * Returns the number of bytes consumed, terminator included. Encodings 0 and 3 stop at the
     * first zero byte and the UTF-16 encodings 1 and 2 at a zero character. Reaching end of stream
     * returns what was read.
     */
    private static int readDescription(InputStream input, int encoding, String defaultValue) throws IOException {
        List<Byte> buffer = new ArrayList<>();
        int zeroCount = 0;
        int readByte;
        int readBytes = 0;
        // The bytes are kept only so the UTF-16 case can look back one byte; for "A" in UTF-16LE,
        // 41 00 00 00, the zero at byte 3 comes at an odd count and is passed over, and byte 4
        // ends the read, returning 4.
        while((readByte = input.read()) != -1) {
            readBytes++;

            buffer.add((byte)readByte);
            if(readByte == 0) zeroCount++;
            // An encoding outside 0 to 3 matches no branch, so the loop runs to the end of the
            // stream.
            if (encoding == 0x0) {
                if (zeroCount == 1) break;
            } else if (encoding == 0x1 || encoding == 0x2) {
                // UTF-16 ends at two zero bytes that make up one character.
                if (readByte == 0 && readBytes % 2 == 0 && buffer.get(readBytes - 2) == 0) break;
            } else if(encoding == 0x3 && zeroCount == 1) {
                break;
            }
        }
        return readBytes;
    }

    /**
     * Returns the bytes consumed up to and including the first zero byte, or every remaining byte
     * if none comes.
     */
    private static int readMimeType(InputStream in, String defaultValue) throws IOException {
        int readByte;
        int readBytes = 0;
        while((readByte = in.read()) != -1) {
            readBytes++;

            if(readByte == 0) {
                break;
            }
        }
        return readBytes;
    }

    /**
     * Thrown when a picture frame's declared size exceeds maximumSize; the stream is then
     * positioned just after the size bytes (v2.2) or the flag bytes (v2.3, v2.4).
     */
    public static class ApicFrameTooBigException extends Exception {}
}
