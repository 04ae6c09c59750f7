package com.dordelix.mp3tagedit.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Pulls raw picture bytes from an ID3v2 tag by reading the stream forward only. Every helper
 * consumes bytes, so they must run in the order getAlbumArt calls them.
 */
public class AlbumArtPuller {

    public static class ApicFrameTooBigException extends Exception{}
    public static class MalformedTagException extends Exception{}

    /** throws ApicFrameTooBigException if frame data size is over maxApicFrameSize. */
    public static byte[] getAlbumArt(InputStream is, int maxApicFrameSize) throws IOException, ApicFrameTooBigException, MalformedTagException {
        // The marker search, header size read and frame search each advance the stream. A missing
        // marker or short header yields null rather than an exception.
        int id3v2ver = getId3v2MajorVersion(is);

        if(id3v2ver == -1){
            return null;
        }

        long tagSize = getTagSize( is );

        if(tagSize == -1){
            return null;
        }

        if(id3v2ver == 2){
            return getPicFrameId3v22(is, maxApicFrameSize, tagSize);
        }else if(id3v2ver == 3){
            return getApicFrameId3v23(is, maxApicFrameSize, tagSize);
        }else if(id3v2ver == 4){
            return getApicFrameId3v24(is, maxApicFrameSize, tagSize);
        }
        // Any major version other than 2, 3 or 4 yields null.
        return null;
    }

    /**
     * Expects the stream to sit right after the major version byte, as getId3v2MajorVersion leaves
     * it. Returns -1 when fewer than 4 size bytes can be read.
     */
    public static long getTagSize( InputStream is) throws IOException {
        for(int i=0;i<2;i++){ //first eat the revision and flags bytes
            is.read();
        }
        byte [] size = new byte[4];

        int read = is.read( size );

        if( read != 4 ){
            return -1;
        }
        return getSizeSyncSafe( size );
    }

    public static int getSizeSyncSafe( byte[] size ){
        int high, middle, result;
        high = (size[0]&0xff);
        high &= 7;
        high <<= 5;
        high |= ((size[1]&0xff)>>2);

        result = (size[0]&0xff)>>3 << 24;
        result |= (high<<16);

        middle = (size[1]&0xff);
        middle &= 3;
        middle <<= 6;
        middle |= ((size[2]&0xff)>>1);

        result |= (middle<<8);


        result |= (((size[2]&0xff)&1)<<7 | size[3]&0xff);
        return result;
    }

    enum Id3Version{
        V22, V23, V24
    }

    /** ID3v2.2: looks for the PIC frame id, reads its 3 byte size, encoding, image format and description,
     * then returns the remaining frame data. */
    public static byte[] getPicFrameId3v22(InputStream is, long maxApicFrameSize, long tagSize ) throws IOException, ApicFrameTooBigException, MalformedTagException {
        byte [] pic = new byte[]{0x50, 0x49, 0x43};

        int matched = 0;
        int numRead = 0;
        int b;
        while( (b=is.read()) != -1 && numRead < tagSize ){ // look for pic frame
                                          // beware of looking outside ID3 boundary
            if( b == pic[matched]){
                matched++;
            }else{
                // The byte may begin the next match, as in "PPIC".
                matched = b == pic[0] ? 1 : 0;
            }

            if( matched == pic.length){
                break;
            }
            numRead += 1;
        }

        if(matched != pic.length){
            return null;
        }

        byte[] frameSizeBytes = new byte[3];

        if(is.read(frameSizeBytes) != 3){
            return null;
        }

        // Three-byte big-endian size, e.g. bytes 0x00 0x12 0x34 give 0x1234 = 4660.
        int frameSize = ( ( frameSizeBytes[0] & 0xff)<<16 ) | ( ( frameSizeBytes[1] &0xff)<<8) | (frameSizeBytes[2]&0xff);

        // The limit is checked before any body bytes are read, so an oversized frame throws
        // instead of returning null.
        if(frameSize > maxApicFrameSize){
            throw new ApicFrameTooBigException();
        }
        int descriptionEncoding = is.read(); // read description encoding

        if(descriptionEncoding == -1){
            return null;
        }

        if(is.read(frameSizeBytes) != 3){ //another 3 bytes for image format for example 'JPG'
            return null;
        }

        b = is.read();    // read picture type
        if(b == -1){
            return null;
        }

        // The encoding byte, the 3 byte image format and the picture type come before the
        // description.
        int dataOffset = 5
                + readDescription( Id3Version.V22, is, frameSize, 5, descriptionEncoding, null );

        if(dataOffset > frameSize){
            return null;
        }

        // The picture bytes are whatever remains of the frame after the header fields counted in
        // dataOffset.
        byte[] bytes = new byte[ frameSize-dataOffset ];

        // A stream may return fewer bytes than asked for, so read until the array is full.
        int read = IOUtils.read(is, bytes);

        if(read != bytes.length){
            return null;
        }

        return bytes;
    }

    public static byte[] getApicFrameId3v23(InputStream is, long maxApicFrameSize, long tagSize ) throws IOException, ApicFrameTooBigException, MalformedTagException {

        byte[] apic  = new byte[]{ 0x41, 0x50, 0x49, 0x43}; //APIC

        int matched = 0;
        int numRead = 0;
        int b;

        // The scan is bounded by tagSize, so matching stops at the end of the tag and does not run
        // into the audio frames.
        while( (b=is.read()) != -1 && numRead < tagSize ){
            if( b == apic[matched]){
                matched++;
            }else{
                // The byte may begin the next match, as in "AAPIC".
                matched = b == apic[0] ? 1 : 0;
            }
            if( matched == apic.length ){ break;}
            numRead += 1;
        }

        if(matched != apic.length){
            return null;
        }

        byte frameSizeBytes[] = new byte[4];

        if(is.read(frameSizeBytes) != 4){
            return null;
        }

        // ID3v2.3 frame sizes are plain 32-bit big-endian, e.g. 0x00 0x00 0x10 0x00 gives 4096.
        int frameSize;
        frameSize = ( frameSizeBytes[0] & 0xff) << 24;
        frameSize |= ( frameSizeBytes[1] & 0xff) << 16;
        frameSize |= ( frameSizeBytes[2] & 0xff) << 8;
        frameSize |= frameSizeBytes[3] & 0xff;

        byte[] flags = new byte[2];
        if(is.read(flags, 0 ,2 ) != 2 ){
            return null;
        }

        if(frameSize > maxApicFrameSize){
            throw new ApicFrameTooBigException();
        }

        b = is.read();    // read description encoding
        if(b == -1){
            return null;
        }
        byte descriptionEncoding = (byte)b;

        // dataOffset counts frame body bytes already consumed: the encoding byte, the MIME type
        // with its zero terminator, the picture type byte, then the description.
        int dataOffset = 1 /* textEncoding as byte */
                       + readMimeType( is, null );

        if(is.read() == -1){ // that picture type one byte
            return null;
        }
        dataOffset += 1;

        dataOffset += readDescription(Id3Version.V23, is, frameSize, dataOffset, descriptionEncoding, null);

        // A header that claims more bytes than the frame holds yields null instead of a negative
        // array size.
        if(dataOffset > frameSize){
            return null;
        }

        byte[] bytes = new byte[ frameSize-dataOffset ];
        // A stream may return fewer bytes than asked for, so read until the array is full.
        int read = IOUtils.read(is, bytes);

        if(read != bytes.length){
            return null;
        }

        return bytes;
    }

    /** id3v2.4 is read like id3v2.3, except that the frame size is syncsafe */
    public static byte[] getApicFrameId3v24(InputStream is, long maxApicFrameSize, long tagSize ) throws IOException, ApicFrameTooBigException, MalformedTagException {

        byte[] apic  = new byte[]{0x41, 0x50, 0x49, 0x43}; //APIC

        int matched = 0;
        int numRead = 0;
        int b;
        while( (b=is.read()) != -1 && numRead < tagSize ){
            if( b == apic[matched]){
                matched++;
            }else{
                // The byte may begin the next match, as in "AAPIC".
                matched = b == apic[0] ? 1 : 0;
            }
            if( matched == apic.length ){ break;}
            numRead += 1;
        }

        if(matched != apic.length){
            return null;
        }

        byte[] frameSizeBytes = new byte[4];

        if(is.read(frameSizeBytes) != 4){
            return null;
        }

        // Unlike v2.3, the v2.4 frame size goes through the same decoding as the tag header size.
        int frameSize = getSizeSyncSafe( frameSizeBytes );

        byte[] flags = new byte[2];
        if(is.read(flags, 0 ,2 ) != 2 ){
            return null;
        }
        if(frameSize > maxApicFrameSize){
            throw new ApicFrameTooBigException();
        }

        b = is.read();    // read description encoding
        if(b == -1){
            return null;
        }
        byte descriptionEncoding = (byte)b;

        int dataOffset = 1 /* textEncoding as byte */
                + readMimeType( is, null );

        if(is.read() == -1){ // that picture type one byte
            return null;
        }
        dataOffset += 1;

        dataOffset += readDescription(Id3Version.V24, is, frameSize, dataOffset, descriptionEncoding, null);

        if(dataOffset > frameSize){
            return null;
        }

        byte[] bytes = new byte[ frameSize-dataOffset ];
        // A stream may return fewer bytes than asked for, so read until the array is full.
        int read = IOUtils.read(is, bytes);

        if(read != bytes.length){
            return null;
        }

        return bytes;
    }

    /**
     * Reads the description up to its terminator and returns the number of bytes read, the
     * terminator included. Throws MalformedTagException if the description would exceed the frame
     * bytes left after dataOffset, or reaches 64 bytes in v2.2.
     */
    private static int readDescription(Id3Version version, InputStream is, int frameSize, int dataOffset, int descriptionEncoding, String ignored) throws IOException, MalformedTagException {
        List<Byte> buffer = new ArrayList<>();

        int zeroCount = 0;
        int descLength = 0;
        int b;
        while( ( b=is.read() ) != -1 ){
            buffer.add((byte)b);
            if(b==0){
                zeroCount++;
            }

            descLength++;

            // Encodings 0 and 3 end at the first zero byte, and the UTF-16 encodings 1 and 2 at two
            // zero bytes that make up one character. The byte that ends the loop is counted in
            // descLength, as it belongs to the frame's header.
            if( ( ( descriptionEncoding == 0 || descriptionEncoding == 3 ) && zeroCount == 1 ) || ( ( descriptionEncoding == 1 || descriptionEncoding == 2 ) && b == 0 && descLength % 2 == 0 && buffer.get( descLength - 2 ) == 0 ) ){
                break;
            }

            if(descLength > frameSize - dataOffset){
                throw new MalformedTagException();
            }

            if(version.equals(Id3Version.V22) && descLength == 64) //spec says max 64 chars
                throw new MalformedTagException();
        }
        return descLength;
    }

    /**
     * Consumes the zero-terminated MIME type and returns the bytes read, including the terminator.
     * For example, "image/jpeg" plus its zero gives 11. Stops early at end of stream.
     */
    private static int readMimeType( InputStream is, String ignored ) throws IOException {
        int t;
        int numOfRead = 0;
        while( ( t = is.read() ) != -1 ){
            numOfRead += 1;
            if(t==0){
                break;
            }
        }

        return numOfRead;
    }

    /** Skips to the "ID3" marker and returns the major version byte following it, or -1 if not found. */
    public static int getId3v2MajorVersion( InputStream is)throws IOException{
        // The marker is searched for anywhere in the stream, not only at offset 0. The returned
        // version is the raw byte, 0 to 255.
        byte[] id3 = new byte[]{0x49, 0x44, 0x33};

        int matched = 0;
        int b;
        while( (b=is.read()) != -1 ){

            if( b == id3[matched]){
                matched++;
            }else{
                // The byte may begin the next match, as in "IID3".
                matched = b == id3[0] ? 1 : 0;
            }

            if( matched == id3.length){
                break;
            }
        }
        if(matched != id3.length){
            return -1;
        }

        int version;
        if((b=is.read()) != -1){
            version = b;
        }else {
            return -1;
        }
        return version;
    }

}
