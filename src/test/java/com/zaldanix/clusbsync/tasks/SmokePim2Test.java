package com.zaldanix.clusbsync.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zaldanix.clusbsync.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokePim2Test
{
    void tryStart(String cls, String action) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Intent intent = new Intent(action);
            intent.setClassName(context, cls);
            Class<? extends Activity> c = Class.forName(cls).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SMOKE OK " + cls + " finishing=" + a.isFinishing());
        } catch (Throwable t) {
            System.out.println("SMOKE FAIL " + cls);
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void smoke() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("SMOKE init " + App.initialize(context));
        String p = "com.zaldanix.clusbsync.activities.";
        String[][] list = {
            {"tasks.TasksListActivity", Intent.ACTION_MAIN},
            {"tasks.TaskActivity", Intent.ACTION_INSERT},
            {"opportunities.OpportunityListActivity", Intent.ACTION_MAIN},
            {"opportunities.OpportunityEditActivity", Intent.ACTION_INSERT},
            {"memos.MemosListActivity", Intent.ACTION_MAIN},
            {"memos.MemoActivity", Intent.ACTION_INSERT},
            {"expenses.ExpensesListActivity", Intent.ACTION_MAIN},
            {"expenses.ExpenseActivity", Intent.ACTION_INSERT},
            {"expenses.ExpenseTypeList", Intent.ACTION_MAIN},
            {"expenses.ExpenseMethodList", Intent.ACTION_MAIN},
            {"expenses.ExpenseCurrencyList", Intent.ACTION_MAIN},
            {"expenses.ExpenseCurrencyEdit", Intent.ACTION_INSERT},
            {"history.HistoryListActivity", Intent.ACTION_MAIN},
            {"history.HistoryEditActivity", Intent.ACTION_INSERT},
            {"deals.DealListActivity", Intent.ACTION_MAIN},
            {"deals.DealActivity", Intent.ACTION_INSERT},
            {"deals.DealStageListActivity", Intent.ACTION_MAIN},
            {"deals.DealStageEditActivity", Intent.ACTION_INSERT},
            {"settings.TasksOptionsActivity", Intent.ACTION_MAIN},
            {"settings.MemosOptionsActivity", Intent.ACTION_MAIN},
            {"settings.ExpenseOptionsActivity", Intent.ACTION_MAIN},
            {"settings.JournalOptionsActivity", Intent.ACTION_MAIN},
            {"settings.DealOptionsActivity", Intent.ACTION_MAIN},
            {"settings.PriorityStringList", Intent.ACTION_MAIN},
        };
        for (String[] s : list) tryStart(p + s[0], s[1]);
    }
}
