/*
 * Holds one audio file's tag values as a Room entity and converts them between jaudiotagger Tags,
 * AudioFiles and Android Bundles. FromAudioFile and FromTag read values from a file's tag,
 * FromBundle reads edited values, and Merge overlays one set on another, with null meaning unset.
 * ToTag and ToId3v1Tag then build a fresh tag from the non-empty fields. Bundles carry only the
 * text fields and the art MIME type, never the art bytes.
 */
package com.dordelix.mp3tagedit;

import android.net.Uri;
import android.os.Bundle;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.dordelix.mp3tagedit.rearchitectured.data.UriTypeConverter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

@Entity
public class Mp3Meta {
    /**
     * With autoGenerate, an id of 0 means unset and Room assigns one on insert; every factory
     * method here leaves it at 0.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Text fields default to "" while albumArt, uri and audioType start null; ToTag and ToId3v1Tag
     * call isEmpty on text fields, so those fields must be non-null there.
     */
    public String filepath = "";
    public String albumArtMimeType = "";

    /**
     * Raw image bytes; null means no artwork, and ToTag then adds none.
     */
    public byte[] albumArt;

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String track = "";
    public String composer = "";
    public String publisher = "";
    public String lyrics = "";
    /**
     * Stored through UriTypeConverter because Room has no built-in column type for Uri.
     */
    @TypeConverters(UriTypeConverter.class) public Uri uri;
    public String audioType;

    /**
     * Bundle.getString gives null for a missing key, so absent keys become null fields. Merge then
     * treats those fields as unset. albumArt, uri, filepath and audioType are not read and stay
     * null, so Merge keeps the other side's.
     */
    public static Mp3Meta FromBundle(Bundle b) {
        Mp3Meta out = new Mp3Meta();

        out.title = b.getString("title");
        out.artist = b.getString("artist");
        out.album = b.getString("album");
        out.year = b.getString("year");
        out.composer = b.getString("composer");
        out.publisher = b.getString("publisher");
        out.lyrics = b.getString("lyrics");
        out.track = b.getString("track");
        out.albumArtMimeType = b.getString("albumArtMimeType");
        out.filepath = null;

        return out;
    }

    /**
     * A null tag returns the defaults: empty strings, no art and an empty MIME type.
     */
    public static Mp3Meta FromTag(Tag t) {
        Mp3Meta out = new Mp3Meta();

        if (t == null) {
            return out;
        }

        out.title = t.getFirst(FieldKey.TITLE);
        out.artist = t.getFirst(FieldKey.ARTIST);
        out.album = t.getFirst(FieldKey.ALBUM);
        out.year = t.getFirst(FieldKey.YEAR);
        out.composer = t.getFirst(FieldKey.COMPOSER);
        out.publisher = t.getFirst(FieldKey.RECORD_LABEL);
        out.lyrics = t.getFirst(FieldKey.LYRICS);
        out.track = t.getFirst(FieldKey.TRACK);

        Artwork albumArt = t.getFirstArtwork();
        out.albumArt = albumArt == null ? null : albumArt.getBinaryData();
        // The MIME type is empty when there is no art, matching the field default.
        out.albumArtMimeType = albumArt == null ? "" : albumArt.getMimeType();

        return out;
    }

    /**
     * Field by field, b wins unless its value is null. For example, a.title "X" and b.title null
     * give "X", but b.title "" gives "". The MIME type comes from the side whose album art is kept.
     * id is not copied and stays 0.
     */
    public static Mp3Meta Merge(Mp3Meta a, Mp3Meta b) {
        Mp3Meta out = new Mp3Meta();
        out.title = b.title == null ? a.title : b.title;
        out.artist = b.artist == null ? a.artist : b.artist;
        out.album = b.album == null ? a.album : b.album;
        out.year = b.year == null ? a.year : b.year;
        out.composer = b.composer == null ? a.composer : b.composer;
        out.publisher = b.publisher == null ? a.publisher : b.publisher;
        out.lyrics = b.lyrics == null ? a.lyrics : b.lyrics;
        out.track = b.track == null ? a.track : b.track;
        out.albumArt = b.albumArt == null ? a.albumArt : b.albumArt;
        out.albumArtMimeType = b.albumArt == null ? a.albumArtMimeType : b.albumArtMimeType;
        out.audioType = b.audioType == null ? a.audioType : b.audioType;
        out.filepath = b.filepath == null ? a.filepath : b.filepath;
        out.uri = b.uri == null ? a.uri : b.uri;
        return out;
    }

    public static Mp3Meta FromAudioFile(AudioFile af) {
        Tag tag = af.getTag();

        if (tag == null || tag instanceof AbstractID3v1Tag) {
        }

        Mp3Meta meta = FromTag(tag);
        // Sets the extension and absolute path, which FromTag cannot read from the tag alone.
        meta.audioType = af.getExt();
        meta.filepath = af.getFile().getAbsolutePath();
        return meta;
    }

    /**
     * Writes exactly the keys FromBundle reads, so a round trip keeps only the text fields and the
     * MIME type; album art, uri, filepath and audioType are dropped.
     */
    public static Bundle ToBundle(Mp3Meta meta) {
        Bundle b = new Bundle();
        b.putString("title", meta.title);
        b.putString("artist", meta.artist);
        b.putString("album", meta.album);
        b.putString("year", meta.year);
        b.putString("composer", meta.composer);
        b.putString("publisher", meta.publisher);
        b.putString("lyrics", meta.lyrics);
        b.putString("track", meta.track);
        b.putString("albumArtMimeType", meta.albumArtMimeType);
        return b;
    }

    /**
     * Keeps only title, artist, album and year; composer, publisher, lyrics, track and art are not
     * written. Empty fields are left unset.
     */
    public static Tag ToId3v1Tag(Mp3Meta meta) {
        ID3v1Tag nt = new ID3v1Tag();
        if (!meta.title.isEmpty()) nt.setTitle(meta.title);
        if (!meta.artist.isEmpty()) nt.setArtist(meta.artist);
        if (!meta.album.isEmpty()) nt.setAlbum(meta.album);
        if (!meta.year.isEmpty()) nt.setYear(meta.year);
        return nt;
    }

    /**
     * Instantiates tagType reflectively, so it needs an accessible no-arg constructor or throws
     * IllegalAccessException or InstantiationException. Only non-empty fields are set; for
     * example, title "" and artist "A" yield a tag with just ARTIST. A null text field throws
     * NullPointerException at its isEmpty check.
     */
    public static Tag ToTag(Mp3Meta meta, Class<? extends Tag> tagType) throws FieldDataInvalidException, IllegalAccessException, InstantiationException {
        Tag nt = tagType.newInstance();
        if (!meta.title.isEmpty()) nt.setField(FieldKey.TITLE, meta.title);
        if (!meta.artist.isEmpty()) nt.setField(FieldKey.ARTIST, meta.artist);
        if (!meta.album.isEmpty()) nt.setField(FieldKey.ALBUM, meta.album);
        if (!meta.year.isEmpty()) nt.setField(FieldKey.YEAR, meta.year);
        if (!meta.composer.isEmpty()) nt.setField(FieldKey.COMPOSER, meta.composer);
        if (!meta.publisher.isEmpty()) nt.setField(FieldKey.RECORD_LABEL, meta.publisher);
        if (!meta.lyrics.isEmpty()) nt.setField(FieldKey.LYRICS, meta.lyrics);
        if (!meta.track.isEmpty()) nt.setField(FieldKey.TRACK, meta.track);
        // Art is attached only when bytes exist, paired with the stored MIME type, which may be
        // empty.
        if ( meta.albumArt != null ) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(meta.albumArt);
            artwork.setMimeType(meta.albumArtMimeType);
            nt.setField(artwork);
        }
        return nt;
    }

    /**
     * Joins the fields with commas, showing art as its byte length or as nothing when absent; null
     * fields print as "null".
     */
    @Override
    public String toString() {
        return  "{" +
                title + ',' +
                artist + ',' +
                album + ',' +
                year + ',' +
                composer + ',' +
                publisher + ',' +
                lyrics + ',' +
                track + ',' +
                filepath + ',' +
                albumArtMimeType + ',' +
                (albumArt != null ? albumArt.length : "") + ',' +
                uri + ',' +
                audioType +
                '}';
    }
}
