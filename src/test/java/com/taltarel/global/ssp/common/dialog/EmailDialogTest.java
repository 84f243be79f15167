/*
 * Tests EmailDialog under Robolectric against the local test server, with a dialog opened before
 * each test. Setup finds the dialog's inputs by type and position, and the submit view by its
 * text. The tests cover a sent inquiry, the checks that block sending, the domain picker, a server
 * that is down, and the details link. Results are read from toasts, from the dialog's state and
 * from the requests the server recorded.
 */
package com.taltarel.global.ssp.common.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltarel.global.StandInServerTest;
import com.taltarel.global.ssp.common.SspManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmailDialogTest extends StandInServerTest {
    private Activity activity;
    private EmailDialog dialog;
    private EditText localPart;
    private EditText domain;
    private EditText message;
    private CheckableView agree;
    private TextView submit;

    @Before
    public void openDialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the dialog exists; the inquiry test expects this id to arrive as the
        // request's app_id.
        SspManager.getInstance().setUserId("user-7");
        dialog = new EmailDialog(activity, android.R.style.Theme_Black_NoTitleBar, false, false, "");
        dialog.show();
        // findAll returns views in layout order, so these indices depend on the local part, domain
        // and message inputs being laid out in that order; moving one in the layout shifts the
        // others.
        List<EditText> inputs = findAll(dialog.getWindow().getDecorView(), EditText.class);
        localPart = inputs.get(0);
        domain = inputs.get(1);
        message = inputs.get(2);
        agree = findAll(dialog.getWindow().getDecorView(), CheckableView.class).get(0);
        // Matches on exact text, so findFirst().get() throws NoSuchElementException if no TextView
        // shows the submit label.
        submit = findAll(dialog.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals(EmailDialogText.submitText)).findFirst().get();
    }

    /**
     * Each call clicks agree once, and agree toggles, so calling this with the box already ticked
     * would untick it.
     */
    private void fillIn(String local, String text) {
        localPart.setText(local);
        message.setText(text);
        agree.performClick();
    }

    @Test
    public void inquiryReachesTheServerAndClosesTheDialog() {
        fillIn("user", "My coins are missing.");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The send finishes asynchronously; waitFor idles the main looper until the result toast
        // appears, failing after ten seconds.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(EmailDialogText.sentMessage + "\n" + EmailDialogText.sentDetail, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Map<String, String> inquiry = server.requests().get(0);
        // The domain input is never touched, so the expected address is the typed local part
        // joined to the domain the dialog starts with.
        assertEquals("user@gmail.com", inquiry.get("mail_to"));
        assertEquals("My coins are missing.", inquiry.get("content"));
        assertEquals("user-7", inquiry.get("app_id"));
    }

    @Test
    public void checksStopTheInquiryWithTheirOwnMessage() {
        // Submit stays disabled until agree is ticked, and unticking disables it again.
        assertFalse(submit.isEnabled());
        agree.performClick();
        assertTrue(agree.isSelected());
        assertTrue(submit.isEnabled());
        agree.performClick();
        assertFalse(submit.isEnabled());

        // The two clicks above left agree unticked, so fillIn ticks it and submit is enabled for
        // the checks below.
        fillIn("", "Hello");
        submit.performClick();
        // The checks run in order: an empty local part first, then one containing a space, then an
        // empty message; each shows its own toast.
        assertEquals(EmailDialogText.emptyEmailError, ShadowToast.getTextOfLatestToast());
        localPart.setText("us er");
        submit.performClick();
        assertEquals(EmailDialogText.invalidEmailError, ShadowToast.getTextOfLatestToast());
        localPart.setText("user");
        message.setText("");
        submit.performClick();
        assertEquals(EmailDialogText.emptyMessageError, ShadowToast.getTextOfLatestToast());
        // Runs any pending main-thread work, so an empty request list shows that no failed check
        // let a send through.
        shadowOf(getMainLooper()).idle();
        assertTrue(server.requests().isEmpty());
        assertTrue(dialog.isShowing());
    }

    /**
     * Taps the domain input through its parent, as a real touch arrives, using the input's centre
     * in the parent's coordinates. The looper is idled before, so layout has given the input its
     * bounds, and after, so the picker is on screen.
     */
    private void tapDomain() {
        shadowOf(getMainLooper()).idle();
        ViewGroup box = (ViewGroup) domain.getParent();
        float x = domain.getLeft() + domain.getWidth() / 2f, y = domain.getTop() + domain.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void domainPickerFillsTheDomainAndItsLastEntryClearsItForTyping() {
        tapDomain();
        ListView options = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(0, options.getCheckedItemPosition());
        // Position 1 fills in domainOption2 and disables the input, so a picked domain cannot be
        // edited.
        options.performItemClick(null, 1, 1);
        assertEquals(EmailDialogText.domainOption2, domain.getText().toString());
        assertFalse(domain.isEnabled());

        tapDomain();
        options = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The reopened picker shows the earlier choice as checked.
        assertEquals(1, options.getCheckedItemPosition());
        // Position 3 is the last entry; it empties the input and enables it for typing.
        options.performItemClick(null, 3, 3);
        assertEquals("", domain.getText().toString());
        assertTrue(domain.isEnabled());
        // Kept so the next tap can be shown to focus the enabled input without opening a new
        // picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        tapDomain();
        assertTrue(domain.isFocused());
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownServerShowsTheFailureAndKeepsTheInput() {
        serverDown();
        fillIn("user", "Hello");
        submit.performClick();
        // The loading overlay is the ProgressBar's parent. It is visible while the request is
        // pending and hidden once the failure toast is shown.
        View loading = (View) findAll(dialog.getWindow().getDecorView(), ProgressBar.class).get(0).getParent();
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(EmailDialogText.sendFailedMessage, ShadowToast.getTextOfLatestToast());
        // On failure the dialog stays open and the typed message is kept, so it can be sent again.
        assertTrue(dialog.isShowing());
        assertEquals("Hello", message.getText().toString());
    }

    @Test
    public void moreLinkOpensTheDetailsPage() {
        // The link's text is the more label prefixed with three dots.
        TextView more = findAll(dialog.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals("..." + EmailDialogText.moreText)).findFirst().get();
        more.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(EmailDialogText.detailUrl, intent.getDataString());
    }
}
