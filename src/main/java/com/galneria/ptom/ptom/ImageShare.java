/*
 * Lets other apps read one file. Every URI gets the same image from PtoMUtils.getShareImageFile,
 * opened read-only and typed as image/jpeg. Query, insert, delete and update change nothing and
 * return null or zero, so the provider serves only file reads.
 */
package com.galneria.ptom.ptom;

import app.sms.PtoMUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;

import java.io.FileNotFoundException;

/**
 * Read-only content provider that serves the shared image file as JPEG.
 */
public final class ImageShare extends ContentProvider {
    public static final int NONE = 0;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // No rows are ever offered, so clients must use openFile to get the image.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Context context = getContext();
        if (context == null) {
            // Without a context the file cannot be located, so the read fails here with an
            // IllegalStateException instead of failing later on a null.
            throw new IllegalStateException("PtoM");
        }
        // The URI path and the requested mode are ignored, so even a write mode gets a read-only
        // descriptor to the same file.
        return ParcelFileDescriptor.open(PtoMUtils.getShareImageFile(context), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
