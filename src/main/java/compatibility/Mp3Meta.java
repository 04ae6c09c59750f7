/*
 * Holds an MP3's common text tags, album art and file path as plain public fields, bridging to
 * jaudiotagger tags both ways. FromTag and FromAudioFile read a tag into a new instance, Merge
 * overlays one instance on another, and ToTag or ToId3v1Tag build a new tag from an instance,
 * writing only the non-empty text fields.
 */
package compatibility;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class Mp3Meta {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String publisher;
    public String lyrics;
    public String track;
    public byte[] albumArt;
    public String albumArtMimeType;
    public String filepath;
    public int id;

    public static Mp3Meta FromAudioFile(AudioFile file) {
        // getTagOrCreateDefault means a file without a tag still gives an instance, read from a
        // default tag.
        Mp3Meta ret = FromTag(file.getTagOrCreateDefault());
        ret.filepath = file.getFile().getAbsolutePath();
        return ret;
    }

    public static Mp3Meta FromTag(Tag tag) {
        Mp3Meta meta = new Mp3Meta();
        meta.title = tag.getFirst(FieldKey.TITLE);
        meta.artist = tag.getFirst(FieldKey.ARTIST);
        meta.album = tag.getFirst(FieldKey.ALBUM);
        meta.year = tag.getFirst(FieldKey.YEAR);
        meta.composer = tag.getFirst(FieldKey.COMPOSER);
        meta.publisher = tag.getFirst(FieldKey.RECORD_LABEL);
        meta.lyrics = tag.getFirst(FieldKey.LYRICS);
        meta.track = tag.getFirst(FieldKey.TRACK);
        Artwork art = tag.getFirstArtwork();
        // The artwork bytes come from the first picture only; any further pictures in the tag are
        // not carried over.
        meta.albumArt = art == null ? null : art.getBinaryData();
        // With no artwork, the MIME type is "" rather than null. Merge takes the MIME type from the
        // side whose artwork it keeps.
        meta.albumArtMimeType = art == null ? "" : art.getMimeType();

        return meta;
    }

    /**
     * Field by field, a non-null value in other wins over self. Empty strings count as set. The
     * MIME type comes from the side whose artwork is kept. id is not copied and stays 0.
     */
    public static Mp3Meta Merge(Mp3Meta self, Mp3Meta other) {
        Mp3Meta ret = new Mp3Meta();
        ret.title = other.title == null ? self.title : other.title;
        ret.artist = other.artist == null ? self.artist : other.artist;
        ret.album = other.album == null ? self.album : other.album;
        ret.year = other.year == null ? self.year : other.year;
        ret.composer = other.composer == null ? self.composer : other.composer;
        ret.publisher = other.publisher == null ? self.publisher : other.publisher;
        ret.lyrics = other.lyrics == null ? self.lyrics : other.lyrics;
        ret.track = other.track == null ? self.track : other.track;
        ret.albumArt = other.albumArt == null ? self.albumArt : other.albumArt;
        ret.albumArtMimeType = other.albumArt == null ? self.albumArtMimeType : other.albumArtMimeType;
        // filepath follows the same rule, so a merge keeps other's path whenever other has one.
        ret.filepath = other.filepath == null ? self.filepath : other.filepath;

        return ret;
    }

    /**
     * Requires title, artist, album and year to be non-null, since isEmpty is called on each; the
     * other fields are not carried, as only these four are set.
     */
    public static Tag ToId3v1Tag(Mp3Meta meta) {
        ID3v1Tag tag = new ID3v1Tag();
        // An empty field is left unset rather than written as an empty value.
        if(!meta.title.isEmpty()) tag.setTitle(meta.title);
        if(!meta.artist.isEmpty()) tag.setArtist(meta.artist);
        if(!meta.album.isEmpty()) tag.setAlbum(meta.album);
        if(!meta.year.isEmpty()) tag.setYear(meta.year);
        return tag;
    }

    /**
     * tagClass is instantiated reflectively, so it needs an accessible no-argument constructor;
     * every text field must be non-null because isEmpty is called on it.
     */
    public static Tag ToTag(Mp3Meta meta, Class<? extends Tag> tagClass) throws FieldDataInvalidException, IllegalAccessException, InstantiationException {
        Tag ret = tagClass.newInstance();
        if(!meta.title.isEmpty()) ret.setField(FieldKey.TITLE, meta.title);
        if(!meta.artist.isEmpty()) ret.setField(FieldKey.ARTIST, meta.artist);
        if(!meta.album.isEmpty()) ret.setField(FieldKey.ALBUM, meta.album);
        if(!meta.year.isEmpty()) ret.setField(FieldKey.YEAR, meta.year);
        if(!meta.composer.isEmpty()) ret.setField(FieldKey.COMPOSER, meta.composer);
        if(!meta.publisher.isEmpty()) ret.setField(FieldKey.RECORD_LABEL, meta.publisher);
        if(!meta.lyrics.isEmpty()) ret.setField(FieldKey.LYRICS, meta.lyrics);
        if(!meta.track.isEmpty()) ret.setField(FieldKey.TRACK, meta.track);

        // Artwork is written only when bytes are present, paired with albumArtMimeType as stored,
        // which FromTag and Merge always take from the same picture as the bytes.
        if(meta.albumArt != null) {
            Artwork art = ArtworkFactory.getNew();
            art.setBinaryData(meta.albumArt);
            art.setMimeType(meta.albumArtMimeType);
            ret.setField(art);
        }

        return ret;
    }
}
