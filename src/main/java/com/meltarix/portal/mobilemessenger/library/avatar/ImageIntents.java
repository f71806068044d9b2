/*
 * Starts image picking from the gallery, optionally with camera capture into a FileProvider-backed
 * file, and offers helpers for the runtime permissions this needs. Callers are expected to call
 * requestImagePermissions first, check the result in onRequestPermissionsResult with
 * areImagePermissionsGranted, show permissionDeniedMessage on refusal and only then call
 * startImagePicker. Throughout, CAMERA only counts when the app's manifest declares it; otherwise
 * it is treated as granted.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utilities to deal with image handling, including capturing pictures.
 */
public final class ImageIntents {
    /**
     * Returns the Uri the camera will write to, or null when only the gallery was offered or
     * nothing was started. Without storage permission no activity starts at all. With storage but
     * no camera permission or no camera app, the plain gallery intent is used. With both, a
     * chooser shows the gallery, the caller's extra intents and capture. Results arrive in
     * onActivityResult with request code 35.
     */
    public static Uri startImagePicker(final Fragment parent, final FileStorage fileStorage, final List<Intent> additionalIntents) throws IOException {
        Intent result = null;
        Uri imageUri = null;
        final boolean storageAccess = hasStoragePermission(parent.getContext());
        final boolean cameraAccess = hasCameraPermission(parent.getContext());
        if (storageAccess) {
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");
            result = galleryIntent;
            if (cameraAccess) {
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The temp file is only created once a camera app is known to exist, so no file is
                // left behind when none resolves.
                if (captureIntent.resolveActivity(parent.getActivity().getPackageManager()) != null) {
                    final File captureFile = createImageFile(fileStorage);
                    imageUri = fileUri(parent.getContext(), captureFile);

                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    grantUriPermissions(parent.getContext(), captureIntent, imageUri);

                    result = Intent.createChooser(galleryIntent, parent.getString(AppResources.StringRes.msg_editprofile_select_picture_source));

                    // Copied so the caller's list is not changed by adding the capture intent.
                    final List<Intent> chooserIntents = new ArrayList<>(additionalIntents);
                    chooserIntents.add(captureIntent);
                    // EXTRA_INITIAL_INTENTS takes a Parcelable array, not a list.
                    result.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toArray(new Parcelable[chooserIntents.size()]));
                }
            }
        }
        if (result != null) {
            parent.startActivityForResult(result, 35);
        }
        return imageUri;
    }

    private static Uri fileUri(final Context context, final File file) {
        final Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final String authority = context.getPackageName() + ".fileprovider";
            imageUri = FileProvider.getUriForFile(context, authority, file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    /**
     * Builds a capture intent for any given action in the same way as the picker: output Uri plus
     * permission grants.
     */
    public static Intent createCaptureIntent(final Context context, final String action, final File captureFile) {
        final Intent captureIntent = new Intent(action);
        final Uri contentUri = fileUri(context, captureFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        grantUriPermissions(context, captureIntent, contentUri);
        return captureIntent;
    }

    /**
     * From Lollipop on, the grant flags on the intent are enough for the receiving activity.
     * Before that, every package that can handle the intent is granted read and write access to
     * the Uri explicitly.
     */
    private static void grantUriPermissions(final Context context, final Intent captureIntent, final Uri contentUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            final List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (final ResolveInfo resolveInfo : resInfoList) {
                context.grantUriPermission(resolveInfo.activityInfo.packageName, contentUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private static boolean hasStoragePermission(final Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If CAMERA is not declared in the manifest, capture intents work without it, so the check
     * passes automatically.
     */
    private static boolean hasCameraPermission(final Context context) {
        final boolean cameraDeclared = declaresPermission(context, Manifest.permission.CAMERA);
        final int permissionResult = cameraDeclared
                ? androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
        )
                : PackageManager.PERMISSION_GRANTED;
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Produces a name like JPEG_<yyyyMMdd_HHmmss><random digits>.jpg; createTempFile adds the
     * digits, so two calls in the same second still get distinct files.
     */
    private static File createImageFile(final FileStorage fileStorage) throws IOException {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        final String imageFileName = String.format("JPEG_%s", timeStamp);
        return File.createTempFile(imageFileName, ".jpg", fileStorage.getCacheFile(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Returns true when everything is already granted. Otherwise it fires the system request and
     * returns false, and the answer arrives in the fragment's onRequestPermissionsResult with
     * requestCode. CAMERA is only requested when declared.
     */
    public static boolean requestImagePermissions(final Fragment fragment, final int requestCode) {
        final boolean cameraDeclared = declaresPermission(fragment.getContext(), Manifest.permission.CAMERA);
        final int storagePermission = androidx.core.content.ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int cameraPermission = cameraDeclared ? androidx.core.content.ContextCompat.checkSelfPermission(
                fragment.getContext(),
                Manifest.permission.CAMERA
        ) : PackageManager.PERMISSION_GRANTED;
        final boolean permissionsGranted = storagePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED;
        if (!permissionsGranted) {
            final String[] permissions;
            if (cameraDeclared) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            } else {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            fragment.requestPermissions(permissions, requestCode);
        }
        return permissionsGranted;
    }

    /**
     * Scans the permissions the app requests in its manifest; requestedPermissions is null when
     * there are none. The lookup is for the app's own package, so NameNotFoundException falls
     * through to false.
     */
    private static boolean declaresPermission(final Context context, final String permission) {
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            final String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (final String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // should not happen as packageName = our package name
        }
        return false;
    }

    /**
     * The two arrays are read in parallel by index. Camera starts as granted when it is
     * undeclared, while storage must appear and be granted. Example with CAMERA declared:
     * [WRITE_EXTERNAL_STORAGE, CAMERA] with [GRANTED, DENIED] gives false.
     */
    public static boolean areImagePermissionsGranted(final Context context, final String[] permissions, final int[] grantResults) {
        boolean storagePermissionGranted = false;
        boolean cameraPermissionGranted = !declaresPermission(context, Manifest.permission.CAMERA);
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            final int grantResult = grantResults[i];
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                storagePermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                cameraPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
            }
        }
        return storagePermissionGranted && cameraPermissionGranted;
    }

    /**
     * Picks the text that mentions the camera only when the app actually asks for it.
     */
    @StringRes
    public static int permissionDeniedMessage(final Context context) {
        if (declaresPermission(context, Manifest.permission.CAMERA)) {
            return AppResources.StringRes.msg_chat_permission_denied_storage_camera;
        } else {
            return AppResources.StringRes.msg_chat_permission_denied_storage;
        }
    }
}
