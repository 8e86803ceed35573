/*
 * Drives the expense screens as a user would and checks the results in the expenses table, the
 * default-currency preference and the exported zip. Each test opens activities through
 * Robolectric, fills in fields, closes the screen with finish and then queries App.DB directly.
 * The first test carries one entry from adding through listing and export to deletion. The other
 * two check that an entry without an amount is not stored, and that a mistyped amount followed by
 * an applied template leaves a saved row as it was. Most steps that open or close a screen or
 * dialog are followed by idle() before anything is read.
 */
package com.zaldanix.clusbsync.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.expenses.ExpenseActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpenseViewActivity;
import com.zaldanix.clusbsync.activities.expenses.ExpensesListActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Expenses through their screens, read back from App.DB and the export file. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest extends ProgramTest
{
    /**
     * Counts the rows with exactly this vendor. A result of 0 shows that an entry was never saved
     * or has been deleted.
     */
    static int count(String sVendor)
    {
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT count(*) FROM expenses WHERE vendor=?", new String[] {sVendor});
        c.moveToFirst();
        int i = c.getInt(0);
        c.close();
        return i;
    }

    /**
     * ACTION_INSERT with no data URI opens a blank add screen. setup() takes the activity through
     * create, start and resume, so its views and spinners can be used at once.
     */
    private ExpenseActivity startAdd()
    {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(m_context, ExpenseActivity.class);
        ExpenseActivity a = Robolectric.buildActivity(ExpenseActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Fails the test if the spinner has no item at iPosition. Otherwise it selects that item and
     * returns it, so its m_lId and m_sName can be matched against the stored row and the export.
     */
    private static Utility.SpinnerItem pick(ExpenseActivity a, int iId, int iPosition)
    {
        ButtonSpinner spinner = (ButtonSpinner)a.findViewById(iId);
        assertTrue(spinner.getCount() > iPosition);
        spinner.setSelection(iPosition);
        return (Utility.SpinnerItem)spinner.getSelectedItem();
    }

    @Test
    public void expenseAddedListedExportedDeleted() throws Exception
    {
        ExpenseActivity add = startAdd();
        Utility.SpinnerItem type = pick(add, R.id.expense_type_spinner, 1);
        Utility.SpinnerItem method = pick(add, R.id.expense_method_spinner, 1);
        Utility.SpinnerItem currency = pick(add, R.id.expense_currency_spinner, 1);
        ((EditText)add.findViewById(R.id.expense_amount)).setText("12.50");
        ((EditText)add.findViewById(R.id.expense_vendor)).setText("Corner Cafe");
        // The row is queried straight after finish, so closing the screen is what writes the
        // entry.
        add.finish();
        idle();

        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT autoid, type, payment, currency, amount FROM expenses WHERE vendor=?", new String[] {"Corner Cafe"});
        assertTrue(c.moveToFirst());
        long lId = c.getLong(0);
        assertEquals(type.m_lId, c.getLong(1));
        assertEquals(method.m_lId, c.getLong(2));
        assertEquals(currency.m_lId, c.getLong(3));
        assertEquals(1250, c.getLong(4));    // stored in the currency's smallest unit
        c.close();
        // Saving an expense also stores its currency as the default for the next one.
        assertEquals(currency.m_lId, App.getPrefLong("expenseDefaultCurrency", 0));

        // Listed with its amount.
        ExpensesListActivity list = Robolectric.buildActivity(ExpensesListActivity.class, new Intent(m_context, ExpensesListActivity.class)).setup().get();
        idle();
        ListView listView = (ListView)list.findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        int iRow = -1;
        // Finds the list position by matching adapter item ids against the autoid read above. The
        // last match wins, and -1 means the entry is not listed.
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItemId(i) == lId) iRow = i;
        assertTrue(iRow >= 0);
        View row = adapter.getView(iRow, null, listView);
        // Only checks that "12.50" appears somewhere in the text, so other formatting around the
        // amount does not fail the test.
        assertTrue(((TextView)row.findViewById(R.id.expense_amount)).getText().toString().contains("12.50"));
        assertEquals("Corner Cafe", ((TextView)row.findViewById(R.id.expense_vendor)).getText().toString());

        // Exported: a zip holding the tab-separated text file, offered for sending.
        File zip = new File(App.getStorageLocationDb() + "expenses.zip");
        // Removes any zip left by an earlier run, so the file read below can only come from this
        // export.
        zip.delete();
        list.onMenuItem(R.id.item_menu_export);
        Intent chooser = null;
        // Polls up to 100 times, 100 ms apart (about 10 s), and stops at the first activity
        // started from the list screen.
        for (int i = 0; i < 100 && chooser == null; i++)
        {
            Thread.sleep(100);
            idle();
            chooser = shadowOf(list).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        String sCsv = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            // Walks every entry in the zip but decodes only expenses.txt, as UTF-8. sCsv stays
            // null if that entry is missing.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                if (e.getName().equals("expenses.txt"))
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    sCsv = out.toString("UTF-8");
                }
        }
        assertNotNull(sCsv);
        if (sCsv.startsWith("\uFEFF")) sCsv = sCsv.substring(1);    // the file starts with a byte order mark
        // Rows end in CRLF. lines[0] is the header, whose first two columns are the type and
        // amount labels.
        String[] lines = sCsv.split("\r\n");
        assertTrue(lines[0].startsWith(m_context.getString(R.string.ExpenseType) + "\t" + m_context.getString(R.string.Amount) + "\t"));
        String sLine = null;
        // The surrounding tabs make the vendor match a whole field, not part of a longer name.
        for (String s : lines) if (s.contains("\tCorner Cafe\t")) sLine = s;
        // Uses the whole export as the failure message, so a missing row shows what was written
        // instead.
        assertNotNull(sCsv, sLine);
        String[] fields = sLine.split("\t");
        assertEquals(type.m_sName, fields[0]);
        assertTrue(fields[1], fields[1].contains("12.50"));
        assertEquals(method.m_sName, fields[2]);

        // Deleted from its view screen after the confirmation.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lId)));
        view.setClass(m_context, ExpenseViewActivity.class);
        ExpenseViewActivity viewer = Robolectric.buildActivity(ExpenseViewActivity.class, view).setup().get();
        idle();
        viewer.onMenuItem(R.id.item_menu_delete);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("Corner Cafe"));
    }

    @Test
    public void expenseWithoutAmountIsNotSaved()
    {
        // Starts from 0, so the final check shows that a currency picked on an entry that is not
        // saved is not stored as the default, unlike in the first test.
        App.setPrefLong("expenseDefaultCurrency", 0);
        ExpenseActivity add = startAdd();
        pick(add, R.id.expense_currency_spinner, 1);
        ((EditText)add.findViewById(R.id.expense_vendor)).setText("No Amount Shop");
        add.finish();
        idle();
        // Only the vendor and currency were set, with no amount, so closing the screen must not
        // create a row.
        assertEquals(0, count("No Amount Shop"));
        assertEquals(0, App.getPrefLong("expenseDefaultCurrency", 0));   // the default currency is kept
    }

    @Test
    public void unreadableAmountDoesNotSaveATemplateOverTheExpense()
    {
        ExpenseActivity add = startAdd();
        pick(add, R.id.expense_currency_spinner, 1);
        ((EditText)add.findViewById(R.id.expense_amount)).setText("4.20");
        ((EditText)add.findViewById(R.id.expense_vendor)).setText("Corner Shop");
        add.finish();
        idle();
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT autoid FROM expenses WHERE vendor=?", new String[] {"Corner Shop"});
        assertTrue(c.moveToFirst());
        long lId = c.getLong(0);
        c.close();
        ContentValues template = new ContentValues();
        template.put("name", "Parking");
        template.put("recordType", 6);
        template.put("data", "{\"note\":\"Parking ticket\"}");
        // Adds a template of recordType 6 whose data holds only a note; it is applied to the saved
        // expense further down.
        assertTrue(App.DB.insertTemplate(template) > 0);

        // The amount is mistyped, then a template is applied and the screen closed
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(Expenses.CONTENT_URI, Long.toString(lId)));
        intent.setClass(m_context, ExpenseActivity.class);
        ExpenseActivity edit = Robolectric.buildActivity(ExpenseActivity.class, intent).setup().get();
        idle();
        ((EditText)edit.findViewById(R.id.expense_amount)).setText("1.2.3");
        edit.onMenuItem(R.id.item_menu_template);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView listView = findList(list.getWindow().getDecorView());
        // Clicks the last entry of that list, passing its view, position and id as a real tap
        // would.
        int iPos = listView.getCount() - 1;
        listView.performItemClick(listView.getAdapter().getView(iPos, null, listView), iPos, listView.getAdapter().getItemId(iPos));
        idle();
        // Closes the list dialog if the click left it open, before the edit screen is finished.
        if (list.isShowing())
            list.dismiss();
        edit.finish();
        idle();

        c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT vendor, amount FROM expenses WHERE autoid=?", new String[] {Long.toString(lId)});
        assertTrue(c.moveToFirst());
        assertEquals("Corner Shop", c.getString(0));
        // The row still holds what the first save wrote: the vendor "Corner Shop" and 4.20 stored
        // as 420.
        assertEquals(420, c.getLong(1));
        c.close();
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found, or null if there is
     * none.
     */
    private static ListView findList(View view)
    {
        if (view instanceof ListView)
            return (ListView)view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
            {
                ListView list = findList(((android.view.ViewGroup)view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }
}
