package com.quavirex.sporty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Shows the pages of a PDF whose pages are JPEG images, top to bottom, through {@link PdfJpegIndex}.
 * The PDF comes from a VIEW intent's Uri or, started from the launcher, from ACTION_OPEN_DOCUMENT.
 * A file that the index refuses shows its stage (L1..L7) in place of the pages.
 */
public class MainActivity extends Activity {

    static final int PICK = 1;

    /** PdfJpegIndex.Src over a file channel, read by position. */
    static class ChanSrc implements PdfJpegIndex.Src {
        private final FileChannel ch;
        private final long n;
        ChanSrc(FileChannel c) throws IOException { ch = c; n = c.size(); }
        public int read(long off, byte[] buf, int want) throws IOException {
            return ch.read(ByteBuffer.wrap(buf, 0, want), off);
        }
        public long size() { return n; }
    }

    private LinearLayout pages;
    private ParcelFileDescriptor pfd;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(pages);
        setContentView(sv);
        Uri u = getIntent().getData();
        if (u != null) open(u);
        else if (b == null) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PICK);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent d) {
        if (req == PICK && res == RESULT_OK && d != null && d.getData() != null) open(d.getData());
    }

    // index the PDF and add a view a page, or the refusal's message
    private void open(Uri u) {
        try {
            pfd = getContentResolver().openFileDescriptor(u, "r");
            PdfJpegIndex x = new PdfJpegIndex(new ChanSrc(new FileInputStream(pfd.getFileDescriptor()).getChannel()));
            x.load();
            int sw = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < x.pageCount(); i++) {
                PdfJpegIndex.PageInfo p = x.info(i);
                byte[] j = x.jpeg(i);
                Bitmap bm = BitmapFactory.decodeByteArray(j, 0, j.length);
                if (p.rot != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(p.rot);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                }
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageBitmap(bm);
                pages.addView(iv, new LinearLayout.LayoutParams(sw, sw * p.h / p.w));
            }
        } catch (IOException e) {
            pages.removeAllViews();
            TextView t = new TextView(this);
            t.setText(e.getMessage());
            pages.addView(t);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (pfd != null) pfd.close();
        } catch (IOException ignored) {
        }
    }
}
