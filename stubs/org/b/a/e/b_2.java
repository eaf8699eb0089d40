/*
 * Stand-in for the app's ID3 tagger (an obfuscated library no registry serves): reads and writes
 * an MP3 file's tag, handing on to jaudiotagger.
 */
package org.b.a.e;

import java.io.File;

import org.b.a.d.c;
import org.b.a.d.d;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

public class b_2 {
    public d a(File file) throws Exception {
        return new d(AudioFileIO.read(file));
    }

    /** Writes the tag into the file, in place. */
    public void a(File file, d mp3File, c tag) throws Exception {
        AudioFile audioFile = mp3File.file;
        audioFile.setFile(file);
        audioFile.setTag(tag.tag);
        audioFile.commit();
    }
}
