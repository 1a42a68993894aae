/*
 * Runs MainActivity under Robolectric with native graphics on PDFs from src/test/resources, and
 * checks the text that Launch.screen makes of the content view: one WxH line per page bitmap, or
 * the refusal's message. A file arrives either through a VIEW intent, as view does, or through the
 * document pick that a start without data asks for, answered here by a faked result.
 */
package com.quavirex.sporty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static Uri pdf(String name) { return Uri.fromFile(new File("src/test/resources/" + name)); }

    private static String shown(Activity a) { return Launch.screen(a.findViewById(android.R.id.content)); }

    private static MainActivity view(String name) {
        // setup() runs onCreate through resume, and open runs inside onCreate, so the pages are
        // already added when this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, pdf(name))).setup().get();
    }

    @Test
    public void viewShowsEveryPageAtItsJpegSize() {
        MainActivity a = view("xs.pdf");
        assertEquals("120x80\n60x90\n100x100\n", shown(a));
        // content -> ScrollView -> pages: the first page, 90x60 pt, at the screen's width
        ViewGroup sv = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View p = ((ViewGroup) sv.getChildAt(0)).getChildAt(0);
        // The height comes from sw * h / w in integer pixels: on a 320 px wide screen the 90x60 pt
        // page gets 320 * 60 / 90 = 213.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels * 60 / 90, p.getHeight());
    }

    @Test
    public void launcherAsksForPdfAndShowsThePick() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.getAction());
        assertEquals("application/pdf", ask.getType());
        assertTrue(ask.hasCategory(Intent.CATEGORY_OPENABLE));
        // With no data in the intent, onCreate started the pick under PICK; receiveResult hands
        // RESULT_OK and rot.pdf to onActivityResult, which opens it.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(pdf("rot.pdf")));
        // /Rotate 90: the 120x80 and 60x90 JPEGs turned
        assertEquals("80x120\n90x60\n", shown(a));
    }

    @Test
    public void refusedFileShowsItsStage() {
        assertEquals("L3 classic xref\n", shown(view("classic.pdf")));
    }
}
