/*
 * Displays one chat picture in a zoomable PhotoView and offers a menu action that saves it to the
 * device gallery. The message id and chat id arrive as fragment arguments, and onCreate turns the
 * message id into the URI of the original-size image. onResume loads that URI with the injected
 * loader's Picasso instance while a progress bar is visible, and onPause releases the loader.
 * Saving first checks the storage write permission and requests it if needed; once the permission
 * is granted, the saver runs on the io scheduler and the outcome is reported in a snackbar.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.PictureSaver;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.PicassoVisibilityCallback;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PictureFragment extends Fragment {

    private static final String TAG = "z";
    private static final String MESSAGE_ID = "MESSAGE_ID";
    private static final String CHAT_ID = "CHAT_ID";
    /**
     * Request code that links the answer in onRequestPermissionsResult back to the save action;
     * results with any other code are ignored there.
     */
    private static final int REQUEST_PERMISSION_SAVE_TO_GALLERY = 135;

    private String chatId;
    private PhotoView pictureView;
    private ProgressBar progressBar;
    private Uri pictureUri;
    private long messageId;
    /**
     * Public so that field injection can set it. It is filled by the inject call in onCreate and
     * used in onResume and onPause.
     */
    @Inject
    public ChatImageLoader fileRepository;
    /**
     * Holds the most recent save; each savePicture call replaces the reference, and onDestroy
     * unsubscribes whatever is held at that point.
     */
    private Subscription saveSubscription;
    @Inject
    public PictureSaver pictureSaver;

    public static PictureFragment newInstance(long messageId, String chatId) {
        PictureFragment fragment = new PictureFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(MESSAGE_ID, messageId);
        bundle.putString(CHAT_ID, chatId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before anything touches fileRepository or pictureSaver, and the
        // first of those uses comes in onResume.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        Bundle args = getArguments();
        messageId = args.getLong(MESSAGE_ID);
        chatId = args.getString(CHAT_ID);
        // The URI depends only on the message id and the ORIGINAL file type, so the full-size file
        // is shown. chatId is used only when saving.
        pictureUri = ChatImageLoader.buildImageUri(messageId, XFile.FileType.ORIGINAL);
        // Without this call, onCreateOptionsMenu is never invoked and the save action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.Menu.menu_picture, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the permission is already granted, saving starts immediately. Otherwise the answer
        // arrives in onRequestPermissionsResult, which starts the save from there. Both paths
        // report the item as handled.
        if (item.getItemId() == AppResources.Id.action_save_to_gallery) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                savePicture();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SAVE_TO_GALLERY);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePicture() {
        // Saving runs on the io scheduler and results come back on the main thread. The
        // subscription is kept so that onDestroy() can unsubscribe it.
        saveSubscription =
                pictureSaver.saveToGallery(messageId, chatId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            path -> onSaveSuccess(path),
                            e -> onSaveError(e)
                    );
    }

    private void onSaveSuccess(String path) {
        // The result can arrive after the fragment has been detached, when getView and getActivity
        // no longer give usable values, so the snackbar is skipped.
        if (isAdded()) {
            showResultSnackbar(AppResources.StringRes.msg_picture_save_to_gallery_success, false);
        }
    }

    private void onSaveError(Throwable e) {
        if (isAdded()) {
            showResultSnackbar(AppResources.StringRes.msg_picture_save_to_gallery_failed, true);
        }
    }

    /**
     * Errors use LENGTH_LONG and successes LENGTH_SHORT. The built snackbar is passed, together
     * with the activity, to MessengerUtils.styleSnackbar.
     */
    private void showResultSnackbar(int resourceId, boolean isError) {
        Snackbar snackbar = Snackbar.make(getView(), resourceId, isError ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        MessengerUtils.styleSnackbar(snackbar, getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_SAVE_TO_GALLERY) {
            // An empty grantResults array, which the platform can deliver when the request is
            // interrupted, is treated as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                savePicture();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // permission denied for good
                PermissionDeniedDialog dialog = PermissionDeniedDialog.newInstance(
                        AppResources.StringRes.msg_picture_title_permission_denied,
                        AppResources.StringRes.msg_chat_permission_denied_storage);
                // This branch runs only when the request was denied and no rationale may be shown,
                // which is treated as a permanent denial, so the dialog points the user to
                // settings. commitAllowingStateLoss lets the dialog be added even after state has
                // been saved.
                getFragmentManager().beginTransaction().add(dialog, PermissionDeniedDialog.TAG).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layout2.fragment_picture, container, false);
        pictureView = (PhotoView) rootView.findViewById(AppResources.Id.picture);
        progressBar = (ProgressBar) rootView.findViewById(AppResources.Id.progressBar);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // bind() here is paired with unbind() in onPause(). Keep the two balanced.
        fileRepository.bind();
        // The progress bar is made visible before every load, and the PicassoVisibilityCallback
        // passed to into() receives both the picture view and the progress bar.
        progressBar.setVisibility(View.VISIBLE);
        RequestCreator request = fileRepository.picasso
                .load(pictureUri)
                .error(AppResources.DrawableRes.image_load_error);
        // fit() waits until the PhotoView has been measured and resizes the image to its bounds.
        // centerInside keeps the whole picture visible inside those bounds.
        request.fit();
        request.centerInside()
                .into(pictureView, new PicassoVisibilityCallback(pictureView, progressBar));
    }

    @Override
    public void onPause() {
        fileRepository.unbind();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The field is null until a save has been started. Unsubscribing stops a running save from
        // calling back into the destroyed fragment.
        if (saveSubscription != null) {
            saveSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
