// Stand-in for the XMP panorama-metadata library (not served), working for real: tells whether a JPEG carries an XMP
// APP1 segment and writes a JPEG with a GPano (equirectangular, full panorama size) XMP APP1 segment right after SOI.
package com.zenvetia.xmp.library;

import android.graphics.BitmapFactory;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class JpegGenerator {
    private static final String TAG = "JpegGenerator";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0".getBytes(UTF_8);

    /** True when a segment before the image data is an APP1 (0xFFE1) that starts with the XMP namespace. */
    public static boolean hasXMPHeader(String jpegPath) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(jpegPath)))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return false;
            }
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    return false;
                }
                int marker = in.readUnsignedByte();
                while (marker == 0xFF) {
                    marker = in.readUnsignedByte();
                }
                if (marker == 0xDA || marker == 0xD9) {
                    return false;
                }
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                    continue;
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return false;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (marker == 0xE1 && length >= XMP_NAMESPACE.length
                        && Arrays.equals(Arrays.copyOf(payload, XMP_NAMESPACE.length), XMP_NAMESPACE)) {
                    return true;
                }
            }
        } catch (EOFException e) {
            return false;
        } catch (IOException e) {
            Log.v(TAG, "cannot read " + jpegPath + ": " + e);
            return false;
        }
    }

    /** Writes dstPath = SOI + GPano XMP APP1 segment + the rest of srcPath; srcPath may be dstPath. */
    public static void insertXMPHeader(String srcPath, String dstPath) {
        byte[] jpeg;
        try {
            jpeg = readAll(srcPath);
        } catch (IOException e) {
            Log.v(TAG, "cannot read " + srcPath + ": " + e);
            return;
        }
        if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            Log.v(TAG, srcPath + " is not a JPEG");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.v(TAG, "cannot read the size of " + srcPath);
            return;
        }
        byte[] packet = gpanoPacket(options.outWidth, options.outHeight).getBytes(UTF_8);
        int length = 2 + XMP_NAMESPACE.length + packet.length;
        try (OutputStream out = new FileOutputStream(dstPath)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            out.write(XMP_NAMESPACE);
            out.write(packet);
            out.write(jpeg, 2, jpeg.length - 2);
        } catch (IOException e) {
            Log.v(TAG, "cannot write " + dstPath + ": " + e);
        }
    }

    private static String gpanoPacket(int width, int height) {
        return "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
                + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                + "<GPano:UsePanoramaViewer>True</GPano:UsePanoramaViewer>"
                + "<GPano:CroppedAreaImageWidthPixels>" + width + "</GPano:CroppedAreaImageWidthPixels>"
                + "<GPano:CroppedAreaImageHeightPixels>" + height + "</GPano:CroppedAreaImageHeightPixels>"
                + "<GPano:FullPanoWidthPixels>" + width + "</GPano:FullPanoWidthPixels>"
                + "<GPano:FullPanoHeightPixels>" + height + "</GPano:FullPanoHeightPixels>"
                + "<GPano:CroppedAreaLeftPixels>0</GPano:CroppedAreaLeftPixels>"
                + "<GPano:CroppedAreaTopPixels>0</GPano:CroppedAreaTopPixels>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
    }

    private static byte[] readAll(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
