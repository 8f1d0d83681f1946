/*
 * Exercises the Fooldal main screen after a login through MainActivity. It covers the greeting and
 * balance, the two tabs kept in step with the ViewPager, the periodic balance refresh, the paged
 * transaction list, the server error view and the function buttons. StandInTest helpers log in,
 * start the next activity from the intent the previous one launched, and make transfers through
 * Utalas. Timed behaviour is pushed forward by idling the main looper for a virtual duration.
 * Network replies come from background threads and are awaited with waitFor.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.PaymentServer;

public class FooldalTest extends StandInTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenGreetsTabsAndRefreshesBalance() {
        MainActivity main = login("anna@braronex.hu", "anna123");
        Fooldal fooldal = open(main, Fooldal.class);
        assertEquals("Üdvözlöm, Kovács Anna !", text(fooldal.getWindow().getDecorView(), R.id.udvozlo));
        assertEquals("10000 STK", text(fooldal.getWindow().getDecorView(), R.id.egyenleg));

        TabLayout tabs = fooldal.findViewById(R.id.tab_layout);
        ViewPager pager = fooldal.findViewById(R.id.viewPager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Tranzakciók", tabs.getTabAt(0).getText());
        assertEquals("Funkciók", tabs.getTabAt(1).getText());
        List<Fragment> fragments = fooldal.getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(0) instanceof TranzakcioFragment);
        assertTrue(fragments.get(1) instanceof FunkcioFragment);
        // Selecting a tab moves the pager and moving the pager selects the tab, so the two are
        // linked in both directions.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());

        // The transfer lowers the balance on the server. Ten virtual seconds let the balance poll
        // fire, and waitFor lets its reply reach the screen: 10000 minus 1500 gives 8500.
        transfer("06303333333", "1500");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(fooldal.getWindow().getDecorView(), R.id.egyenleg).equals("8500 STK"));

        fooldal.findViewById(R.id.logout).performClick();
        assertTrue(fooldal.isFinishing());
    }

    @Test
    public void balancePollStopsWithoutNetwork() throws Exception {
        MainActivity main = login("anna@braronex.hu", "anna123");
        // With no active network the poll reports the missing connection instead of sending a
        // request.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int shown = ShadowToast.shownToastCount();
        open(main, Fooldal.class);
        // Thirty virtual seconds give the poll many chances to repeat. The real sleep lets any
        // background work post back before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        // the first poll and the transactions tab each tell it once, and nothing repeats
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.not_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingMainScreenEndsPollAndDropsLateReplies() throws Exception {
        MainActivity main = login("anna@braronex.hu", "anna123");
        server.stop();
        server = new PaymentServer(PORT, 32, "http://127.0.0.1/braronex-32.apk");
        // the replies come after the screen has gone
        CountDownLatch slow = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so this blocked task holds back
        // every request Fooldal queues behind it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ActivityController<Fooldal> fooldal = Robolectric.buildActivity(Fooldal.class, shadowOf(main).getNextStartedActivity()).setup();
        fooldal.get().findViewById(R.id.logout).performClick();
        // The screen is destroyed while its requests are still waiting in the queue.
        fooldal.pause().stop().destroy();
        slow.countDown();
        AtomicBoolean answered = new AtomicBoolean();
        // A marker task queued last runs only after the tasks ahead of it, so once it sets the
        // flag every late reply has been posted to the looper. The idle below then delivers them
        // to the dead screen.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        waitFor(answered::get);
        shadowOf(Looper.getMainLooper()).idle();

        // If the poll had outlived the screen, the missing network would now raise a toast, so the
        // count must stay the same.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void transactionsTabPagesNewestFirst() {
        MainActivity main = login("anna@braronex.hu", "anna123");
        // Twelve transfers, with amounts 1 to 12 and matching descriptions, give more rows than
        // the first page that the tab loads.
        for (int i = 1; i <= 12; i++) transfer("06302222222", String.valueOf(i));
        Fooldal fooldal = open(main, Fooldal.class);
        TranzakcioFragment tab = (TranzakcioFragment) fooldal.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = fooldal.findViewById(R.id.tr_list);
        // Waits until at least ten rows have arrived and the last one is no longer the null
        // loading row.
        waitFor(() -> tab.trlist_rowitems.size() >= 10 && tab.trlist_rowitems.get(tab.trlist_rowitems.size() - 1) != null);
        // A short idle lets the RecyclerView lay out the new rows before view holders are looked
        // up by position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Newest first: the last transfer, 12, sits at position 0, and 11 follows it.
        assertEquals("12 STK", text(first, R.id.tr_osszeg));
        assertEquals("Tétel 12", text(first, R.id.tr_leiras));
        assertEquals("Utalás", text(first, R.id.tr_utalas));
        assertEquals("06302222222", text(first, R.id.tr_mobil));
        assertEquals("Tétel 11", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tr_leiras));

        // Scrolling to the end of the loaded rows makes the tab fetch the next page. That adds the
        // two oldest transfers, so the twelfth row, at index 11, is the very first one.
        list.scrollToPosition(9);
        waitFor(() -> tab.trlist_rowitems.size() == 12 && tab.trlist_rowitems.get(11) != null);
        assertEquals("Tétel 1", tab.trlist_rowitems.get(11).getDesc());
    }

    @Test
    public void transactionsTabShowsServerError() {
        MainActivity main = login("anna@braronex.hu", "anna123");
        // A partner id the server does not know makes the transaction request fail. The tab shows
        // the server's message, hides the list and adds no rows.
        new GlobalConstant().SetPartnerId("99");
        Fooldal fooldal = open(main, Fooldal.class);
        TextView error = fooldal.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Ismeretlen partner", error.getText().toString());
        assertEquals(View.GONE, fooldal.findViewById(R.id.tr_list).getVisibility());
        assertTrue(((TranzakcioFragment) fooldal.getSupportFragmentManager().getFragments().get(0)).trlist_rowitems.isEmpty());
    }

    @Test
    public void functionsOpenTheirScreens() {
        Fooldal fooldal = open(login("anna@braronex.hu", "anna123"), Fooldal.class);
        View funkciok = fooldal.getSupportFragmentManager().getFragments().get(1).getView();
        // The two arrays are matched by index: each control must start the screen at the same
        // position.
        int[] controls = {R.id.vasarlas, R.id.utalas, R.id.eladas, R.id.azonositas, R.id.elfogadas};
        Class<?>[] screens = {Vasarlas.class, Utalas.class, Eladas.class, Azonositas.class, Elfogadas.class};
        for (int i = 0; i < controls.length; i++) {
            funkciok.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(fooldal).getNextStartedActivity().getComponent().getClassName());
        }
        // Returning RESULT_OK from Azonositas makes Fooldal go straight on to start Vasarlas.
        funkciok.findViewById(R.id.azonositas).performClick();
        Intent azonositas = shadowOf(fooldal).getNextStartedActivity();
        shadowOf(fooldal).receiveResult(azonositas, Activity.RESULT_OK, new Intent());
        Intent vasarlas = shadowOf(fooldal).getNextStartedActivity();
        assertNotNull(vasarlas);
        assertEquals(Vasarlas.class.getName(), vasarlas.getComponent().getClassName());
    }
}
