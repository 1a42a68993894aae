package com.quavirex.sporty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: MainActivity under Robolectric with a VIEW intent for -Dpdf=FILE.
 * Prints what the screen shows and writes it, at full length, to target/screen.png.
 * Run only when asked: mvn -q test -Dtest=Launch -Dpdf=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws IOException {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("pdf"))));
        View d = Robolectric.buildActivity(MainActivity.class, i).setup().get().getWindow().getDecorView();
        System.out.print(screen(d));
        // the screen laid out at its content's full height, so that no page is scrolled off
        int w = d.getWidth();
        d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        d.layout(0, 0, w, d.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(w, d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    // a line a visible view: a TextView's text, an ImageView's bitmap as WxH
    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            return b.getWidth() + "x" + b.getHeight() + "\n";
        }
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) s.append(screen(((ViewGroup) v).getChildAt(k)));
        return s.toString();
    }
}
