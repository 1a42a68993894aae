/*
 * Drives PdfJpegIndex directly, with no activity, over a MainActivity.ChanSrc on a file channel.
 * It checks page counts, page sizes with rotation, the raw bytes of a page's JPEG and the message
 * of each refusal. Every index goes through load before info or jpeg is called.
 */
package com.quavirex.sporty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class PdfJpegIndexTest {

    private static final String RES = "src/test/resources/";

    private static PdfJpegIndex load(String path) throws IOException {
        PdfJpegIndex x = new PdfJpegIndex(new MainActivity.ChanSrc(new FileInputStream(path).getChannel()));
        x.load();
        return x;
    }

    private static String size(PdfJpegIndex x, int i) throws IOException {
        PdfJpegIndex.PageInfo p = x.info(i);
        // This is the page box that PageInfo holds, not the JPEG's pixel size: xs.pdf's first page
        // is 90x60 here, while its bitmap is 120x80.
        return p.w + "x" + p.h + " rot " + p.rot;
    }

    @Test
    public void pageCountAndSizes() throws IOException {
        PdfJpegIndex x = load(RES + "xs.pdf");
        assertEquals(3, x.pageCount());
        assertEquals("90x60 rot 0", size(x, 0));
        assertEquals("45x68 rot 0", size(x, 1));
        assertEquals("75x75 rot 0", size(x, 2));
    }

    @Test
    public void rotate90SwapsWidthAndHeight() throws IOException {
        PdfJpegIndex x = load(RES + "rot.pdf");
        // With /Rotate 90 the width and height come back already swapped, so MainActivity's sw * h
        // / w matches the turned bitmap.
        assertEquals("60x90 rot 90", size(x, 0));
        assertEquals("68x45 rot 90", size(x, 1));
    }

    @Test
    public void jpegIsTheEmbeddedBytes() throws IOException {
        // p2.jpg: the second page's image stream, taken raw from classic.pdf by qpdf
        assertArrayEquals(Files.readAllBytes(new File(RES + "p2.jpg").toPath()), load(RES + "xs.pdf").jpeg(1));
    }

    @Test
    public void refusals() throws IOException {
        File f = File.createTempFile("nostartxref", ".pdf");
        f.deleteOnExit();
        // A body and %%EOF with no startxref, so load fails at its first stage.
        Files.write(f.toPath(), "%PDF-1.5\n1 0 obj\n<< >>\nendobj\n%%EOF\n".getBytes("ISO-8859-1"));
        assertEquals("L1 startxref", assertThrows(IOException.class, () -> load(f.getPath())).getMessage());
        PdfJpegIndex x = load(RES + "xs.pdf");
        // Pages run 0..2, so 3 is one past the end; the refusal comes from info after load has
        // succeeded.
        assertEquals("L5 page range", assertThrows(IOException.class, () -> x.info(3)).getMessage());
        PdfJpegIndex png = load(RES + "png.pdf");
        // png.pdf loads without error, so an image that is not JPEG is refused only when jpeg is
        // called for that page.
        assertEquals("L7 not jpeg", assertThrows(IOException.class, () -> png.jpeg(0)).getMessage());
    }
}
