/*
 * Stores one photo per numeric caller id as a JPEG in app files and reads back that JPEG or an
 * older PNG for the same id. Picked images are decoded down to at most 1200 pixels on the long
 * side before saving.
 */
package tech.ixleren.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class CallerPhoto {
    private static File file(Context c, String n) { return new File(c.getFilesDir(), "caller-photo-" + n + ".jpg"); }
    private static File legacy(Context c, String n) { return new File(c.getFilesDir(), "caller-photo-" + n + ".png"); }
    /**
     * Only 1 to 24 ASCII digits pass, so the id adds nothing but digits to a file name.
     */
    static boolean valid(String n) { return n != null && n.matches("[0-9]{1,24}"); }
    /**
     * Uses the PNG name only when no JPEG exists, and returns null if neither file decodes.
     */
    static Bitmap read(Context c, String n) { if (!valid(n)) return null; File f = file(c, n); if (!f.isFile()) f = legacy(c, n); return BitmapFactory.decodeFile(f.getPath()); }
    static void remove(Context c, String n) { if (valid(n)) { new AtomicFile(file(c, n)).delete(); new AtomicFile(legacy(c, n)).delete(); } }
    static Bitmap decode(Context c, Uri src) throws IOException {
        if (Build.VERSION.SDK_INT >= 28) return ImageDecoder.decodeBitmap(ImageDecoder.createSource(c.getContentResolver(), src), (d, info, s) -> {
            // The factor never exceeds 1, so small images keep their size; 4000×3000 gives f = 0.3
            // and decodes at 1200×900.
            int w = info.getSize().getWidth(), h = info.getSize().getHeight(); float f = Math.min(1f, 1200f / Math.max(w, h));
            d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); d.setTargetSize(Math.max(1, Math.round(w*f)), Math.max(1, Math.round(h*f)));
        });
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        try (InputStream in = c.getContentResolver().openInputStream(src)) { BitmapFactory.decodeStream(in, null, options); }
        if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("Invalid photo");
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1200) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // A second stream is needed because the bounds pass consumed the first.
        Bitmap bitmap; try (InputStream in = c.getContentResolver().openInputStream(src)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
        if (bitmap == null) throw new IOException("Invalid photo"); return bitmap;
    }
    static void save(Context c, String n, Bitmap bitmap) throws IOException {
        if (!valid(n)) throw new IOException("Invalid caller");
        AtomicFile target = new AtomicFile(file(c, n));
        FileOutputStream out = target.startWrite();
        // The old photo is replaced only on finishWrite; any failure rolls the write back and
        // rethrows, keeping the previous file.
        try { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) throw new IOException("Invalid photo"); target.finishWrite(out); }
        catch (IOException | RuntimeException failure) { target.failWrite(out); throw failure; }
    }
}
