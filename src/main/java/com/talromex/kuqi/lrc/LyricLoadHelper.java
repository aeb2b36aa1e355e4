/*
 * Reads a lyric file line by line into timed sentences, taken from leading time tags, and plain
 * lines, then keeps whichever kind the file has. After that it tracks which timed sentence the
 * playing time falls in. loadLyric replaces the list and reports it with the current index, while
 * notifyTime stores the time and reports only changes of index. The last time seen is kept across
 * loads, so a file loaded mid-song starts at the sentence already playing.
 */
package com.talromex.kuqi.lrc;

import com.talromex.kuqi.controller.model.LyricSentence;
import com.talromex.kuqi.utils.IOUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a lyric file: an .lrc file gives sentences timed by their [mm:ss.xx] tags; a file without
 * time tags is plain text, one untimed sentence a line. The listener hears of the loaded list and,
 * through notifyTime, of each change of the sentence being sung.
 */
public class LyricLoadHelper {

	public interface LyricListener {
		void onLyricLoaded(List<LyricSentence> lyric, int indexOfSong, boolean isTXT);

		void onLyricSentenceChanged(int indexOfCurSentence, boolean isTXT);
	}

	/**
	 * Minutes of one to three digits, seconds of one or two, and an optional fraction of up to
	 * three digits after a dot or colon, e.g. [01:02.50].
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	private LyricListener mListener;
	private List<LyricSentence> mLyric = new ArrayList<LyricSentence>();
	private boolean mIsTXT;
	/**
	 * -1 means no timed sentence has started or nothing is loaded; text lyrics use 0.
	 */
	private int mIndexOfCurSentence = -1;
	private long mCurTime;

	public void setLyricListener(LyricListener listener) {
		mListener = listener;
	}

	/**
	 * Reads the file at path; false, with a null list reported, when it can't be read.
	 */
	public boolean loadLyric(String path) {
		// Both lists are filled in one pass; which one becomes mLyric is chosen only after the
		// whole file is read.
		List<LyricSentence> timed = new ArrayList<LyricSentence>();
		List<LyricSentence> plain = new ArrayList<LyricSentence>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				parseLine(line.trim(), timed, plain);
			}
		} catch (IOException e) {
			// A failed read clears the old lyric, so notifyTime reports nothing for it.
			mLyric = new ArrayList<LyricSentence>();
			mIndexOfCurSentence = -1;
			if (mListener != null) {
				mListener.onLyricLoaded(null, -1, false);
			}
			return false;
		} finally {
			IOUtils.closeSilently(reader);
		}
		// One time tag anywhere makes the whole file timed, and its untagged lines are dropped; an
		// empty file counts as text.
		mIsTXT = timed.isEmpty();
		if (mIsTXT) {
			mLyric = plain;
		} else {
			// indexAt scans in order and stops at the first later start, so the list must be
			// ascending; lines with several tags add their times out of order.
			Collections.sort(timed, new Comparator<LyricSentence>() {
				@Override
				public int compare(LyricSentence a, LyricSentence b) {
					return Long.compare(a.getStartTime(), b.getStartTime());
				}
			});
			mLyric = timed;
		}
		// Uses the last time given to notifyTime, so a lyric loaded after playback began points at
		// the sentence already playing.
		mIndexOfCurSentence = indexAt(mCurTime);
		if (mListener != null) {
			mListener.onLyricLoaded(mLyric, mIndexOfCurSentence, mIsTXT);
		}
		return true;
	}

	private static void parseLine(String line, List<LyricSentence> timed, List<LyricSentence> plain) {
		Matcher m = TIME_TAG.matcher(line);
		List<Long> times = new ArrayList<Long>();
		int textStart = 0;
		// Only tags that follow one another from the start of the line count; the first tag found
		// after other text ends the loop, and that tag stays part of the text.
		while (m.find() && m.start() == textStart) {
			// [01:02.5] gives (1 * 60 + 2) * 1000 = 62000 ms before the fraction.
			long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
			String fraction = m.group(3);
			if (fraction != null) {
				// The fraction is padded to milliseconds: "5" becomes "500" and adds 500, while
				// "05" becomes "050" and adds 50, giving 62500 or 62050.
				ms += Long.parseLong((fraction + "00").substring(0, 3));
			}
			times.add(ms);
			textStart = m.end();
		}
		String text = line.substring(textStart).trim();
		for (Long time : times) {
			// A line such as [00:10][00:20]Hi gives one sentence per time, each with the same
			// text.
			timed.add(new LyricSentence(time, text));
		}
		// metadata such as [ti:...] is neither sung nor shown
		if (times.isEmpty() && line.length() > 0 && !line.matches("\\[[a-zA-Z]+:.*\\]")) {
			// Untimed lines keep start time 0 and their whole trimmed text.
			plain.add(new LyricSentence(0, line));
		}
	}

	/**
	 * The index of the last sentence that starts at or before time, -1 before the first one.
	 */
	private int indexAt(long time) {
		// Text lyrics have no timing, so the first line is always the current one, even when the
		// list is empty.
		if (mIsTXT) {
			return 0;
		}
		int index = -1;
		// Example: starts 0, 5000 and 9000 with time 6000 give index 1; time 9000 gives 2, since a
		// start equal to the time counts.
		for (int i = 0; i < mLyric.size() && mLyric.get(i).getStartTime() <= time; i++) {
			index = i;
		}
		return index;
	}

	/**
	 * Tells the helper the playing time in milliseconds; the listener hears when the sentence
	 * changes.
	 */
	public void notifyTime(long millisecond) {
		mCurTime = millisecond;
		// Text lyrics and an empty list never report a sentence change, but the time is still
		// stored for the next load.
		if (mLyric.isEmpty() || mIsTXT) {
			return;
		}
		int index = indexAt(millisecond);
		if (index != mIndexOfCurSentence) {
			mIndexOfCurSentence = index;
			// Seeking back before the first sentence sets -1 without telling the listener.
			if (mListener != null && index >= 0) {
				mListener.onLyricSentenceChanged(index, false);
			}
		}
	}
}
