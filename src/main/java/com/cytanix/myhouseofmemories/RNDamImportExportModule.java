/*
 * Bridges React Native to Android's media store and EXIF data, carrying a metadata string inside a
 * photo's user comment tag. export draws a source image onto white, inserts it into the gallery,
 * and writes the metadata into the saved copy after passing it through encodeToNonLossyAscii.
 * importDisplay finds a gallery image's file path, reads the tag back, reverses the escaping with
 * decodeFromNonLossyAscii and returns the text once it has been checked as JSON. importDisplay_NEW
 * reads the same tag from base64 image bytes sent from JavaScript, without decoding escapes. All
 * calls go through the static context stored by the constructor.
 */
package com.cytanix.myhouseofmemories;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RNDamImportExportModule extends ReactContextBaseJavaModule {
    /**
     * Static, so it is shared by every instance; each constructor overwrites it, and the methods
     * use whichever context was set last.
     */
    private static ReactApplicationContext reactContext;
    private static final String TAG = "RNDamImportExportModule";
    /**
     * Four hex digits, as encodeToNonLossyAscii writes them, or three, as it wrote them for chars below
     * 0x1000 before it padded them; a hex digit after the escape is text.
     */
    private static final Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{3,4})");
    /**
     * Matches a backslash and exactly three octal digits, the form encodeToNonLossyAscii gives
     * chars 128 to 255 (0200 to 0377).
     */
    private static final Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");
    RNDamImportExportModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName(){
        return "RNDamImportExport";
    }

    @ReactMethod
    public void showMessage(){
        Toast.makeText(reactContext, "Native is working!", Toast.LENGTH_LONG).show();
    }

    /**
     * Formats one log line such as "Make : X\n"; an absent tag yields the text "null", since
     * string concatenation renders a null reference that way.
     */
    private String getTagString(String tag, ExifInterface exif) {
        return(tag + " : " + exif.getAttribute(tag) + "\n");
    }

    /**
     * Resolves the promise with the same value the method returns: the decoded user comment, or
     * null when the URI has no row, no file path, no comment or an unreadable file.
     */
    @ReactMethod
    public String importDisplay(ReadableMap map,  Promise promise) {
        Uri samplePictureUri = Uri.parse(map.getString("uri"));
        // Asks only for the DATA column, which holds the image's file system path that
        // ExifInterface then opens directly.
        String[] picProjection = {MediaStore.Images.Media.DATA};
        Cursor picCursor = reactContext.getContentResolver().query(samplePictureUri, picProjection, null, null, null);
        if (picCursor == null) {
            promise.resolve(null);
            return null;
        }

        // An empty result set means the URI matched no image; the cursor is closed before each
        // early return.
        if(!picCursor.moveToFirst()) {
            Log.e(TAG, "Cursor could not move to first!");
            picCursor.close();
            promise.resolve(null);
            return null;
        }

        int columnIndex = picCursor.getColumnIndex(picProjection[0]);
        String picturePath = picCursor.getString(columnIndex);
        picCursor.close();
        Log.d(TAG, "picturePath: " + picturePath);

        if(picturePath == null) {
            promise.resolve(null);
            return null;
        }

        try {
            final ExifInterface exif = new ExifInterface(picturePath);
            Log.d(TAG, "RNDamImportExportModule exif: " + exif);
            String userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
            Log.d(TAG, "RNDamImportExportModule userComment: " + userComment);
            Log.d(TAG, "RNDamImportExportModule dateTime: " + exif.getAttribute(ExifInterface.TAG_DATETIME));
            // A missing comment throws inside decodeFromNonLossyAscii and ends in the outer catch,
            // which resolves null.
            String jsonString = decodeFromNonLossyAscii(userComment);
            Log.d(TAG, "RNDamImportExportModule decoded userComment: " +jsonString);

            // The info text is only logged; nothing returned depends on it.
            String info = "Exif information ---\n";
            info += getTagString(ExifInterface.TAG_DATETIME, exif);
            info += getTagString(ExifInterface.TAG_FLASH, exif);
            info += getTagString(ExifInterface.TAG_GPS_LATITUDE, exif);
            info += getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, exif);
            info += getTagString(ExifInterface.TAG_GPS_LONGITUDE, exif);
            info += getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif);
            info += getTagString(ExifInterface.TAG_IMAGE_LENGTH, exif);
            info += getTagString(ExifInterface.TAG_IMAGE_WIDTH, exif);
            info += getTagString(ExifInterface.TAG_MAKE, exif);
            info += getTagString(ExifInterface.TAG_MODEL, exif);
            info += getTagString(ExifInterface.TAG_ORIENTATION, exif);
            info += getTagString(ExifInterface.TAG_WHITE_BALANCE, exif);
            info += getTagString(ExifInterface.TAG_USER_COMMENT, exif);
            info += getTagString(ExifInterface.TAG_USER_COMMENT, exif);

            System.out.println("AndroidImageSelect.java exif info: "+info);
            Log.d(TAG, "jsonString: '" + jsonString  + "'");
            if(jsonString == null) {
                promise.resolve(null);
                return null;
            }

            // If the comment does not parse as JSON, trim it to the outermost braces and try again
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Log.d(TAG, "Have json obj: " + jsonObject);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                // For example 'x{"a":1}y' trims to '{"a":1}'. When there is no '{', start is -1,
                // substring throws, and the outer catch resolves null.
                int start = jsonString.indexOf('{');
                int end = jsonString.lastIndexOf('}') + 1;
                jsonString = jsonString.substring(start, end);
                Log.d(TAG, "attempting to trim string: " + jsonString);
                try {
                    final JSONObject jsonObject2 = new JSONObject(jsonString);
                    Log.d(TAG, "Second times the charm: " + jsonObject2);
                }
                catch(Exception ex2) {
                    ex2.printStackTrace();
                }

            }
            // The possibly trimmed text is resolved whether or not the second parse succeeded;
            // parsing only serves as a check and its object is discarded.
            promise.resolve(jsonString);
            return jsonString;
        } catch (Exception ex) {
            ex.printStackTrace();
            promise.resolve(null);
            return null;
        }
    }

    /**
     * Reads the user comment from image bytes sent base64-encoded under "data" rather than from a
     * gallery URI; the comment is returned as stored, with escapes left in place. The "uri" value
     * is only logged.
     */
    @ReactMethod
    public String importDisplay_NEW(ReadableMap map,  Promise promise) {
        map.getString("fileName");
        String _uri = map.getString("uri");
        String _image = map.getString("data");

        Log.d(TAG, "importDisplay using path " + _uri);

        try {
            // The bytes go to a uniquely named temp file in the cache dir, because ExifInterface
            // is opened here from a path.
            byte[] decodedString = Base64.decode(_image, Base64.DEFAULT);
            File cacheFile = File.createTempFile("image", null, reactContext.getCacheDir());
            FileOutputStream fos;

            try {
                fos = new FileOutputStream(cacheFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                promise.resolve(null);
                return null;
            }

            BufferedOutputStream bos = new BufferedOutputStream(fos);

            try {
                bos.write(decodedString);
            } catch (IOException ex) {
                ex.printStackTrace();
                promise.resolve(null);
                return null;
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            Log.d(TAG, "Should have written to temp file " + cacheFile.getAbsolutePath());

            final ExifInterface exif = new ExifInterface(cacheFile.getAbsolutePath());
            String userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);

            String info = "Exif information ---\n";
            info += getTagString(ExifInterface.TAG_DATETIME, exif);
            info += getTagString(ExifInterface.TAG_FLASH, exif);
            info += getTagString(ExifInterface.TAG_GPS_LATITUDE, exif);
            info += getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, exif);
            info += getTagString(ExifInterface.TAG_GPS_LONGITUDE, exif);
            info += getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif);
            info += getTagString(ExifInterface.TAG_IMAGE_LENGTH, exif);
            info += getTagString(ExifInterface.TAG_IMAGE_WIDTH, exif);
            info += getTagString(ExifInterface.TAG_MAKE, exif);
            info += getTagString(ExifInterface.TAG_MODEL, exif);
            info += getTagString(ExifInterface.TAG_ORIENTATION, exif);
            info += getTagString(ExifInterface.TAG_WHITE_BALANCE, exif);
            info += getTagString(ExifInterface.TAG_USER_COMMENT, exif);
            Log.d(TAG, "RNDamImportExport java exif info: " + info);

            // The temp file is deleted once the comment has been read into memory and before the
            // promise resolves.
            cacheFile.delete();
            if (userComment != null) {
                promise.resolve(userComment);
                return userComment;
            } else {
                promise.resolve(null);
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            promise.resolve(ex.getMessage());
            return null;
        }
    }

    /**
     * Has no promise, so every failure is only logged and JavaScript learns nothing of the
     * outcome. The file at path is left untouched; a new gallery image carries the metadata.
     */
    @ReactMethod
    public void export(String path, String metaData) {
        Log.d(TAG, "export called with path " + path + " and meta data" + metaData);

        // Ensure that the source image exists
        File origin = new File(path);

        if(origin.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(origin.getAbsolutePath());
            if (bitmap == null) {
                Log.d(TAG, "Source image could not be decoded");
                return;
            }

            // Draw the image onto an opaque white background
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            // Any transparent pixel of the source ends up white, since drawBitmap blends it over
            // the white fill; setHasAlpha(false) then marks the result opaque.
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            newBitmap.setHasAlpha(false);

            // Stores the bitmap under the title "Memory" with an empty description and returns the
            // new item's content URI as a string, or null on failure.
            String url = MediaStore.Images.Media.insertImage(reactContext.getContentResolver(), newBitmap, "Memory", "");
            Log.d(TAG, "insert url " + url);

            // If this image was not saved in the gallery, we cannot write metadata to it
            if (url == null) {
                Log.d(TAG, "Failed to save image!");
                return;
            }

            ParcelFileDescriptor pfd = null;
            try {
                ExifInterface saveExif = null;
                // Below Android 11 (API 30) the saved image's file path is looked up through the
                // DATA column and EXIF is opened by path; from API 30 on it is opened through a
                // read-write file descriptor on the content URI instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Log.d(TAG, "SDK_INT Less Than 30");
                    final String[] projection = {MediaStore.Images.Media.DATA};
                    final Cursor cursor = reactContext.getContentResolver().query(Uri.parse(url), projection, null, null, null);
                    // A null cursor or an empty row set throws here and lands in the catch below,
                    // which only logs.
                    cursor.moveToFirst();
                    String picturePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    Log.d(TAG, "picture path: " + picturePath);
                    saveExif = new ExifInterface(picturePath);
                }
                else {
                    Log.d(TAG, "SDK_INT Less Than 30");
                    pfd = reactContext.getContentResolver().openFileDescriptor(Uri.parse(url), "rw");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    saveExif = new ExifInterface(fd);
                }

                // Non-ASCII text is escaped first, so the tag holds only ASCII; importDisplay
                // reverses this with decodeFromNonLossyAscii.
                String metaDataStr = encodeToNonLossyAscii(metaData);
                saveExif.setAttribute(ExifInterface.TAG_USER_COMMENT, metaDataStr);
                saveExif.setAttribute(ExifInterface.TAG_DATETIME, metaDataStr);
                // Writes the new tags back into the image; on the descriptor path this has to
                // happen before the descriptor is closed in finally.
                saveExif.saveAttributes();

                String info = "Exif information ---\n";
                info += getTagString(ExifInterface.TAG_DATETIME, saveExif);
                info += getTagString(ExifInterface.TAG_FLASH, saveExif);
                info += getTagString(ExifInterface.TAG_GPS_LATITUDE, saveExif);
                info += getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, saveExif);
                info += getTagString(ExifInterface.TAG_GPS_LONGITUDE, saveExif);
                info += getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, saveExif);
                info += getTagString(ExifInterface.TAG_IMAGE_LENGTH, saveExif);
                info += getTagString(ExifInterface.TAG_IMAGE_WIDTH, saveExif);
                info += getTagString(ExifInterface.TAG_MAKE, saveExif);
                info += getTagString(ExifInterface.TAG_MODEL, saveExif);
                info += getTagString(ExifInterface.TAG_ORIENTATION, saveExif);
                info += getTagString(ExifInterface.TAG_WHITE_BALANCE, saveExif);
                info += getTagString(ExifInterface.TAG_USER_COMMENT, saveExif);
                Log.d(TAG, "RNDamImportExport java exif info: " + info);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // pfd is set only on the API 30+ path, so this close applies there alone.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "Source image not found");
        }
    }

    public static String encodeToNonLossyAscii(String original)
    {
        // Pure ASCII input is returned unchanged, including any backslashes it already holds.
        boolean isAscii = Charset.forName("US-ASCII").newEncoder().canEncode(original);
        if (isAscii) {
            return original;
        }

        StringBuffer asciiBuffer = new StringBuffer();
        String escapeDigits;

        for (int i = 0; i < original.length(); i++)
        {
            int codePoint = original.charAt(i);
            if (codePoint < 128) {
                asciiBuffer.append((char) codePoint);
            } else if (codePoint < 256) {
                // Chars 128 to 255 are 0200 to 0377 in octal, so this always gives exactly three
                // digits, matching UNICODE_OCT_PATTERN.
                escapeDigits = Integer.toOctalString(codePoint);
                asciiBuffer.append("\\");
                asciiBuffer.append(escapeDigits);
            } else {
                // Always four digits, so a hex digit that follows is not read as part of the escape.
                escapeDigits = String.format("%04x", codePoint);
                asciiBuffer.append("\\u");
                asciiBuffer.append(escapeDigits);
            }
        }
        return asciiBuffer.toString();
    }

    /**
     * Inverse of encodeToNonLossyAscii, for text that holds no such escape of its own (a backslash
     * before "u" and hex digits, or before three octal digits). Hex escapes are replaced first, then
     * three-digit octal ones. A null argument throws from matcher.
     */
    public static String decodeFromNonLossyAscii(String original)
    {
        Matcher m = UNICODE_HEX_PATTERN.matcher(original);
        StringBuffer doubleEscapedStringBuffer = new StringBuffer(original.length());
        String nonEscapedString;

        while (m.find()) {
            nonEscapedString = Character.toString((char) Integer.parseInt(m.group(1), 16));
            m.appendReplacement(doubleEscapedStringBuffer, nonEscapedString);
        }
        m.appendTail(doubleEscapedStringBuffer);

        String doubleEscapedString = doubleEscapedStringBuffer.toString();
        // Octal escapes are decoded in a second pass over the hex result, so "caf\351" becomes
        // "café".
        Matcher m2 = UNICODE_OCT_PATTERN.matcher(doubleEscapedString);
        StringBuffer mixedEscapedStringBuffer = new StringBuffer(doubleEscapedString.length());

        while (m2.find()) {
            nonEscapedString = Character.toString((char) Integer.parseInt(m2.group(1), 8));
            m2.appendReplacement(mixedEscapedStringBuffer, nonEscapedString);
        }
        m2.appendTail(mixedEscapedStringBuffer);

        return mixedEscapedStringBuffer.toString();
    }
}
