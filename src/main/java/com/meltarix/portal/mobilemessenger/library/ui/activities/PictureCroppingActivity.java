/*
 * Lets the user crop the picture given as the intent data, saves the crop as a JPEG in the cache
 * directory, and returns the file Uri as the result. onCreate waits for the first layout, then
 * loads the image scaled to fit the CropView. Touches hide the done button while the image is
 * dragged. A click runs cropAndSave on the io scheduler and delivers the Uri or the error on the
 * main thread, where finishWithResult or showCropError sets the result and finishes. The
 * subscription from the click is released in onDestroy.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lyft.android.scissors.CropView;
import com.squareup.picasso.Callback;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.avatar.AvatarFileStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources.Id;
import com.meltarix.portal.mobilemessenger.library.AppResources.Layout2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PictureCroppingActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener {
    static final String TAG = PictureCroppingActivity.class.getSimpleName();

    /**
     * Format passed to BitmapUtils.saveBitmap, which matches the ".tmp.jpg" suffix of the output
     * file.
     */
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    @SuppressWarnings("WeakerAccess")
    @Inject
    public ChatImageLoader imageLoader;
    @SuppressWarnings("WeakerAccess")
    @Inject
    public FileStorage cacheDirProvider;

    /**
     * Shared with the load callbacks and with cropAndSave, which reads the viewport and bitmap
     * from it.
     */
    @SuppressWarnings("WeakerAccess")
    CropView cropView;
    @SuppressWarnings("WeakerAccess")
    View progressView;
    private FloatingActionButton doneButton;
    /**
     * Set by onClick and released in onDestroy.
     */
    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        MessengerLibrary.INSTANCE.getComponent().inject(this);

        // The window draws no background of its own.
        getWindow().setBackgroundDrawable(null);

        setContentView(Layout2.activity_picture_cropping);

        cropView = (CropView) findViewById(Id.crop_view);

        // Hide the done button while the image is being dragged.
        if (null != cropView) {
            cropView.setOnTouchListener(this);
        }
        doneButton = (FloatingActionButton) findViewById(Id.crop_done);
        if (null != doneButton) {
            doneButton.setOnClickListener(this);
        }

        progressView = findViewById(Id.progress);
        // The spinner stays visible until the image loads or a load error finishes the activity.
        progressView.setVisibility(View.VISIBLE);

        // Loading is deferred until layout, because resize needs the crop view's measured width
        // and height, which are zero before the first layout pass.
        cropView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final Uri data = getIntent().getData();
                        Logger2.debug2(TAG, "Picture URI is: " + data);
                        // centerInside scales the picture down to fit inside the view's width and
                        // height and keeps its aspect ratio.
                        imageLoader.picasso
                                .load(data)
                                .resize(cropView.getWidth(), cropView.getHeight())
                                .centerInside()
                                .into(cropView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        progressView.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Logger2.error(TAG, "Cannot get image " + data);
                                        Toast.makeText(PictureCroppingActivity.this,
                                                StringRes.msg_croppicture_error_general,
                                                Toast.LENGTH_SHORT).show();
                                        // The activity finishes without setResult, so the caller
                                        // gets Android's default RESULT_CANCELED.
                                        finish();
                                    }
                                });

                        // Removing the listener after its first call means the image is loaded
                        // only once, even though layout passes repeat.
                        cropView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        if (null == savedState) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Multi-touch events and touches before the bitmap exists are passed on without changing
        // the button.
        if (event.getPointerCount() > 1 || cropView.getImageBitmap() == null) {
            return false;
        }
        int action = event.getActionMasked();
        // Down and move hide the button; up, cancel and every other action show it again.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            doneButton.hide();
        } else {
            doneButton.show();
        }
        return false;
    }

    /**
     * Runs on the io scheduler. It emits the file Uri, or null when no file could be created. An
     * IOException from creating or saving the file becomes onError.
     */
    private void cropAndSave(String fileName, Emitter emitter) {
        try {
            // The file is named from fileName plus ".tmp.jpg" inside the cache directory. A null
            // file leads to emitting null, which finishWithResult turns into RESULT_CANCELED.
            File profileFile = AvatarFileStore.createProfileFile(fileName, ".tmp.jpg", cacheDirProvider.getCacheDir());
            Bitmap croppedBitmap = null;
            if (profileFile != null) {
                CropView cropView = this.cropView;
                if (cropView.getImageBitmap() != null) {
                    Bitmap.Config bitmapConfig = cropView.getImageBitmap().getConfig();
                    // getConfig can return null, so ARGB_8888 is used in that case.
                    if (bitmapConfig == null) {
                        bitmapConfig = Bitmap.Config.ARGB_8888;
                    }
                    croppedBitmap = Bitmap.createBitmap(cropView.getViewportWidth(), cropView.getViewportHeight(),
                            bitmapConfig);
                    Canvas canvas = new Canvas(croppedBitmap);
                    // Shifts the canvas so the viewport, centred in the view, lands at the
                    // bitmap's origin. For example, a right edge of 1080 with a viewport 900 wide
                    // gives (1080-900)/2 = 90, so x moves by -90; the same holds for the bottom
                    // and height.
                    canvas.translate(-((cropView.getRight() - cropView.getViewportWidth()) / 2), -((cropView.getBottom() - cropView.getViewportHeight()) / 2));
                    cropView.drawBitmap(canvas);
                }
                if (croppedBitmap != null) {
                    // The output is always 1920 by 1920 whatever the viewport size; for example, a
                    // 900 by 900 viewport is scaled up about 2.13 times, without filtering.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1920, 1920, false);
                    try {
                        try {
                            BitmapUtils.saveBitmap(resizedBitmap, profileFile, COMPRESS_FORMAT);
                        } catch (IOException e) {
                            Logger2.error(TAG, e.getLocalizedMessage(), e);
                            // Logged here, then rethrown so the outer catch passes it to the
                            // subscriber as onError.
                            throw e;
                        }
                    } finally {
                        resizedBitmap.recycle();
                        // createScaledBitmap can return the same instance when no scaling is
                        // needed, so this check stops the same bitmap from being recycled twice.
                        if (croppedBitmap != resizedBitmap) {
                            croppedBitmap.recycle();
                        }
                    }
                }
                // The file Uri is emitted as the single value, and then the stream completes.
                emitter.onNext(Uri.fromFile(profileFile));
            } else {
                emitter.onNext(null);
            }
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    private void finishWithResult(Uri uri) {
        // A null Uri means no output file was created and maps to RESULT_CANCELED.
        if (uri != null) {
            Intent intent = new Intent();
            intent.setData(uri);
            setResultAndFinish(Activity.RESULT_OK, intent);
        } else {
            setResultAndFinish(Activity.RESULT_CANCELED, null);
        }
    }

    private void showCropError(Throwable e) {
        // Any crop error is only logged, and the caller sees RESULT_CANCELED without a message.
        Logger2.error(TAG, e.getLocalizedMessage(), e);
        setResultAndFinish(Activity.RESULT_CANCELED, null);
    }

    private void setResultAndFinish(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops the result from reaching finishWithResult after the activity has
        // been destroyed.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * fileName becomes the base name of the output file; pictureUri is the image to crop.
     */
    public static Intent newIntent(Context context, String fileName, Uri pictureUri) {
        Intent cropIntent = new Intent(context, PictureCroppingActivity.class);
        cropIntent.putExtra("temp_file_name", fileName);
        cropIntent.setData(pictureUri);
        return cropIntent;
    }

    @Override
    public void onClick(View view) {
        final Bundle extras = getIntent().getExtras();
        String fileName = "croppedimage";
        // The name "croppedimage" is used when the extra is missing.
        if (null != extras && extras.containsKey("temp_file_name")) {
            fileName = extras.getString("temp_file_name", "croppedimage");
        }
        // An effectively final copy is needed to capture the name in the lambda below.
        String finalFileName = fileName;
        Observable<Uri> observable =
                Observable.create((Emitter<Uri> emitter) -> cropAndSave(finalFileName, emitter), Emitter.BackpressureMode.NONE);
        // The progress view is not hidden again, because both outcomes finish the activity.
        progressView.setVisibility(View.VISIBLE);
        subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> finishWithResult(uri), e -> showCropError(e));
    }
}
