package net.melvono.bplusmangareader.activity;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import net.melvono.bplusmangareader.AppTestBase;
import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.LatestReleaseData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    static ListAdapter shownList(MainActivity activity, Class<? extends Fragment> screen) {
        // The list is read only after the expected screen is shown; read earlier, it could belong
        // to the screen before.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter();
    }

    static MainActivity launch() {
        // setup runs the activity through create, start and resume, which starts the first fetch.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheLatestReleases() {
        MainActivity activity = launch();
        ListAdapter list = shownList(activity, MainActivity.LatestFragment.class);

        LatestReleaseData first = (LatestReleaseData) list.getItem(0);
        assertEquals("Night Hunter", first.getSerie());
        assertEquals("3", first.getChapter());
        assertEquals("1", first.getVolume());
        assertEquals("French", first.getLanguage());
        assertEquals("404", first.getBatotoSerieId());
        assertEquals("https://img.bato.to/cover/404.png", first.getSerieImageUrl());
        // The chapter URL is the reader address followed by the chapter's id.
        assertEquals("https://bato.to/reader#" + site.series("404").chapters.get(0).id, first.getUrl());
        // two series of six chapters on the first page, then the row that loads the next page
        assertEquals(13, list.getCount());
        assertEquals("Moonlit Garden", ((LatestReleaseData) list.getItem(6)).getSerie());
    }

    @Test
    public void latestReleasesKeepOnlyTheChosenLanguages() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putStringSet("setting_languages", Collections.singleton("English")).commit();
        ListAdapter list = shownList(launch(), MainActivity.LatestFragment.class);

        // Six English rows plus the loading row make seven.
        assertEquals(7, list.getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals("English", ((LatestReleaseData) list.getItem(i)).getLanguage());
        }
    }

    @Test
    public void unreachableSiteShowsTheDataProblemToastAndAnEmptyList() {
        site.setReachable(false);
        ListAdapter list = shownList(launch(), MainActivity.LatestFragment.class);

        assertEquals(0, list.getCount());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.toast_msg_data_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(site.requests().isEmpty());
    }
}
