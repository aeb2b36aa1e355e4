/*
 * Feeds LyricLoadHelper files written to a JUnit temporary folder and records what its listener
 * receives: the sentence list and the text flag from onLyricLoaded, and each sentence index from
 * onLyricSentenceChanged. The tests cover timed lyrics, plain text and a missing file.
 */
package com.talromex.kuqi.lrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talromex.kuqi.controller.model.LyricSentence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LyricLoadHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null until onLyricLoaded runs, which is how the missing-file test sees that no lyric
     * was reported.
     */
    private List<LyricSentence> loaded;
    private boolean loadedAsText;
    /**
     * Collects indexes in call order; the timed test compares the whole list as text.
     */
    private final List<Integer> changes = new ArrayList<Integer>();

    private LyricLoadHelper helper() {
        LyricLoadHelper helper = new LyricLoadHelper();
        helper.setLyricListener(new LyricLoadHelper.LyricListener() {
            @Override
            public void onLyricLoaded(List<LyricSentence> lyric, int indexOfSong, boolean isTXT) {
                loaded = lyric;
                loadedAsText = isTXT;
            }

            @Override
            public void onLyricSentenceChanged(int indexOfCurSentence, boolean isTXT) {
                changes.add(indexOfCurSentence);
            }
        });
        return helper;
    }

    private String file(String text) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void timedFileGivesSortedSentencesAndTheSentenceOfEachTime() throws Exception {
        LyricLoadHelper helper = helper();
        // The [ti:] tag gives no sentence, and the line with two timestamps gives one sentence per
        // time, so three sentences come back sorted by start: 1000, 5500 and 9000 ms.
        assertTrue(helper.loadLyric(file("[ti:Song]\n[00:05.50]second\n[00:01.00][00:09.00]first and last\n")));
        assertFalse(loadedAsText);
        assertEquals(3, loaded.size());
        assertEquals(1000, loaded.get(0).getStartTime());
        assertEquals("second", loaded.get(1).getContentText());
        assertEquals(9000, loaded.get(2).getStartTime());

        // Trace: 500 ms comes before the first sentence and reports nothing; 5600 ms falls in
        // sentence 1; 5700 ms is still sentence 1, so there is no second report; 12000 ms is past
        // 9000, so sentence 2.
        helper.notifyTime(500);
        helper.notifyTime(5600);
        helper.notifyTime(5700);
        helper.notifyTime(12000);
        assertEquals("[1, 2]", changes.toString());
    }

    @Test
    public void plainTextIsUntimedAndIgnoresTime() throws Exception {
        LyricLoadHelper helper = helper();
        // The empty middle line is dropped, which leaves two sentences.
        helper.loadLyric(file("line one\n\nline two\n"));
        assertTrue(loadedAsText);
        assertEquals(2, loaded.size());
        helper.notifyTime(60000);
        assertTrue(changes.isEmpty());
    }

    @Test
    public void missingFileReportsNoLyric() {
        // A missing path returns false without calling the listener.
        assertFalse(helper().loadLyric(new File(folder.getRoot(), "none.lrc").getPath()));
        assertNull(loaded);
    }
}
