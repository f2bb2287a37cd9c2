/*
 * Robolectric tests of the news screens against a local news server. The first test lists the news
 * of the feeds turned on and opens an item's text in a dialog. It then turns on the Solana feed on
 * the sources screen and checks that the news list grows. The second test leaves the server
 * address unset and expects the load-error label. Both screens are reached through the drawer and
 * share the newsList view id.
 */
package app.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.news.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    /**
     * Set by each test before open is called, since open looks its views up through it.
     */
    private MainRDActivity activity;

    @After
    public void stopServer() {
        // The news server is started only in the first test and stopped after every test.
        NewsServer.stop();
    }

    private RecyclerView open(int entry) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(entry));
        ShadowLooper.idleMainLooper();
        // The news and sources screens both use the newsList id, so this returns the list of
        // whichever screen was opened.
        return activity.findViewById(R.id.newsList);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Gives -1 while no adapter is attached yet, so waitFor can poll before the list is set up.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void listsTheNewsOfTheFeedsTurnedOnAndTurnsAFeedOn() throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(NewsServer.start());
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();

        RecyclerView news = open(R.id.nav_news);
        waitFor(() -> count(news) == 3);
        // The view holder exists only once the list is laid out, which the idling in waitFor
        // allows.
        View first = news.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bitcoin", ((TextView) first.findViewById(R.id.groupTitle)).getText().toString());
        assertEquals("Hashrate reaches a new high", ((TextView) first.findViewById(R.id.newsTitle)).getText().toString());
        // This item has no picture, so its image view is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.newsImage).getVisibility());
        // A tap opens a dialog whose message is the item's body.
        first.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Miners added capacity ahead of the difficulty adjustment.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        RecyclerView feeds = open(R.id.nav_news_sources);
        waitFor(() -> count(feeds) == 3);
        // The third feed is Solana, which starts turned off.
        View solana = feeds.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Solana", ((TextView) solana.findViewById(R.id.groupTitle)).getText().toString());
        SwitchCompat toggle = solana.findViewById(R.id.enableSwitch);
        toggle.setPressed(true);
        toggle.performClick();
        // A separate client reads the stored feeds; toBlocking().first() waits for the first
        // emitted list, so the poll sees the saved state.
        NewsFeedClient service = new NewsFeedClient(activity);
        waitFor(() -> service.getFeeds().toBlocking().first().get(2).isEnabled());

        RecyclerView more = open(R.id.nav_news);
        // With Solana on, one more news item appears, for four in all.
        waitFor(() -> count(more) == 4);
    }

    @Test
    public void saysSoWhenTheNewsCannotBeLoaded() throws Exception {
        // Without a server address, loading fails, and the screen is expected to show the error
        // label.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(null);
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        open(R.id.nav_news);
        TextView label = activity.findViewById(R.id.newsEmptyLabel);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.news_load_error), label.getText().toString());
    }
}
