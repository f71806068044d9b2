/*
 * Lets the user pick, crop, upload or delete the account's profile picture and keeps the loaded
 * profile current. A button click checks connectivity and storage permission and opens an image
 * chooser; the picked or captured image goes through a crop activity, and the cropped file at
 * pictureUri is read, base64-encoded and sent as a profile update through the bound service, while
 * a delete choice goes through a confirmation dialog. While resumed, reload signals from onCreate
 * and from the profile ContentObserver pass through profileSubject and trigger a load on an io
 * thread. Results and loading state reach the host only through the weakly held PictureListener.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.android.lib.util.Optional;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureCroppingActivity;
import com.meltarix.portal.mobilemessenger.library.avatar.ImageIntents;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Lets the user change his profile picture.
 */
public final class ProfilePictureFragment extends BoundFragment implements MessageDialogListener {

    private static final String TAG = "ProfilePictureActions";
    /**
     * Request codes for startActivityForResult and the dialog target; the permission request uses
     * 34 directly in the code below.
     */
    private static final int REQUEST_PICK_PICTURE = 35;
    private static final int REQUEST_CROP_PICTURE = 36;
    private static final int REQUEST_PROFILE_UPDATE = 37;
    private static final int REQUEST_DELETE_CONFIRMATION = 38;
    /**
     * A result code, not a request code: it arrives with REQUEST_PICK_PICTURE and opens the delete
     * confirmation.
     */
    private static final int RESULT_DELETE = 39;
    private static final String ARG_CHANGED = "picture_changed";
    @Inject
    public ChatRepository<androidx.loader.content.CursorLoader, Cursor> profileLoader;
    @Inject
    public FileStorage fileStore;
    @Inject
    public ChatImageLoader pictureLoader;
    @Inject
    public UserPreferences accountProvider;
    /**
     * Held weakly so the fragment does not keep the host alive; getListener returns a no-op
     * listener when it is null or cleared.
     */
    WeakReference<PictureListener> listenerRef;
    Profile profile;
    /**
     * pendingUpdate and pendingFromCamera record an updatePicture call made while the service was
     * unbound, and resumePendingUpdate replays it from onStart.
     */
    boolean pendingUpdate;
    boolean pictureChanged;
    boolean pendingFromCamera;
    /**
     * The image file to upload: first the target returned by startImagePicker, then the crop
     * result; deleteTempFile removes it.
     */
    private Uri pictureUri;
    /**
     * Cleared rather than unsubscribed in onPause, so the same container takes new subscriptions
     * on the next onResume.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Each emission only signals a reload; the Optional carries no data. As a BehaviorSubject it
     * replays the latest signal to the subscription made in onResume, so a load starts at once.
     */
    private BehaviorSubject<Optional> profileSubject = BehaviorSubject.create(new Optional());
    /**
     * Any failed update clears pictureChanged, ends the loading state and shows a general error.
     */
    private final Action1<Throwable> errorAction = new Action1() {
        @Override
        public final void call(Object throwable) {
            ProfilePictureFragment.this.pictureChanged = false;
            ProfilePictureFragment.this.getListener().onLoadingChanged(false);
            ProfilePictureFragment.this.showMessage(R.string.msg_profilepicture_error_general);
        }
    };
    /**
     * On success this marks the picture as changed and ends loading; a null profile stops there.
     */
    private final Action1<Profile> profileAction = new Action1() {
        @Override
        public final void call(Object value) {
            Profile updatedProfile = (Profile) value;
            Logger2.debug(TAG, "Profile update received");
            ProfilePictureFragment.this.pictureChanged = true;
            ProfilePictureFragment.this.getListener().onLoadingChanged(false);


            if (updatedProfile != null) {
                ProfilePictureFragment.this.deleteTempFile();
                if (updatedProfile.getPictureLocalFile() != null) {
                    //IMAGE CACHE CLEARING
                    Picasso picasso = ProfilePictureFragment.this.pictureLoader.picasso;
                    String localPath = updatedProfile.getPictureLocalFile();
                    if (localPath != null) {
                        Uri uri = Uri.parse(localPath);
                        if (uri != null) {
                            // Evicts the old image for the local file path from Picasso's cache,
                            // so views reload the new picture instead of a cached one.
                            picasso.invalidate(uri);
                        }
                    }
                }
                ProfilePictureFragment.this.getListener().onProfileUpdated(updatedProfile);
            }
        }
    };
    /**
     * Runs on the main looper; every change to the profile URI, whatever uri it carries, pushes a
     * reload signal.
     */
    private final ContentObserver profileObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            ProfilePictureFragment.this.profileSubject.onNext(new Optional<>());
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        // Adds another reload signal; the BehaviorSubject keeps only the latest one for onResume's
        // subscriber.
        profileSubject.onNext(new Optional<>());
        if (savedInstanceState != null) {
            // Restores the flag written by onSaveInstanceState(), so it survives recreation.
            pictureChanged = savedInstanceState.getBoolean(ARG_CHANGED);
        }

        // Retaining keeps pictureUri, profile and the pending flags across configuration changes;
        // only pictureChanged is also written to the bundle.
        setRetainInstance(true);
    }

    /**
     * The trigger value is ignored; each subscription calls fetchProfile once.
     */
    private Observable<Profile> loadProfile(Optional trigger) {
        return Observable.fromCallable(() -> fetchProfile());
    }

    private Profile fetchProfile() throws Exception {
        // The result is also kept in profile, which hasPicture and the REQUEST_PROFILE_UPDATE
        // result read.
        profile = profileLoader.getProfile(accountProvider.getLabel());
        return profile;
    }

    private void onProfileLoaded(Profile loadedProfile) {
        Logger2.verbose(TAG, "update profile succeeded ");
        getListener().onProfileUpdated(loadedProfile);
    }

    private static void logUpdateFailure(Throwable throwable) {
        Logger2.error(TAG, "update profile failed ", throwable);
    }

    public final void onPictureButtonClick() {
        if (checkOnline()) {
            checkStoragePermission();
        }

    }

    private boolean hasPicture() {
        // A null or empty local file path counts as no picture, which leaves the delete entry out
        // of the chooser.
        return profile != null && !TextUtils.isEmpty(profile.getPictureLocalFile());
    }

    private void checkStoragePermission() {
        // When this returns true the chooser opens at once; otherwise it opens from
        // onRequestPermissionsResult under code 34.
        if (ImageIntents.requestImagePermissions(this, 34)) {
            startPictureChooser();
        }

    }

    private void startPictureChooser() {
        try {
            List<Intent> extraIntents = new ArrayList<>();
            if (hasPicture()) {
                // Offered only when a picture exists; choosing it comes back as RESULT_DELETE.
                extraIntents.add(new Intent("msngr.intent.action.PROFILE_PICTURE_DELETE"));
            }

            // The returned uri is kept so that a capture without data can be found in
            // onActivityResult. An IOException shows the storage-unavailable message instead.
            pictureUri = ImageIntents.startImagePicker(this, fileStore, extraIntents);
        } catch (IOException e) {
            Logger2.error(TAG, e.getLocalizedMessage(), e);
            showMessage(R.string.msg_profilepicture_error_sd_card_unavailable);
        }

    }

    final void showMessage(int messageRes) {
        View view = getView();
        if (view != null) {
            // Duration 0 is Snackbar.LENGTH_LONG. Without a view nothing is shown.
            MessengerUtils.styleSnackbar(Snackbar.make(view, messageRes, 0), getContext());
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 34 the chooser opens whatever grantResults holds.
        if (requestCode == 34) {
            startPictureChooser();
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri;
        if (requestCode == REQUEST_PICK_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Picks from a gallery return their uri in data; a capture, or a result with no
                // data or uri, uses pictureUri, the file created for the camera. Example: data
                // with action ACTION_IMAGE_CAPTURE and a uri still resolves to pictureUri.
                if (data != null && data.getData() != null) {
                    boolean isCapture = false;
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
                        isCapture = true;
                    }

                    if (!isCapture) {
                        imageUri = data.getData();
                    } else {
                        imageUri = pictureUri;
                    }
                } else {
                    imageUri = pictureUri;
                }

                Logger2.debug(TAG, "Picture URI is ".concat(String.valueOf(imageUri)));
                if (imageUri == null) {
                    showMessage(R.string.msg_editprofile_error_loading_file);
                    Logger2.error(TAG, "Picture URI is null");
                    return;
                }

                // The crop screen gets the account label and the image uri, and reports under
                // REQUEST_CROP_PICTURE.
                Intent cropIntent = PictureCroppingActivity.newIntent(getActivity(), accountProvider.getLabel(), imageUri);
                startActivityForResult(cropIntent, REQUEST_CROP_PICTURE);
            } else if (resultCode == RESULT_DELETE) {
                // The confirmation targets this fragment with REQUEST_DELETE_CONFIRMATION; the
                // answer arrives in onDialogButtonClicked.
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.msg_profilepicture_title_delete, R.string.msg_profilepicture_message_delete, R.string.msg_profilepicture_ok_delete, android.R.string.cancel, null, new String[0]);
                dialog.setTargetFragment(this, REQUEST_DELETE_CONFIRMATION);
                dialog.show(getFragmentManager(), "delete_picture_confirmation");
                return;
            }
        } else if (requestCode == REQUEST_CROP_PICTURE && resultCode == Activity.RESULT_OK) {
            // The cropped image replaces pictureUri and is uploaded by updatePicture(false).
            pictureUri = data.getData();
            updatePicture(false);
        } else if (requestCode == REQUEST_PROFILE_UPDATE && resultCode == Activity.RESULT_OK) {
            getListener().onProfileUpdated(profile);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        checkOnline();
        // Registered here and unregistered in onPause, so profile changes trigger reloads only
        // while resumed.
        getContext().getContentResolver().registerContentObserver(DataNotification.getProfileUri(), false, profileObserver);
        // switchMap drops a load still running when a new signal arrives, so only the newest
        // result reaches onProfileLoaded on the main thread. An error is only logged, and it ends
        // this subscription until the next onResume.
        subscriptions.add(profileSubject.switchMap((trigger) -> loadProfile(trigger).subscribeOn(Schedulers.io())).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((loaded) -> onProfileLoaded(loaded), (throwable) -> logUpdateFailure(throwable)));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Replays an updatePicture call that was deferred because the service was unbound.
        MessengerUtils.runOnMainThread(() -> resumePendingUpdate());
    }

    private void resumePendingUpdate() {
        if (pendingUpdate) {
            // The flag is cleared before the call; if the service is still unbound, updatePicture
            // sets it again.
            pendingUpdate = false;
            updatePicture(pendingFromCamera);
        }

    }

    /**
     * true has boundService send the update that deletes the picture; the delete confirmation
     * takes this path.
     * false reads pictureUri and uploads its bytes. When offline, nothing is deferred.
     */
    private void updatePicture(boolean fromCamera) {
        if (!serviceBound) {
            // the service is not bound yet, retry once it is
            pendingUpdate = true;
            pendingFromCamera = fromCamera;
        } else if (checkOnline()) {
            // Loading starts only after the online check passes, and profileAction or errorAction
            // ends it.
            getListener().onLoadingChanged(true);
            if (fromCamera) {
                subscriptions.add(boundService.syncProfile(accountProvider.getLabel()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(profileAction, errorAction));
            } else {
                subscriptions.add(readTempPicture().flatMap((pictureBytes) -> uploadPicture(pictureBytes)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(profileAction, errorAction));
            }
        }

    }

    private Single uploadPicture(byte[] pictureBytes) {
        // A null from readBytes, when the file is missing or unreadable, becomes an error that
        // errorAction handles.
        if (pictureBytes == null) {
            return Single.error(new IOException("Failed to load temp picture"));
        }
        ServiceBinder service = boundService;
        String label = accountProvider.getLabel();
        service.checkBound();
        ProfileManager profileApi = service.getClient(ProfileManager.class);
        ProfileUpdate.Builder builder = ProfileUpdate.Builder.create(label);
        builder.profile.imageData = pictureBytes == null ? null : StringUtils.toBase64(pictureBytes);
        // updateName is the flag under which ProfileManager and ProfileSetIQ send the picture.
        builder.profile.updateName = true;
        return profileApi.syncCurrentUser(Single.just(builder.build()));
    }

    private Single<byte[]> readTempPicture() {
        // pictureUri is captured when this method is called, not when the Single runs; the read
        // then runs on the io thread chosen in updatePicture.
        return Single.just(pictureUri).map((uri) -> readBytes(uri));
    }

    /**
     * Reads the uri's path as a local file. It returns null instead of throwing when reading
     * fails, and the stream is closed in every case.
     */
    private static byte[] readBytes(Uri uri) {
        File file = (new File(uri.getPath()));
        byte[] bytes = null;
        FileInputStream input = null;

        try {
            try {
                input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                org.greenrobot.essentials.io.IoUtils.copyAllBytes(input, output);
                bytes = output.toByteArray();
            } catch (IOException e) {
                Logger2.error(TAG, e.getLocalizedMessage(), e);
            }
        } finally {
            StreamUtils.closeQuietly(input);
        }

        return bytes;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so pictureChanged survives process recreation; onCreate restores it.
        outState.putBoolean(ARG_CHANGED, pictureChanged);
    }

    private boolean checkOnline() {
        boolean online = MessengerUtils.isNetworkConnectedOrConnecting(getActivity());
        if (!online) {
            showMessage(R.string.msg_profilepicture_error_offline);
        }
        return online;
    }

    final PictureListener getListener() {
        PictureListener listener = listenerRef != null ? listenerRef.get() : null;

        if (listener != null) {
            return listener;
        } else {
            return PictureListener.EMPTY;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering and clearing stops reloads and cancels updates in flight, so their results
        // are not delivered while paused.
        getContext().getContentResolver().unregisterContentObserver(profileObserver);
        subscriptions.clear();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes the temp image once the fragment is destroyed for good.
        deleteTempFile();
    }

    final void deleteTempFile() {
        // pictureUri is set to null only when the file is deleted; if the delete fails the uri is
        // kept.
        if (pictureUri != null) {
            File file = new File(pictureUri.getPath());
            if (file.delete()) {
                pictureUri = null;
            }
        }

    }

    @Override
    public final void onDialogButtonClicked(Bundle extras, int button, int requestCode) {
        // Only -1 (DialogInterface.BUTTON_POSITIVE) proceeds, and it takes the delete path, not an
        // upload.
        if (button == -1) {
            updatePicture(true);
        }

    }

    @Override
    public final void onDialogDismissed(Bundle extras, int requestCode) {
    }

    public interface PictureListener {
        /**
         * EMPTY ignores every call, so getListener never returns null.
         */
        PictureListener EMPTY = new PictureListener() {
            @Override
            public final void onProfileUpdated(Profile profile) {
            }

            @Override
            public final void onLoadingChanged(boolean loading) {
            }
        };

        void onProfileUpdated(Profile profile);

        void onLoadingChanged(boolean loading);
    }
}
