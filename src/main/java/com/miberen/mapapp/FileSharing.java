/*
 * Helpers for sharing app files with other apps: files live in a shared folder under the app's
 * internal files dir and are exposed as content URIs through a FileProvider whose authority is the
 * targetPackage string plus .SharedFilesProvider. The URI is then handed to ShareHelper with
 * recipient, subject, optional body and MIME type.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.miberen.mapapp.util.AppLog;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class FileSharing {
	public static final FileSharing INSTANCE = new FileSharing();

	private FileSharing() {
	}

	public static Uri getShareUri(Context ctx, File sharedFile) {
		Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		Intrinsics.checkParameterIsNotNull(sharedFile, "sharedFile");
		AppLog.logAppMessage("file    : " + sharedFile.getAbsolutePath());
		// The authority must match the provider the app declares; a file outside the provider's
		// configured paths makes getUriForFile throw IllegalArgumentException.
		Uri fileUri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.targetPackage) + ".SharedFilesProvider", sharedFile);
		AppLog.logAppMessage("file uri: " + fileUri);
		Intrinsics.checkExpressionValueIsNotNull(fileUri, "fileUri");
		return fileUri;
	}

	/**
	 * Creates files/shared on first use and returns it.
	 */
	public static File getSharedDir(Context ctx) {
		Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		File filesDir = ctx.getFilesDir();
		File sharedDir = new File(filesDir, "shared");
		if (!sharedDir.exists()) {
			sharedDir.mkdir();
		}

		return sharedDir;
	}

	public static File getSharedFile(Context ctx, String fileName) {
		Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		Intrinsics.checkParameterIsNotNull(fileName, "fileName");
		return new File(getSharedDir(ctx), fileName);
	}

	/**
	 * The MIME type is taken from the file itself, no mail body is sent, and targetAddress may be
	 * null.
	 */
	public static void shareFile(Context ctx, File attachment, String targetAddress, String subject) {
		Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		Intrinsics.checkParameterIsNotNull(attachment, "attachment");
		Intrinsics.checkParameterIsNotNull(subject, "subject");
		String mimeType = ShareHelper.INSTANCE.getMimeTypeFromFile(attachment);
		ShareHelper.INSTANCE.shareUriWithDetails(ctx, getShareUri(ctx, attachment), targetAddress, subject, (String) null, mimeType);
	}

	/**
	 * Unlike shareFile, the caller supplies the body and MIME type.
	 */
	public static void sendShare(Context ctx, File file, String toEmail, String subject, String mailBody, String mimeType) {
		Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		Intrinsics.checkParameterIsNotNull(file, "file");
		Intrinsics.checkParameterIsNotNull(subject, "subject");
		Intrinsics.checkParameterIsNotNull(mailBody, "mailBody");
		Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
		ShareHelper.INSTANCE.shareUriWithDetails(ctx, getShareUri(ctx, file), toEmail, subject, mailBody, mimeType);
	}
}
