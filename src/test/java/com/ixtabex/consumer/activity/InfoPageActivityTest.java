/*
 * Robolectric tests of the info list and the info pages. The first test clicks each row of
 * InfoListActivity and feeds the intent it starts into a new InfoPageActivity. It then checks
 * which fragment fills the container, the page title, and sample content of the FAQ, affections
 * and conversion pages. The second test fills in the contact form step by step: it checks the
 * error marking, the subject picker dialog and the email chooser intent. Every step that posts
 * work to the main looper is followed by an idle, so the assertions see its effects.
 */
package com.ixtabex.consumer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtabex.consumer.fragment.AboutFragment;
import com.ixtabex.consumer.fragment.AffectionsFragment;
import com.ixtabex.consumer.fragment.ContactFragment;
import com.ixtabex.consumer.fragment.ConversionFragment;
import com.ixtabex.consumer.fragment.DisclaimerFragment;
import com.ixtabex.consumer.fragment.FaqFragment;
import com.ixtabex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoPageActivityTest {

    /**
     * The same index i is used for the row title, the EXTRA_PAGE value and the expected fragment
     * class. This order must therefore match R.array.info_pages and the page numbering, or the
     * test fails on the mismatched entries.
     */
    private static final Class<?>[] PAGES = {FaqFragment.class, ContactFragment.class, AffectionsFragment.class,
            ConversionFragment.class, AboutFragment.class, DisclaimerFragment.class};

    /**
     * Used only to read strings and string arrays, which are compared with what the screens show.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper. Posted layout passes, fragment transactions and
     * dialog callbacks therefore finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InfoPageActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and focus is then
        // reported as gained. The idle that follows runs whatever those callbacks posted.
        InfoPageActivity page = Robolectric.buildActivity(InfoPageActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return page;
    }

    /** Binds one row of a list as the RecyclerView would, whether or not it is on screen. */
    @SuppressWarnings("unchecked")
    private static View row(View page, int position) {
        // The holder is created for the row's own view type, so rows with different layouts bind
        // correctly, such as the affections list's heading at position 0. The returned view is
        // never attached to the list.
        RecyclerView list = page.findViewById(R.id.list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        // Throws if the id is missing from that view or is not a TextView, which makes a layout
        // change fail loudly.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Job 12: each row of the info list opens its page, with its title and content. */
    @Test
    public void eachInfoRowOpensItsPage() {
        // Opened with no extras, as from the app's menu.
        InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.PagesList);
        String[] titles = context.getResources().getStringArray(R.array.info_pages);
        // One row per entry of PAGES, so the loop below reaches every row.
        assertEquals(PAGES.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < PAGES.length; i++) {
            // Rows outside the laid-out area have no holder. Scrolling and then idling lays out
            // row i, so findViewHolderForAdapterPosition does not return null.
            rows.scrollToPosition(i);
            idle();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], text(row, R.id.title));
            row.performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // intent started by its own click.
            Intent intent = shadowOf(list).getNextStartedActivity();
            // The default of -1 makes a missing extra fail instead of passing for page 0.
            assertEquals(i, intent.getIntExtra(InfoPageActivity.EXTRA_PAGE, -1));
            InfoPageActivity page = open(intent);
            Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(PAGES[i], shown.getClass());
            // The FAQ page shows faq_title instead of its row title, and every other page repeats
            // its row title. The title view sits in the activity's layout, so it is looked up from
            // the decor view.
            assertEquals(i == 0 ? context.getString(R.string.faq_title) : titles[i], text(page.getWindow().getDecorView(), R.id.customFontTextView));
            View content = shown.getView();
            if (i == 0) {
                // Answers 4 and 5 end in their links; the others are plain text.
                assertEquals(5, ((RecyclerView) content.findViewById(R.id.list)).getAdapter().getItemCount());
                CharSequence plain = ((TextView) row(content, 0).findViewById(R.id.content)).getText();
                // The first answer must carry no URLSpan: either it is not Spanned at all, or it
                // has zero spans.
                assertEquals(false, plain instanceof Spanned && ((Spanned) plain).getSpans(0, plain.length(), URLSpan.class).length > 0);
                // Positions 3 and 4 are the zero-based places of answers 4 and 5, which is why
                // they pair with faq_content_4_link and faq_content_5_link.
                for (int answer = 3; answer <= 4; answer++) {
                    Spanned html = (Spanned) ((TextView) row(content, answer).findViewById(R.id.content)).getText();
                    URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
                    assertEquals(context.getString(answer == 3 ? R.string.faq_content_4_link : R.string.faq_content_5_link), links[0].getURL());
                    // The linked text is cut out between the span's start and end, and it must
                    // equal the faq_link_attribute string.
                    assertEquals(context.getString(R.string.faq_link_attribute),
                            html.subSequence(html.getSpanStart(links[0]), html.getSpanEnd(links[0])).toString());
                }
            } else if (i == 2) {
                // An empty title heads the measures, then one per measure, then the functions.
                assertEquals(18, ((RecyclerView) content.findViewById(R.id.list)).getAdapter().getItemCount());
                // The heading row at position 0 hides its title view instead of showing empty
                // text.
                assertEquals(View.GONE, row(content, 0).findViewById(R.id.title).getVisibility());
                // These literals are the English resource texts, so the test assumes the default
                // English resources.
                assertEquals("At 0.2 ‰", text(row(content, 1), R.id.title));
                assertEquals("Vision", text(row(content, 13), R.id.title));
            } else if (i == 3) {
                assertEquals(11, ((RecyclerView) content.findViewById(R.id.list)).getAdapter().getItemCount());
                // Position 1 is the first beverage row, after the conversion list's first row; the
                // checks read its second volume and quantity columns.
                View beer = row(content, 1);
                assertEquals("Beer (3.5 %)", text(beer, R.id.beverage_text));
                assertEquals("50 cl", text(beer, R.id.volume_two));
                assertEquals("4.4 cl of spirits", text(beer, R.id.quantity_two));
            }
        }
    }

    /** Contact: empty required fields are marked with an alert, the subject comes from the picker, and a full form opens the email chooser. */
    @Test
    public void contactMarksMissingFieldsAndSendsEmail() {
        // Page 1 is ContactFragment, the second entry of PAGES.
        InfoPageActivity page = open(new Intent(context, InfoPageActivity.class).putExtra(InfoPageActivity.EXTRA_PAGE, 1));
        EditText name = page.findViewById(R.id.contact_name_input);
        EditText subject = page.findViewById(R.id.contact_subject_input);
        EditText phone = page.findViewById(R.id.contact_phone_input);
        EditText message = page.findViewById(R.id.contact_message_input);
        View send = page.findViewById(R.id.contact_send_button);
        page.showKeyboard(name);
        // The shadow InputMethodManager records the request from showKeyboard, so the soft input
        // reads as visible.
        assertTrue(shadowOf((InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // The first send happens with every field empty.
        send.performClick();
        // Name, subject and message are required and get the error background. Phone is optional
        // and keeps the grey one.
        for (EditText field : new EditText[]{name, subject, message}) {
            assertEquals(R.drawable.rounded_edit_text_error, shadowOf(field.getBackground()).getCreatedFromResId());
        }
        assertEquals(R.drawable.rounded_edit_text_grey, shadowOf(phone.getBackground()).getCreatedFromResId());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.contact_alert_input_missing), shadowOf(alert).getMessage().toString());
        // A failed check opens an alert and starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        // Closing the alert makes sure the picker opened next becomes the latest dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Clicking the subject field opens an AlertDialog holding a NumberPicker, instead of
        // taking typed text.
        subject.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(2);
        // In this trace, value 2 of the picker becomes the subject "Feedback" once the positive
        // button is pressed.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Feedback", subject.getText().toString());
        // Filling a field clears its own error marking, without waiting for another send.
        assertEquals(R.drawable.rounded_edit_text_grey, shadowOf(subject.getBackground()).getCreatedFromResId());

        name.setText("Anna");
        phone.setText("555 123");
        message.setText("The light stays red.");
        // All required fields now hold text, so send passes the checks and starts an activity.
        send.performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.contact_alert_email_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The email intent travels inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{context.getString(R.string.email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is "Name: " plus the name, a newline, "Phone: " plus the phone, a blank line,
        // and then the message.
        assertEquals("Name: Anna\nPhone: 555 123\n\nThe light stays red.", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
