/*
 * Drives the own-profile screen under Robolectric against the server that StartedAppRule starts,
 * with one test each for the nickname, the phone number and the picture. Each test builds the
 * activity and waits with until for loads and results that arrive later. It then checks the views
 * and also what the server or the stored preferences hold. Robolectric does not run the activities
 * that the screen starts, so the tests take each started intent from the shadow, build that
 * activity themselves and pass its result back with receiveResult.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.gateway.registration.VerificationCodeFetcher;
import com.meltarix.portal.mobilemessenger.gateway.token.JavaTokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatScreenTest;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The tests run on the JVM under Robolectric, with StartedApplication as the app class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class EditProfileTest {
    /**
     * The rule gives each test the app's context, its account (jid, user) and the server that the
     * assertions read back.
     */
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** The own profile's screen shows the phone number; a nickname typed there and confirmed with Enter is saved on the server and shown. */
    @Test
    public void aNicknameConfirmedWithEnterIsSavedOnTheServerAndShown() throws Exception {
        app.connect();
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView phone = screen.findViewById(R.id.user_info_phone);
        // The number loads after setup, so the test waits for text first; the shown "+49 1511
        // 2345678" is the grouped form of the stored "+4915112345678" checked in the next test.
        until(() -> phone.getText().length() > 0);
        assertEquals("+49 1511 2345678", phone.getText().toString());

        TextView nickname = screen.findViewById(R.id.user_info_nickname);
        EditText input = screen.findViewById(R.id.user_info_nickname_input);
        // Tapping the shown name swaps in the input, which is only typed into once it is shown.
        nickname.performClick();
        until(input::isShown);
        input.setText("Zed");
        input.setText("Zedx"); // typed on, then taken back: the name shown is saved
        input.setText("Zed");
        // A whole key press, down then up, as a keyboard sends it.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The server's copy is checked before the view, and the view must again show the name, not
        // the input.
        until(() -> "Zed".equals(app.server.nickname(app.jid)));
        until(() -> nickname.isShown() && "Zed".contentEquals(nickname.getText()));
    }

    /**
     * The number tapped on the own profile is changed: the code arrives for the new number, a
     * wrong code is refused, the right one changes the number in the app and on the server.
     */
    @Test
    public void theTappedNumberIsChangedWithTheCodeSentToTheNewNumber() throws Exception {
        app.connected();
        // Kept so that the end of the test can check that a new number keeps the same account.
        String account = app.user.preferences.getString("USER_ID", null);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView phone = screen.findViewById(R.id.user_info_phone);
        until(() -> phone.getText().length() > 0);
        phone.performClick();
        // Tapping the number starts another activity; its class is read from the intent, so the
        // test builds whatever the screen asks for.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent registration = shadowOf(screen).getNextStartedActivity();
        AppCompatActivity change = Robolectric.buildActivity(
                Class.forName(registration.getComponent().getClassName()).asSubclass(AppCompatActivity.class), registration)
                .setup().get();
        ((EditText) change.findViewById(R.id.editPhone)).setText("2015550124");
        // The button is a container, and the click goes to the progress_button inside it.
        change.findViewById(R.id.btnContinue).findViewById(R.id.progress_button).performClick();
        until(() -> change.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer)
                instanceof RegistrationVerificationCodeFragment);
        // The code that the server sent to "+1" plus the typed "2015550124" is fetched directly,
        // blocking until it arrives.
        String sent = new VerificationCodeFetcher().fetchVerificationCode("+12015550124").toBlocking().last();

        EditText code = change.findViewById(R.id.editVerificationCode);
        // A wrong six-digit code: one more than the sent code, wrapped modulo 1000000 and
        // zero-padded, so "123456" becomes "123457" and "999999" becomes "000000".
        code.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000));
        change.findViewById(R.id.btnDone).findViewById(R.id.progress_button).performClick();
        String refused = change.getString(R.string.msg_registrationverification_error_wrong_code);
        // The refusal is found as text shown anywhere in the activity's window.
        until(() -> ChatScreenTest.shown(change.getWindow().getDecorView(), refused) != null);
        // A refused code leaves the stored number as it was.
        assertEquals("+4915112345678", app.user.preferences.getString("PHONE", null));

        // The field is disabled while the check runs, so the right code is only typed once it is
        // enabled again.
        until(code::isEnabled);
        code.setText(sent);
        change.findViewById(R.id.btnDone).findViewById(R.id.progress_button).performClick();
        until(() -> "+12015550124".equals(app.user.preferences.getString("PHONE", null)));
        // The number changes but the account id does not.
        assertEquals(account, app.user.preferences.getString("USER_ID", null));
        // A token renewal done with the app's own refresh token returns the new number, which
        // shows that the server changed it too.
        assertEquals("+12015550124", new JavaTokenProvider(app.server.getHttpUrl() + "/", app.user.getClientId())
                .renewTokens(new RenewRequest(app.user.getRefreshToken(), app.user.getBrand())).toBlocking().single().getPhone());
    }

    /**
     * A picture picked from the gallery and cropped becomes the own profile's picture on the server;
     * deleted from the picture source's delete entry and confirmed, it is gone from the server.
     */
    @Test
    public void aPickedAndCroppedPictureBecomesTheProfilePicture() throws Exception {
        app.connect();
        // The picture flow needs this permission, which is granted to the shadow application
        // before the screen starts.
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        until(() -> screen.findViewById(R.id.edit_profile_picture_fab).isShown());
        screen.findViewById(R.id.edit_profile_picture_fab).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A 300 by 200 PNG written to the app's files stands in as the picture chosen in the
        // gallery.
        File picture = new File(app.context.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Once the pick is received, the screen starts the cropping activity for a result.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        PictureCroppingActivity cropScreen = Robolectric.buildActivity(PictureCroppingActivity.class, crop.intent).setup().get();
        until(() -> !cropScreen.findViewById(R.id.progress).isShown()); // the picture is loaded
        cropScreen.findViewById(R.id.crop_done).performClick();
        until(cropScreen::isFinishing);
        // Done finishes the cropper with RESULT_OK, and its result intent is passed back to the
        // profile screen.
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        until(() -> app.server.picture(app.jid) != null);

        screen.findViewById(R.id.edit_profile_picture_fab).performClick();
        ShadowActivity.IntentForResult source = shadowOf(screen).getNextStartedActivityForResult();
        // No data is sent back; only the result code selects the delete entry.
        shadowOf(screen).receiveResult(source.intent, 39, null); // the delete entry's result
        // The confirmation is a dialog fragment found by its tag; the test waits because it
        // appears after the result is handled.
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("delete_picture_confirmation") != null);
        AlertDialog confirmation = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("delete_picture_confirmation")).getDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the positive button of the confirmation removes the picture from the server.
        until(() -> app.server.picture(app.jid) == null);
    }
}
