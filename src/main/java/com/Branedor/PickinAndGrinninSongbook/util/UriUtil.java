/*
 * Turns a URI into text the app can use: getUriFileName finds a display name for file and content
 * URIs, and readTextFromUriStream reads the whole stream through the context's ContentResolver
 * into one string. The two methods share no state and can be called in any order. Each needs the
 * Context only to reach the ContentResolver or to show a toast.
 */
package com.Branedor.PickinAndGrinninSongbook.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriUtil {

    /**
     * Returns the display name for file and content URIs. Returns "" for a null scheme, for an
     * unknown scheme (after a toast), or when the query gives no cursor or no display name.
     */
    public static String getUriFileName(Context context, Uri uri) {
        String result = "";
        String scheme = uri.getScheme();
        if (scheme != null) {

            switch (scheme) {
                case ContentResolver.SCHEME_FILE:
                    result = uri.getLastPathSegment();
                    break;
                case ContentResolver.SCHEME_CONTENT:
                    // A null projection asks for all columns, and the provider may return no
                    // cursor at all, which leaves the result as "".
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // getColumnIndex gives -1 when the provider has no DISPLAY_NAME column,
                        // and moveToFirst is false for an empty cursor, so either case keeps "".
                        if (nameIndex >= 0 && cursor.moveToFirst()) {
                            result = cursor.getString(nameIndex);
                        }
                        // Closed on every path that got a cursor, whether or not a name was found.
                        cursor.close();
                    }
                    break;
                default: Toast.makeText(context, String.format("Unknown scheme:%s", scheme), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        return result;
        }


    public static operationResultString readTextFromUriStream(Context context, Uri uri) {
        InputStream in = null;
        String data = "";
        String errorString = "";
        operationResultString returnStr;

        try {
            in = context.getContentResolver().openInputStream(uri);
            if(in != null){
                // Read to the end: available() may count only part of the stream, or nothing.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while((bytesRead = in.read(buffer)) != -1){
                    bytes.write(buffer, 0, bytesRead);
                }
                // Decodes the bytes with the platform default charset. With a null stream, data
                // stays "" and the result still counts as success.
                data = bytes.toString();
            }
        }catch (FileNotFoundException FNFEx){
            errorString = FNFEx.getMessage();
        }catch (IOException IOEx){
            errorString = IOEx.getMessage();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException IOEx){
                    // A failed close replaces any earlier message and turns even a complete read
                    // into a failure result.
                    errorString = IOEx.getMessage();
                }
            }
        }

        // An empty error string means success, so the result carries true with the text. Otherwise
        // it carries false with the exception message in place of the text.
        if(errorString.isEmpty()){
            returnStr = new operationResultString(true,data);
        }else{
            returnStr = new operationResultString(false,errorString);
        }

        return returnStr;
    }


}
