/*
 * Stand-in for the app's ID3 tagger (an obfuscated library no registry serves): an MP3 file as
 * read by org.b.a.e.b_2, handing on to jaudiotagger.
 */
package org.b.a.d;

import org.jaudiotagger.audio.AudioFile;

public class d {
    public final AudioFile file;

    public d(AudioFile file) {
        this.file = file;
    }

    /** The file's tag, a new one when it has none. */
    public c a() {
        return new c(file.getTagOrCreateAndSetDefault());
    }
}
