/*
 * Indexes a PDF whose cross-reference is one Flate-compressed xref stream, then serves each page's
 * size, rotation and the raw JPEG bytes of its image. load must run first. It finds startxref in
 * the tail and decodes the xref stream into per-object offset and object-stream tables. It then
 * collects the page object numbers from the top Pages node's Kids. info and jpeg resolve objects
 * through getObj, which reads standalone objects from the source or unpacks object streams into a
 * shared cache; load, info and getObj are synchronized on the instance, and jpeg takes that lock
 * only around its object lookup.
 */
package com.quavirex.sporty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads page sizes and the embedded DCTDecode (JPEG) image bytes straight from a PDF
 * that uses a single compressed xref stream. Anything outside the handled structure
 * raises an {@link IOException} tagged with the stage that refused it:
 * L1: startxref in the file tail;
 * L2: object header;
 * L3: xref stream (no /Prev, direct /Length, optional PNG predictor);
 * L4: standalone objects and ObjStm members;
 * L5: Root to Pages to Kids, with nested page trees refused;
 * L6: MediaBox, rotation and the image XObject reference;
 * L7: DCTDecode image with direct /Length, no CMYK or DeviceGray /Decode.
 *
 * Bytes come from a {@link Src} byte source.
 */
public class PdfJpegIndex {

    /**
     * read returns the number of bytes placed at the start of buf for an absolute offset; rd
     * treats zero or a negative return as end of data, and size bounds every window read.
     */
    public interface Src { int read(long off, byte[] buf, int want) throws IOException; long size(); }

    /**
     * Filled by info: w and h are the MediaBox extent rounded, already swapped for 90 or 270
     * degree rotation; rot is normalised to 0..359; imgObj is the object number of the page's
     * first XObject entry.
     */
    public static class PageInfo { public int w, h, rot, imgObj; }

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Pattern P_LEN = Pattern.compile("/Length\\s+(\\d+)");
    /**
     * Matches an indirect length such as "/Length 12 0 R"; every stage that reads a stream length
     * refuses it, since only the direct number from P_LEN is used.
     */
    private static final Pattern P_LEN_REF = Pattern.compile("/Length\\s+\\d+\\s+\\d+\\s+R");
    private static final Pattern P_N = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern P_FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern P_SIZE = Pattern.compile("/Size\\s+(\\d+)");
    private static final Pattern P_PRED = Pattern.compile("/Predictor\\s+(\\d+)");
    private static final Pattern P_COLS = Pattern.compile("/Columns\\s+(\\d+)");
    private static final Pattern P_ROOT = Pattern.compile("/Root\\s+(\\d+)");
    private static final Pattern P_PAGES = Pattern.compile("/Pages\\s+(\\d+)");
    private static final Pattern P_ROT = Pattern.compile("/Rotate\\s+(-?\\d+)");
    private static final Pattern P_W = Pattern.compile("/W\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]");
    private static final Pattern P_INDEX = Pattern.compile("/Index\\s*\\[([\\d\\s]+)\\]");
    private static final Pattern P_STARTXREF = Pattern.compile("startxref\\s+(\\d+)");
    private static final Pattern P_KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern P_REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern P_MB = Pattern.compile(
        "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern P_XOBJ = Pattern.compile("/XObject\\s*<<([^>]*)>>");
    /**
     * Captures the object number of the first "/Name n g R" entry inside the XObject dictionary
     * text.
     */
    private static final Pattern P_XREF1 = Pattern.compile("/[^\\s/<>\\[\\]]+\\s+(\\d+)\\s+\\d+\\s+R");
    /**
     * 64 MiB cap on inflated output and on a returned JPEG length.
     */
    private static final int MAX_STREAM = 64 << 20;

    private final Src src;
    /**
     * dict is the object text before the stream or endobj keyword; ds is the absolute offset of
     * stream data, or -1 when there is none.
     */
    private static class Obj { String dict; long ds; }

    /**
     * Indexed by object number and sized to /Size by load: a positive file offset for type 1
     * entries, -1 for other listed entries, 0 for unlisted ones.
     */
    private long[] offs = new long[0];
    /**
     * For type 2 entries, the containing object stream number and the member index within it.
     */
    private int[] cmpStm = new int[0];
    private int[] cmpIdx = new int[0];
    private final HashMap<Integer, Object[]> stms = new HashMap<>(); // objNum -> {stmStr, first, offsets}
    /**
     * Page object numbers from the top Pages node's Kids, in order; page indices given to info and
     * jpeg index into this list.
     */
    private final ArrayList<Integer> kids = new ArrayList<>();
    /**
     * Kept so info can fall back to the top node's /MediaBox and /Rotate.
     */
    private String pagesDict = "";
    private final HashMap<Integer, PageInfo> pc = new HashMap<>();

    public PdfJpegIndex(Src s) { src = s; }
    public int pageCount() { return kids.size(); }

    private byte[] rd(long o, long l) throws IOException {
        // l is an end offset, not a length, and is clamped to the source size. Example: o=100,
        // l=5000 on a 3000-byte source reads 2900 bytes.
        long end = (l > src.size()) ? src.size() : l;
        int total = (int) (end - o);
        if (total < 0) throw new IOException("bad range");
        byte[] out = new byte[total];
        int got = 0;
        while (got < total) {
            // The first read fills out directly; later partial reads go to a scratch buffer and
            // are copied in at the current fill position.
            byte[] buf = got == 0 ? out : new byte[total - got];
            int n = src.read(o + got, buf, total - got);
            if (n <= 0) break;
            if (got != 0) System.arraycopy(buf, 0, out, got, n);
            got += n;
        }
        if (got < total) throw new IOException("short read");
        return out;
    }

    /**
     * Returns the first match's group 1 as a long, or def when the pattern is absent.
     */
    private static long num(Pattern p, String s, long def) {
        Matcher m = p.matcher(s);
        return m.find() ? Long.parseLong(m.group(1)) : def;
    }

    // L2 object at an offset: dict up to "stream" or "endobj", reading a larger window if neither is found
    private Obj readObj(long o, int cap) throws IOException {
        if (cap <= 0) cap = 4096;
        long want = Math.min(src.size() - o, cap);
        if (want <= 0) throw new IOException("L2 off");
        String s = new String(rd(o, o + want), ISO_8859_1);
        int sm = s.indexOf("stream");
        int em = s.indexOf("endobj");
        // Whichever keyword comes first ends the dictionary, so an object without a stream stops
        // at endobj.
        int e = (sm >= 0 && (em < 0 || sm < em)) ? sm : em;
        if (e < 0) {
            // The window grows fourfold while the cap is under 128 KiB and ends before the source
            // does: 1024 becomes 4096, 16384, 65536, then 262144, after which a miss throws.
            if (cap < (128 << 10) && o + cap < src.size()) return readObj(o, cap * 4);
            throw new IOException("L2 obj");
        }
        Obj k = new Obj();
        k.dict = s.substring(0, e);
        k.ds = -1;
        if (sm == e) {
            // Stream data starts after the 6-byte keyword and an optional CR, LF or CRLF.
            int ds = sm + 6;
            if (ds < s.length() && s.charAt(ds) == '\r') ds++;
            if (ds < s.length() && s.charAt(ds) == '\n') ds++;
            k.ds = o + ds;
        }
        return k;
    }

    private static byte[] inflate(byte[] b) throws IOException {
        Inflater inf = new Inflater(); // zlib
        try {
            inf.setInput(b);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(
                (int) Math.min(MAX_STREAM, Math.max(1024L, b.length * 3L)));
            byte[] tmp = new byte[16384];
            while (!inf.finished()) {
                int n = inf.inflate(tmp);
                // A pass with no output while the inflater wants more input or a dictionary ends
                // the loop, returning the partial output instead of spinning.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                bo.write(tmp, 0, n);
                // Checked after each chunk, so output can pass MAX_STREAM by under one 16 KiB
                // chunk before the throw.
                if (bo.size() > MAX_STREAM) throw new IOException("inflate size");
            }
            return bo.toByteArray();
        } catch (DataFormatException fe) {
            throw new IOException("inflate: " + fe.getMessage());
        } finally {
            inf.end();
        }
    }

    // L3 PNG-style predictor: undo the row filters on rows of cols+1 bytes
    private static byte[] unpredict(byte[] b, int cols) {
        // Each row is one filter-type byte then cols data bytes, one byte per pixel; a trailing
        // partial row is dropped.
        int stride = cols + 1;
        int rows = b.length / stride;
        byte[] out = new byte[rows * cols];
        for (int y = 0; y < rows; y++) {
            int base = y * stride;
            int f = b[base] & 0xff;
            for (int x = 0; x < cols; x++) {
                int cur = b[base + 1 + x] & 0xff;
                int a = x > 0 ? out[y * cols + x - 1] & 0xff : 0;
                int up = y > 0 ? out[(y - 1) * cols + x] & 0xff : 0;
                int c = (y > 0 && x > 0) ? out[(y - 1) * cols + x - 1] & 0xff : 0;
                int val = cur;
                // 0 none, 1 left, 2 up, 3 average of left and up, any other type Paeth; neighbours
                // come from decoded output and count as 0 outside the grid. Example: filter 2 with
                // up=0x10 and cur=0x05 gives 0x15.
                switch (f) {
                    case 0: break;
                    case 1: val += a; break;
                    case 2: val += up; break;
                    case 3: val += (a + up) >> 1; break;
                    default: {
                        int p = a + up - c;
                        int pa = Math.abs(p - a);
                        int pb = Math.abs(p - up);
                        int pc = Math.abs(p - c);
                        val += (pa <= pb && pa <= pc) ? a : (pb <= pc ? up : c);
                    }
                }
                // The byte cast keeps the sum modulo 256.
                out[y * cols + x] = (byte) val;
            }
        }
        return out;
    }

    /**
     * Only type 1 entries have an offset here; used to locate an object stream.
     */
    private long offOf(int n) throws IOException {
        if (n < 0 || n >= offs.length || offs[n] <= 0) throw new IOException("L4 obj " + n);
        return offs[n];
    }

    // L4 objects: standalone or ObjStm members
    private synchronized Obj getObj(int n, int cap) throws IOException {
        if (n >= 0 && n < offs.length && offs[n] > 0) return readObj(offs[n], cap);
        if (n < 0 || n >= cmpStm.length || cmpStm[n] <= 0) throw new IOException("L4 obj " + n);
        int sn = cmpStm[n];
        int idx = cmpIdx[n];
        Object[] st = stms.get(sn);
        // First use of an object stream reads its dictionary, inflates its data and caches the
        // text, /First and member offsets, so later members reuse one decode.
        if (st == null) {
            Obj stm = readObj(offOf(sn), 1024);
            String sd = stm.dict;
            long Lraw = num(P_LEN, sd, 0);
            long N = num(P_N, sd, 0);
            long first = num(P_FIRST, sd, 0);
            if (stm.ds < 0 || Lraw == 0 || N == 0 || P_LEN_REF.matcher(sd).find())
                throw new IOException("L4 objstm");
            String str = new String(inflate(rd(stm.ds, stm.ds + Lraw)), ISO_8859_1);
            if (first < 0 || first > str.length() || N < 0 || N > str.length())
                throw new IOException("L4 objstm");
            // The header before /First holds pairs of object number and offset; only the offsets,
            // at odd positions, are kept, relative to /First.
            String[] hd = str.substring(0, (int) first).trim().split("\\s+");
            if (N > hd.length / 2) throw new IOException("L4 objstm");
            int[] ofsArr = new int[(int) N];
            for (int q = 0; q < N; q++) {
                ofsArr[q] = Integer.parseInt(hd[q * 2 + 1]);
                if (ofsArr[q] < 0 || ofsArr[q] > str.length() - first) throw new IOException("L4 objstm");
            }
            st = new Object[]{str, (int) first, ofsArr};
            stms.put(sn, st);
        }
        String str = (String) st[0];
        int first = (Integer) st[1];
        int[] ofsArr = (int[]) st[2];
        if (idx < 0 || idx >= ofsArr.length) throw new IOException("L4 idx");
        int start = first + ofsArr[idx];
        // A member runs to the next member's start, or to the stream end for the last one.
        // Example: first=20, offsets {0, 35} makes member 0 span 20..55.
        int end = idx + 1 < ofsArr.length ? first + ofsArr[idx + 1] : str.length();
        if (start > end) throw new IOException("L4 idx");
        Obj r = new Obj();
        r.dict = str.substring(start, end);
        r.ds = -1;
        return r;
    }

    // L1-L3: tail -> startxref -> single Flate xref stream (classic xref tables are refused)
    public synchronized void load() throws IOException {
        long sz = src.size();
        // Only the last 1100 bytes are searched, and the last startxref found there wins.
        byte[] tail = rd(Math.max(0, sz - 1100), sz);
        Matcher sm = P_STARTXREF.matcher(new String(tail, ISO_8859_1));
        long so = -1;
        while (sm.find()) so = Long.parseLong(sm.group(1));
        if (so < 0) throw new IOException("L1 startxref");
        Obj xo = readObj(so, 1024);
        String d = xo.dict;
        if (d.indexOf("/XRef") < 0 || xo.ds < 0) throw new IOException("L3 classic xref");
        if (d.indexOf("/Prev") >= 0) throw new IOException("L3 prev");
        if (P_LEN_REF.matcher(d).find()) throw new IOException("L3 len");
        long Lx = num(P_LEN, d, 0);
        Matcher wm = P_W.matcher(d);
        if (!wm.find() || Lx == 0) throw new IOException("L3 W");
        int w1 = Integer.parseInt(wm.group(1));
        int w2 = Integer.parseInt(wm.group(2));
        int w3 = Integer.parseInt(wm.group(3));
        long sizeL = num(P_SIZE, d, 0);
        // /Size is bounded by the file size before it sizes the three tables below, which each
        // load replaces.
        if (sizeL < 0 || sizeL > sz) throw new IOException("L3 size");
        int size = (int) sizeL;
        Matcher im = P_INDEX.matcher(d);
        // Without /Index the stream covers objects 0 to Size-1 in one subsection.
        String[] ih = im.find() ? im.group(1).trim().split("\\s+") : new String[]{"0", String.valueOf(size)};
        long pred = num(P_PRED, d, 1);
        int cols = (int) num(P_COLS, d, 1);
        int root = (int) num(P_ROOT, d, 0);
        // Predictor values of 10 or more select PNG row filters, which need a positive /Columns.
        if (pred >= 10 && cols <= 0) throw new IOException("L3 pred");
        byte[] data = inflate(rd(xo.ds, xo.ds + Lx));
        if (pred >= 10) data = unpredict(data, cols);
        offs = new long[size];
        cmpStm = new int[size];
        cmpIdx = new int[size];
        // Each record is w1+w2+w3 bytes of big-endian fields; with w1 zero the type defaults to 1.
        long rec = (long) w1 + w2 + w3;
        int ptr = 0;
        for (int q = 0; q + 1 < ih.length; q += 2) {
            int first = Integer.parseInt(ih[q]);
            int cnt = Integer.parseInt(ih[q + 1]);
            for (int i = 0; i < cnt; i++) {
                // Records that would run past the decoded data end that subsection.
                if (ptr + rec > data.length) break;
                int t = 1;
                if (w1 > 0) {
                    t = data[ptr] & 0xff;
                }
                long f2 = 0;
                // Example with /W [1 2 1]: bytes 01 00 0F 00 give type 1, f2=15, f3=0, so
                // offs[k]=15.
                for (int j = 0; j < w2; j++) f2 = f2 * 256 + (data[ptr + w1 + j] & 0xff);
                long f3 = 0;
                for (int j = 0; j < w3; j++) f3 = f3 * 256 + (data[ptr + w1 + w2 + j] & 0xff);
                ptr += (int) rec;
                int k = first + i;
                // Out-of-range object numbers are skipped after their bytes are consumed, keeping
                // later records aligned.
                if (k < 0 || k >= size) continue;
                offs[k] = (t == 1) ? f2 : -1;
                if (t == 2) {
                    cmpStm[k] = (int) f2;
                    cmpIdx[k] = (int) f3;
                }
            }
        }
        // Root may itself be an object stream member; a missing /Root gives 0, which getObj
        // rejects unless object 0 has an offset.
        Obj ro = getObj(root, 2048);
        // L5: Root -> Pages -> Kids
        int pagesNum = (int) num(P_PAGES, ro.dict, 0);
        if (pagesNum == 0) throw new IOException("L5 pages");
        Obj po = getObj(pagesNum, 8192);
        pagesDict = po.dict;
        Matcher km = P_KIDS.matcher(po.dict);
        if (!km.find()) throw new IOException("L5 kids");
        // Only direct children of the top Pages node are collected; a child that is itself a Pages
        // node is refused later in info.
        Matcher kr = P_REF.matcher(km.group(1));
        while (kr.find()) kids.add(Integer.parseInt(kr.group(1)));
        if (kids.isEmpty()) throw new IOException("L5 nokids");
    }

    // L5 (leaf) + L6: page dict -> width/height/rotation + image obj
    public synchronized PageInfo info(int idx) throws IOException {
        // Cached results return before the range check.
        PageInfo c = pc.get(idx);
        if (c != null) return c;
        if (idx < 0 || idx >= kids.size()) throw new IOException("L5 page range");
        Obj po = getObj(kids.get(idx), 4096);
        if (po.dict.indexOf("/Kids") >= 0) throw new IOException("L5 nested");
        Matcher mb = P_MB.matcher(po.dict);
        if (!mb.find()) {
            mb = P_MB.matcher(pagesDict);
            if (!mb.find()) throw new IOException("L6 mediabox");
        }
        // The page's /Rotate overrides the top node's, default 0, then is normalised into 0..359:
        // -90 becomes 270.
        long rot = ((num(P_ROT, po.dict, num(P_ROT, pagesDict, 0)) % 360) + 360) % 360;
        Matcher xm = P_XOBJ.matcher(po.dict);
        if (!xm.find()) throw new IOException("L6 noimage");
        Matcher xr = P_XREF1.matcher(xm.group(1));
        if (!xr.find()) throw new IOException("L6 noimage");
        // Absolute corner differences, so reversed coordinates still give positive sizes.
        double w = Math.abs(Double.parseDouble(mb.group(3)) - Double.parseDouble(mb.group(1)));
        double h = Math.abs(Double.parseDouble(mb.group(4)) - Double.parseDouble(mb.group(2)));
        // Quarter turns swap the sides: MediaBox [0 0 612 792] with rotation 90 yields w=792,
        // h=612.
        if (rot == 90 || rot == 270) {
            double t = w;
            w = h;
            h = t;
        }
        PageInfo inf = new PageInfo();
        inf.w = (int) Math.round(w);
        inf.h = (int) Math.round(h);
        inf.rot = (int) rot;
        // The first named XObject is taken without checking its type; jpeg checks it.
        inf.imgObj = Integer.parseInt(xr.group(1));
        pc.put(idx, inf);
        return inf;
    }

    // L7: the embedded JPEG bytes verbatim; anything else throws
    public byte[] jpeg(int idx) throws IOException {
        // info takes the lock itself; here only the object lookup is held under it, and the stream
        // read below runs outside it.
        PageInfo inf = info(idx);
        Obj io;
        synchronized (this) {
            io = getObj(inf.imgObj, 2048);
        }
        String d = io.dict;
        if (d.indexOf("/DCTDecode") < 0 || io.ds < 0) throw new IOException("L7 not jpeg");
        // Refused if DeviceCMYK appears anywhere in the dictionary, or DeviceGray is followed by
        // /Decode.
        if (d.indexOf("DeviceCMYK") >= 0
            || Pattern.compile("DeviceGray\\s*/Decode").matcher(d).find())
            throw new IOException("L7 cmyk");
        if (P_LEN_REF.matcher(d).find()) throw new IOException("L7 len");
        long L = num(P_LEN, d, 0);
        if (L <= 0 || L > MAX_STREAM) throw new IOException("L7 len0");
        // Returns the encoded stream bytes as stored, without decoding.
        return rd(io.ds, io.ds + L);
    }
}
