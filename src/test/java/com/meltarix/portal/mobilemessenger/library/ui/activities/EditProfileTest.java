package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class EditProfileTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** The own profile's screen shows the phone number; a nickname typed there and confirmed with Enter is saved on the server and shown. */
    @Test
    public void aNicknameConfirmedWithEnterIsSavedOnTheServerAndShown() throws Exception {
        app.connect();
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView phone = screen.findViewById(R.id.user_info_phone);
        until(() -> phone.getText().length() > 0);
        assertEquals("+49 1511 2345678", phone.getText().toString());

        TextView nickname = screen.findViewById(R.id.user_info_nickname);
        EditText input = screen.findViewById(R.id.user_info_nickname_input);
        nickname.performClick();
        until(input::isShown);
        input.setText("Zed");
        input.setText("Zedx"); // typed on, then taken back: the name shown is saved
        input.setText("Zed");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        until(() -> "Zed".equals(app.server.nickname(app.jid)));
        until(() -> nickname.isShown() && "Zed".contentEquals(nickname.getText()));
    }

    /** A picture picked from the gallery and cropped becomes the own profile's picture on the server. */
    @Test
    public void aPickedAndCroppedPictureBecomesTheProfilePicture() throws Exception {
        app.connect();
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        until(() -> screen.findViewById(R.id.edit_profile_picture_fab).isShown());
        screen.findViewById(R.id.edit_profile_picture_fab).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = new File(app.context.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        PictureCroppingActivity cropScreen = Robolectric.buildActivity(PictureCroppingActivity.class, crop.intent).setup().get();
        until(() -> !cropScreen.findViewById(R.id.progress).isShown()); // the picture is loaded
        cropScreen.findViewById(R.id.crop_done).performClick();
        until(cropScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        until(() -> app.server.picture(app.jid) != null);
    }
}
