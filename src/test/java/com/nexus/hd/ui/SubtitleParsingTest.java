/*
 * Calls PlayerActivity's parseSubtitles through reflection with SRT and WebVTT text. It then
 * checks the returned SubtitleCue list: how many cues there are, their cleaned text, their start
 * times in milliseconds, and the window that matches accepts.
 */
package com.nexus.hd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nexus.hd.AppTestBase;
import com.nexus.hd.model.SubtitleCue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubtitleParsingTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private static List<SubtitleCue> parse(String raw) throws Exception {
        // The method is looked up by name and a single String parameter, so renaming it or
        // changing its signature fails every test here with NoSuchMethodException; setAccessible
        // lets the call through whatever access it has.
        Method parse = PlayerActivity.class.getDeclaredMethod("parseSubtitles", String.class);
        parse.setAccessible(true);
        // Each call builds a fresh activity but never drives its lifecycle, so the parser is
        // exercised without onCreate having run.
        return (List<SubtitleCue>) parse.invoke(Robolectric.buildActivity(PlayerActivity.class).get(), raw);
    }

    @Test
    public void parsesSrtWithBomCrlfTagsAndHoursAndWebVttMinutes() throws Exception {
        // The byte order mark before the first index, the CRLF line ends and the i tag must all
        // vanish, and the two text lines must come back joined by a plain newline.
        List<SubtitleCue> srt = parse("\uFEFF1\r\n00:00:01,000 --> 00:00:04,500\r\n<i>Hello</i>\r\nthere\r\n\r\n"
                + "2\r\n01:02:03,004 --> 01:02:05,000\r\nLater\r\n");
        assertEquals(2, srt.size());
        assertEquals("Hello\nthere", srt.get(0).text);
        // matches includes the start and excludes the end: 1,000 and 4,499 fall inside, and 4,500,
        // the end time itself, does not.
        assertTrue(srt.get(0).matches(1_000));
        assertTrue(srt.get(0).matches(4_499));
        assertFalse(srt.get(0).matches(4_500));
        // Hours are honoured: 01:02:03,004 is 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
        assertEquals(3_723_004, srt.get(1).startMs);

        List<SubtitleCue> vtt = parse("WEBVTT\n\n01:02.345 --> 01:03.000\nHola\n\n"
                + "01:04.000 --> 01:05.000 position:10% align:start\nAdiós\n");
        assertEquals(2, vtt.size());
        // The WebVTT minutes form 01:02.345 has no hours field and gives 60,000 + 2,000 + 345 =
        // 62,345 ms.
        assertEquals(62_345, vtt.get(0).startMs);
        assertEquals("Hola", vtt.get(0).text);
        // Cue settings on the timing line are not cue text.
        assertEquals("Adiós", vtt.get(1).text);
    }

    @Test
    public void dropsCuesWithABadTimeNoTextOrNoLength() throws Exception {
        // Cue 1 has a non-digit in its seconds, cue 2 is empty once its tags are stripped, and cue
        // 3 ends where it starts, so only cue 4 must survive.
        List<SubtitleCue> cues = parse("1\n00:00:0x,000 --> 00:00:02,000\nBad time\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\n<b></b>\n\n"
                + "3\n00:00:05,000 --> 00:00:05,000\nNo length\n\n"
                + "4\n00:00:06,000 --> 00:00:07,000\nKept\n");
        assertEquals(1, cues.size());
        assertEquals("Kept", cues.get(0).text);
    }
}
