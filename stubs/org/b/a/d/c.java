/*
 * Stand-in for the app's ID3 tagger (an obfuscated library no registry serves): the tag of an
 * MP3 file, handing on to jaudiotagger.
 */
package org.b.a.d;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class c {
    public final Tag tag;

    public c(Tag tag) {
        this.tag = tag;
    }

    /** Sets the album. */
    public void a(String album) throws FieldDataInvalidException {
        tag.setField(FieldKey.ALBUM, album);
    }

    /** Sets the artist. */
    public void b(String artist) throws FieldDataInvalidException {
        tag.setField(FieldKey.ARTIST, artist);
    }
}
