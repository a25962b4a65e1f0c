/*
 * The main screen holds a navigation drawer and a pull-to-refresh frame that shows one list
 * fragment at a time. Drawer picks go through selectScreen, which either starts a background task
 * on the thread pool or opens a fragment at once. openFragment puts a list, an address and a
 * series detail into the new fragment's arguments, which the nested fragments read back. Fragments
 * start the reader through openReader and receive its answer in onActivityResult, where
 * applyReaderResult and openNextChapter update the rows and move on to the next chapter. A pull on
 * the frame calls the shown fragment's refresh, which reloads in place or restarts the screen's
 * task.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.bean.RecentChapterData;
import net.melvono.bplusmangareader.bean.SerieInfoData;
import net.melvono.bplusmangareader.bean.SerieInfoDetailData;
import net.melvono.bplusmangareader.service.CheckNewChaptersService;
import net.melvono.bplusmangareader.service.ClearCacheService;
import net.melvono.bplusmangareader.widget.SwipeRefreshLayout;

import unnamed.ChapterListAdapter;
import unnamed.DrawerAdapter;
import unnamed.GenreAdapter;
import unnamed.LatestReleaseAdapter;
import unnamed.LatestReleaseTask;
import unnamed.LogUtil;
import unnamed.MangaDatabase;
import unnamed.MenuEntry;
import unnamed.RecentChapterAdapter;
import unnamed.SerieDetailTask;
import unnamed.SerieListAdapter;
import unnamed.SerieListTask;
import unnamed.SerieSearchTask;

/**
 * The launcher: a drawer of screens over a pull-to-refresh frame. The background tasks hand their
 * parsed lists to openFragment, which shows them in the frame.
 */
public class MainActivity extends AppCompatActivity implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

    /**
     * Address given to the tasks behind drawer positions 0 to 2.
     */
    public static final String HOME_URL = "https://bato.to/";
    /**
     * Request code sent with every reader launch; the result handlers below treat each result they
     * get as the reader's answer.
     */
    static final int REQUEST_READER = 1;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setDrawerLayout(drawerLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        drawerList = (ListView) findViewById(R.id.drawerList);
        // The order of these entries must match the positions handled in selectScreen, because a
        // click passes its row index straight through; for example index 6 is settings.
        drawerList.setAdapter(new DrawerAdapter(this, new MenuEntry[]{
                new MenuEntry(R.drawable.ic_new_update, R.string.menu_latest),
                new MenuEntry(R.drawable.rating_star, R.string.menu_highest_rated),
                new MenuEntry(R.drawable.book_open, R.string.menu_recent_series),
                new MenuEntry(R.drawable.ic_search_genre_checked, R.string.menu_search),
                new MenuEntry(R.drawable.ic_bookmark, R.string.menu_bookmarks),
                new MenuEntry(R.drawable.ic_notification, R.string.menu_recent_chapters),
                new MenuEntry(true, R.drawable.ic_app_launcher, R.string.menu_settings)}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectScreen(position);
            }
        });

        // The toggle drives the home button that opens and closes the drawer; both accessibility
        // descriptions reuse the app name.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // The home button must be shown for the toggle's icon to appear; onOptionsItemSelected
        // gives the toggle the first chance at the click.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both services are started on every onCreate, including after rotation; a service that is
        // already running just receives another start command.
        startService(new Intent(this, CheckNewChaptersService.class));
        startService(new Intent(this, ClearCacheService.class));

        // Only on first creation: after a rotation the fragment manager restores the shown
        // fragment, and loading screen 0 here would replace it.
        if (savedInstanceState == null) {
            selectScreen(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state restore keeps the toggle icon in step with whether the drawer
        // was left open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle returns true only for the home button, and that opens or closes the drawer;
        // every other item goes to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the drawer's screen at position: 0 latest releases, 1 highest rated, 2 recently added,
     * 3 search, 4 bookmarks, 5 recent chapters, 6 settings.
     */
    public void selectScreen(int position) {
        // The drawer closes for every position, settings included.
        drawerLayout.closeDrawer(drawerList);
        // Settings returns before setItemChecked, so the drawer keeps the current screen's row
        // checked.
        if (position == 6) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        drawerList.setItemChecked(position, true);
        switch (position) {
            case 0:
                // Positions 0 to 2 load over the network, and the frame keeps its old content
                // until the task calls back.
                new LatestReleaseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(HOME_URL));
                break;
            case 1:
            case 2:
                // One task class serves both series lists; the position tells it which list to
                // load.
                new SerieListTask(this, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(HOME_URL));
                break;
            case 3:
                // Positions 3 to 5 open at once with an empty list, because these screens fill
                // themselves from the genre array or the database. The default branch also catches
                // any position above 6.
                openFragment(SearchFragment.class, new ArrayList<Parcelable>());
                break;
            case 4:
                openFragment(BookmarksFragment.class, new ArrayList<Parcelable>());
                break;
            default:
                openFragment(RecentChaptersFragment.class, new ArrayList<Parcelable>());
                break;
        }
    }

    /**
     * Turns the checked exception into an unchecked one so callers can build an address inline; a
     * malformed search address surfaces as IllegalArgumentException where the call is made.
     */
    static URL url(String address) {
        try {
            return new URL(address);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    /** Pull to refresh: the screen shown reloads. */
    @Override
    public void onRefresh() {
        // Whatever fragment currently fills the frame decides how a pull reloads.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ListFragment) {
            ((ListFragment) fragment).refresh();
        } else {
            // Covers an empty frame, for example before the first task has called back, so the
            // spinner stops at once instead of spinning with nothing to reload.
            hideRefreshIndicator();
        }
    }

    public void showRefreshIndicator() {
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideRefreshIndicator() {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void openFragment(Class<?> fragmentClass, ArrayList<Parcelable> list) {
        // A missing address and detail go into the arguments as null.
        openFragment(fragmentClass, list, null, null);
    }

    public void openFragment(Class<?> fragmentClass, ArrayList<Parcelable> list, String url) {
        openFragment(fragmentClass, list, url, null);
    }

    public void openFragment(Class<?> fragmentClass, ArrayList<Parcelable> list, String url, SerieInfoDetailData detail) {
        Fragment fragment;
        try {
            // The class needs a public no-argument constructor, which the public static nested
            // fragments provide; the system also needs it to re-create them.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            // Any reflection failure is rethrown with the class name as the message.
            throw new IllegalArgumentException(fragmentClass.getName(), e);
        }
        Bundle arguments = new Bundle();
        // The keys "list", "url" and "detail" are read back by ListFragment.getList,
        // SearchResultsFragment.getSearchUrl and SerieFragment.onCreate.
        arguments.putParcelableArrayList("list", list);
        arguments.putString("url", url);
        arguments.putParcelable("detail", detail);
        fragment.setArguments(arguments);
        // replace drops whatever screen was in the frame.
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment);
        // Only a series or a search result goes on the back stack, so Back returns to the list it
        // came from; their refresh pops this entry before reloading so that repeated reloads do
        // not stack up.
        if (fragment instanceof SerieFragment || fragment instanceof SearchResultsFragment) {
            transaction.addToBackStack(null);
        }
        // Task callbacks can arrive after the activity has saved its state, and a plain commit
        // would then throw IllegalStateException. This variant commits anyway, and the change may
        // be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    /** Opens the reader on a chapter; its answer comes back to the fragment. */
    static void openReader(Fragment fragment, ChapterInfoData chapter) {
        // Starting from the fragment sends the result to that fragment's onActivityResult rather
        // than to the activity.
        Intent intent = new Intent(fragment.getActivity(), ReaderPagerActivity.class);
        // The reader answers under the same "item" key, which applyReaderResult and
        // openNextChapter read.
        intent.putExtra("item", chapter);
        fragment.startActivityForResult(intent, REQUEST_READER);
    }

    static void openSerie(Activity activity, String url) {
        // A malformed address throws here, before any task starts.
        new SerieDetailTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(url));
    }

    /** Copies the reader's answer, the chapter as it was left, into the row of the same chapter. */
    static void applyReaderResult(ListAdapter adapter, Intent data) {
        // A null intent, for example when the reader closes without setting a result, or a
        // non-chapter extra, leaves the list untouched.
        Parcelable item = data == null ? null : data.getParcelableExtra("item");
        if (!(item instanceof ChapterInfoData)) {
            return;
        }
        ChapterInfoData result = (ChapterInfoData) item;
        // The answer comes back through a parcel as a new object, so the row is found by its
        // address rather than by identity.
        ChapterInfoData chapter = findChapter(adapter, result.getUrl());
        if (chapter != null) {
            chapter.setProgression(result.getProgression());
            chapter.setLastPage(result.getLastPage());
            chapter.setPageCount(result.getPageCount());
            chapter.setMarkedAsRead(result.isMarkedAsRead());
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /** The first chapter row of the list at that address, or null. */
    private static ChapterInfoData findChapter(ListAdapter adapter, String url) {
        // Linear scan over every row; rows of other types are skipped, and the first chapter whose
        // address equals url wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof ChapterInfoData && url.equals(((ChapterInfoData) row).getUrl())) {
                return (ChapterInfoData) row;
            }
        }
        return null;
    }

    /**
     * Opens the next chapter the reader handed back, if any: the row of that address when the list
     * holds it, else a chapter of the same series built from the reader's answer.
     */
    static void openNextChapter(Fragment fragment, ListAdapter adapter, Intent data) {
        // Without a "nextChapter" extra nothing more opens.
        String next = data == null ? null : data.getStringExtra("nextChapter");
        if (next == null) {
            return;
        }
        // An existing row is preferred so that its progress fields travel to the reader.
        ChapterInfoData chapter = findChapter(adapter, next);
        if (chapter == null) {
            // The fallback copies only the series name and series id from the chapter just read;
            // progress fields stay at their defaults.
            ChapterInfoData read = data.getParcelableExtra("item");
            chapter = new ChapterInfoData();
            chapter.setSerie(read.getSerie());
            chapter.setUrl(next);
            chapter.setBatotoSerieId(read.getBatotoSerieId());
        }
        openReader(fragment, chapter);
    }

    /**
     * A screen holding one list. The list given to openFragment is in the "list" argument; the
     * cover downloads announced with the screen's action refresh the list.
     */
    public static class ListFragment extends Fragment {
        /**
         * Set in onCreateView; subclasses use it only after calling super.onCreateView.
         */
        protected ListView listView;
        /**
         * Exists only between onResume and onPause; while it is registered, each matching
         * broadcast redraws the list.
         */
        private BroadcastReceiver coverReceiver;

        /**
         * Any layout returned must contain a ListView with id listView.
         */
        protected int getLayout() {
            return R.layout.fragment_list;
        }

        /** The action DownloadCoverSerieService broadcasts for this screen's covers. */
        protected String getCoverAction() {
            // Null means the screen listens for no broadcast.
            return null;
        }

        protected ArrayList<Parcelable> getList() {
            // Missing arguments or a missing list give a fresh empty list, so subclasses never see
            // null.
            ArrayList<Parcelable> list = getArguments() == null ? null : getArguments().<Parcelable>getParcelableArrayList("list");
            return list == null ? new ArrayList<Parcelable>() : list;
        }

        protected MainActivity getMain() {
            // The cast holds because these fragments are placed by openFragment in this activity.
            return (MainActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(getLayout(), container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (getCoverAction() != null) {
                coverReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A redraw lets the adapter pick up covers that arrived since the last
                        // draw.
                        if (listView.getAdapter() instanceof BaseAdapter) {
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                };
                // Registration is paired with the unregistration in onPause, so the receiver never
                // outlives the visible screen.
                getActivity().registerReceiver(coverReceiver, new IntentFilter(getCoverAction()));
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (coverReceiver != null) {
                getActivity().unregisterReceiver(coverReceiver);
                coverReceiver = null;
            }
        }

        /** Reloads the screen; pull to refresh calls it. */
        public void refresh() {
            // The base reload only stops the spinner; screens with data override it.
            getMain().hideRefreshIndicator();
        }
    }

    public static class LatestFragment extends ListFragment {
        @Override
        protected String getCoverAction() {
            // Must equal the action the cover broadcasts use for this list.
            return "DCL";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            listView.setAdapter(new LatestReleaseAdapter(getActivity(), getList()));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    // Rows that are not chapters ignore clicks.
                    if (item instanceof ChapterInfoData) {
                        openReader(LatestFragment.this, (ChapterInfoData) item);
                    }
                }
            });
            return view;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The row is updated first, then the next chapter is looked up in the same adapter.
            applyReaderResult(listView.getAdapter(), data);
            openNextChapter(this, listView.getAdapter(), data);
        }

        @Override
        public void refresh() {
            // Reloading reruns the position 0 task, whose result replaces this fragment.
            getMain().selectScreen(0);
        }
    }

    /** Series rows (SerieListAdapter); a row opens the series screen. */
    public static class SerieListFragment extends ListFragment {
        @Override
        protected String getCoverAction() {
            return "DCS";
        }

        /**
         * Null gives a plain list; the search results override it with their address.
         */
        protected String getSearchUrl() {
            return null;
        }

        /**
         * Hook that lets bookmarks supply their rows from the database instead of the arguments.
         */
        protected ArrayList<Parcelable> getSeries() {
            return getList();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The adapter is installed before the click listener; showSeries builds a new adapter
            // on each call.
            showSeries();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof SerieInfoData) {
                        // The series screen opens only when the detail task calls back.
                        openSerie(getActivity(), ((SerieInfoData) item).getUrl());
                    }
                }
            });
            return view;
        }

        protected void showSeries() {
            listView.setAdapter(new SerieListAdapter(getActivity(), getSeries(), getSearchUrl()));
        }
    }

    public static class HighestRatedFragment extends SerieListFragment {
        @Override
        public void refresh() {
            // Reruns the position 1 task, whose result replaces this fragment.
            getMain().selectScreen(1);
        }
    }

    public static class RecentSeriesFragment extends SerieListFragment {
        @Override
        public void refresh() {
            // Reruns the position 2 task, whose result replaces this fragment.
            getMain().selectScreen(2);
        }
    }

    /** Search results, paged by SerieListAdapter from the search address. */
    public static class SearchResultsFragment extends SerieListFragment {
        @Override
        protected String getSearchUrl() {
            // openFragment always sets arguments, so this reads the address the search was opened
            // with.
            return getArguments().getString("url");
        }

        @Override
        public void refresh() {
            // Popping first lets the results the task opens take this entry's place rather than
            // stacking on top; the pop itself runs later, so this fragment's arguments can still
            // be read on the next line.
            getFragmentManager().popBackStack();
            new SerieSearchTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(getSearchUrl()));
        }
    }

    /** The bookmarked series as short rows. */
    public static class BookmarksFragment extends SerieListFragment {
        @Override
        protected ArrayList<Parcelable> getSeries() {
            // Rebuilt from the database on every call, so each showSeries reflects the current
            // bookmarks.
            ArrayList<Parcelable> series = new ArrayList<>();
            MangaDatabase database = new MangaDatabase(getActivity());
            database.open();
            // Columns are read by index: 0 name, 1 address, 3 series id; column 2 is not used
            // here.
            Cursor cursor = database.getAllBookmarks();
            while (cursor.moveToNext()) {
                SerieInfoData serie = new SerieInfoData();
                serie.setSerie(cursor.getString(0));
                serie.setUrl(cursor.getString(1));
                serie.setBatotoSerieId(cursor.getString(3));
                serie.setBookmarked(true);
                // Bookmarks are flagged as bookmarked and shown as short rows.
                serie.setShowAllFields(false);
                series.add(serie);
            }
            // The cursor is closed before the database that produced it.
            cursor.close();
            database.close();
            return series;
        }

        @Override
        public void refresh() {
            // The list is rebuilt from the database, then the base method stops the spinner.
            showSeries();
            super.refresh();
        }
    }

    /** The chapters read lately, newest first; a row reopens the reader, the menu clears them. */
    public static class RecentChaptersFragment extends ListFragment {
        @Override
        protected String getCoverAction() {
            return "DCR";
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this, onCreateOptionsMenu would not be called and the clear item would not
            // appear.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            showChapters();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openReader(RecentChaptersFragment.this, (ChapterInfoData) parent.getItemAtPosition(position));
                }
            });
            return view;
        }

        private void showChapters() {
            // The list is read from the database on every call and shown through a new adapter.
            List<RecentChapterData> chapters = new ArrayList<>();
            MangaDatabase database = new MangaDatabase(getActivity());
            database.open();
            Cursor cursor = database.getRecentChapters();
            while (cursor.moveToNext()) {
                RecentChapterData chapter = new RecentChapterData();
                chapter.setSerie(cursor.getString(0));
                chapter.setUrl(cursor.getString(1));
                chapter.setDate(new Date(cursor.getLong(2)));
                chapter.setLastPage(cursor.getInt(3));
                chapter.setPageCount(cursor.getInt(4));
                // The 1f makes the division floating point: page 5 of 20 gives 0.25, where integer
                // division would give 0. A page count of 0 gives 0 instead of the infinity or NaN
                // a float division by zero would produce.
                chapter.setProgression(cursor.getInt(4) > 0 ? 1f * cursor.getInt(3) / cursor.getInt(4) : 0f);
                // Any positive value in column 5 counts as read.
                chapter.setMarkedAsRead(cursor.getInt(5) > 0);
                chapter.setBatotoSerieId(cursor.getString(6));
                chapters.add(chapter);
            }
            cursor.close();
            database.close();
            listView.setAdapter(new RecentChapterAdapter(getActivity(), chapters));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The string resource id doubles as the item id, which onOptionsItemSelected compares
            // against.
            menu.add(Menu.NONE, R.string.menu_clear, Menu.NONE, R.string.menu_clear);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.string.menu_clear) {
                MangaDatabase database = new MangaDatabase(getActivity());
                database.open();
                // After clearing, the list is reloaded from the now empty table.
                database.deleteRecentChapters();
                database.close();
                showChapters();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The list is rebuilt from the database rather than patched, and the next chapter is
            // then looked up among the fresh rows.
            showChapters();
            openNextChapter(this, listView.getAdapter(), data);
        }

        @Override
        public void refresh() {
            showChapters();
            super.refresh();
        }
    }

    /**
     * A name and the genres of R.array.manga_genre, each to include, exclude or ignore; the search
     * runs SerieSearchTask on the site's search address.
     */
    public static class SearchFragment extends ListFragment {
        private EditText nameText;

        @Override
        protected int getLayout() {
            return R.layout.fragment_search;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The name field is combined with the genre statuses when the address is built.
            nameText = (EditText) view.findViewById(R.id.searchNameText);
            ArrayList<String> statuses = new ArrayList<>();
            // One status per entry of the genre array except index 0; with an array of 10 names
            // that makes 9 statuses. "0" is the neutral status that getSearchUrl ignores.
            for (int i = 1; i < getResources().getStringArray(R.array.manga_genre).length; i++) {
                statuses.add("0");
            }
            listView.setAdapter(new GenreAdapter(getActivity(), statuses));
            view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
            return view;
        }

        String getSearchUrl() {
            StringBuilder include = new StringBuilder();
            StringBuilder exclude = new StringBuilder();
            ListAdapter genres = listView.getAdapter();
            for (int i = 1; i < genres.getCount(); i++) {
                GenreAdapter.GenreItem genre = (GenreAdapter.GenreItem) genres.getItem(i);
                // Status "1" includes the genre, "2" excludes it, and any other value leaves it
                // out.
                StringBuilder target = "1".equals(genre.getStatus()) ? include : "2".equals(genre.getStatus()) ? exclude : null;
                if (target != null) {
                    // Names are joined with ";": including two genres A and B gives "A;B", which
                    // is sent encoded as "A%3BB".
                    target.append(target.length() > 0 ? ";" : "").append(genre.getName());
                }
            }
            try {
                // The typed name is trimmed, and each part is form-encoded, so spaces become "+".
                return "https://bato.to/search?name=" + URLEncoder.encode(nameText.getText().toString().trim(), "UTF-8")
                        + "&genres=" + URLEncoder.encode(include.toString(), "UTF-8")
                        + "&genres_exclude=" + URLEncoder.encode(exclude.toString(), "UTF-8");
            } catch (IOException e) {
                // Every Java platform supports UTF-8, so this encoding exception is not expected
                // in practice.
                throw new IllegalStateException(e);
            }
        }

        void search() {
            new SerieSearchTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(getSearchUrl()));
        }
    }

    /**
     * A series: its details and cover above its chapters. The menu filters the chapters, reverses
     * their order and bookmarks the series; a long press selects chapters to mark read or unread.
     */
    public static class SerieFragment extends ListFragment {
        /**
         * Kept in a field because the list view returns a header wrapper and not this adapter once
         * a header is added.
         */
        private ChapterListAdapter adapter;
        private SerieInfoDetailData detail;
        /**
         * All three filters start on, so every chapter shows at first.
         */
        private boolean showRead = true, showInProgress = true, showUnread = true;
        /**
         * Non-null only while a selection is in progress.
         */
        ActionMode actionMode;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            // The header in onCreateView dereferences the detail, so this screen needs one in its
            // arguments.
            detail = getArguments().getParcelable("detail");
            // Opening the series clears its new-chapter mark.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A copy is edited because the set returned by getStringSet must not be modified in
            // place.
            Set<String> series = new HashSet<>(prefs.getStringSet("setting_series_new_chapter", new HashSet<String>()));
            // Only written back when the id was actually present; commit saves synchronously.
            if (detail != null && series.remove(detail.getBatotoId())) {
                prefs.edit().putStringSet("setting_series_new_chapter", series).commit();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Inflated against the list for layout parameters but not attached; addHeaderView
            // attaches it.
            View header = inflater.inflate(R.layout.fragment_serie_header, listView, false);
            ImageView cover = (ImageView) header.findViewById(R.id.serieCoverImage);
            cover.setImageBitmap(detail.getThumbnail());
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCover();
                }
            });
            ((TextView) header.findViewById(R.id.serieDetailText)).setText(detail.getSerie() + "\n"
                    + getString(R.string.label_alt_names) + ": " + detail.getNames() + "\n"
                    + getString(R.string.label_author) + ": " + detail.getAuthors() + " / " + detail.getArtists() + "\n"
                    + getString(R.string.label_genres) + ": " + detail.getGenres() + "\n"
                    + getString(R.string.label_status) + ": " + detail.getStatus() + "\n"
                    + getString(R.string.label_rating) + ": " + detail.getRating() + "\n\n" + detail.getSynopsis());
            // Added before setAdapter, so the list wraps the adapter and getItemAtPosition
            // accounts for the header; passing false makes the header not selectable, so it never
            // reaches the click listener.
            listView.addHeaderView(header, null, false);
            adapter = new ChapterListAdapter(getActivity(), getList());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ChapterInfoData chapter = (ChapterInfoData) parent.getItemAtPosition(position);
                    if (adapter.isActionMode()) {
                        // During a selection a click toggles the row instead of opening the
                        // reader.
                        chapter.setSelected(!chapter.isSelected());
                        adapter.notifyDataSetChanged();
                    } else {
                        openReader(SerieFragment.this, chapter);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // A long press starts the selection if needed and then always selects the
                    // pressed row; returning true consumes the press so no click follows.
                    if (!adapter.isActionMode()) {
                        startSelection();
                    }
                    ((ChapterInfoData) parent.getItemAtPosition(position)).setSelected(true);
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
            return view;
        }

        /** Opens PopupImageActivity on the cached cover, writing the shown cover there first if needed. */
        void showCover() {
            // One cache file per series id, reused on later opens.
            File file = new File(getActivity().getCacheDir(), "cover_" + detail.getBatotoId());
            // The file is written only when it is absent and a thumbnail exists; the viewer gets
            // the path in either case.
            if (!file.exists() && detail.getThumbnail() != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    detail.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    // A write failure is only logged, and the viewer still starts.
                    LogUtil.e("B+ Manga Reader", e.getMessage(), e);
                }
            }
            startActivity(new Intent(getActivity(), PopupImageActivity.class).putExtra("thumbnail", file.getAbsolutePath()));
        }

        void startSelection() {
            // The adapter flag is set first, so clicks toggle selection as soon as the mode
            // starts.
            adapter.setActionMode(true);
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.add(Menu.NONE, R.string.menu_mark_read, Menu.NONE, R.string.menu_mark_read);
                    menu.add(Menu.NONE, R.string.menu_mark_unread, Menu.NONE, R.string.menu_mark_unread);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // False tells the mode that the menu did not change.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Any item other than mark read counts as mark unread.
                    markSelected(item.getItemId() == R.string.menu_mark_read);
                    // Finishing runs onDestroyActionMode, which clears the selection and redraws,
                    // so the new read states show.
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Each row's selection flag is cleared before the adapter leaves selection
                    // mode.
                    for (ChapterInfoData chapter : adapter.getList()) {
                        chapter.setSelected(false);
                    }
                    adapter.setActionMode(false);
                    adapter.notifyDataSetChanged();
                    actionMode = null;
                }
            });
        }

        void markSelected(boolean read) {
            MangaDatabase database = new MangaDatabase(getActivity());
            database.open();
            // Each selected chapter is written to the database by address and its row flag is
            // updated; the redraw happens when the mode is destroyed.
            for (ChapterInfoData chapter : adapter.getSelectedList()) {
                database.setChapterProgression(chapter.getUrl(), read);
                chapter.setMarkedAsRead(read);
            }
            database.close();
        }

        private boolean isBookmarked() {
            MangaDatabase database = new MangaDatabase(getActivity());
            database.open();
            // Queried on each menu build, so the check mark follows the database.
            boolean bookmarked = database.isUrlSerieBookmarked(detail.getUrl());
            database.close();
            return bookmarked;
        }

        void toggleBookmark() {
            MangaDatabase database = new MangaDatabase(getActivity());
            database.open();
            // Presence is checked by series address, while removal goes by series id.
            if (database.isUrlSerieBookmarked(detail.getUrl())) {
                database.deleteBookmark(detail.getBatotoId());
            } else {
                List<Parcelable> chapters = getList();
                // The first row of the argument list is stored as the last chapter; an empty list
                // stores null.
                String lastChapter = chapters.isEmpty() ? null : ((ChapterInfoData) chapters.get(0)).getUrl();
                database.insertBookmark(detail.getSerie(), detail.getUrl(), detail.getBatotoId(), lastChapter);
            }
            database.close();
            // Rebuilding the menu rereads isBookmarked, so the check mark flips.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Item ids reuse the string resource ids that onOptionsItemSelected switches on.
            menu.add(Menu.NONE, R.string.menu_bookmark, Menu.NONE, R.string.menu_bookmark).setCheckable(true).setChecked(isBookmarked());
            menu.add(Menu.NONE, R.string.menu_show_read, Menu.NONE, R.string.menu_show_read).setCheckable(true).setChecked(showRead);
            menu.add(Menu.NONE, R.string.menu_show_in_progress, Menu.NONE, R.string.menu_show_in_progress).setCheckable(true).setChecked(showInProgress);
            menu.add(Menu.NONE, R.string.menu_show_unread, Menu.NONE, R.string.menu_show_unread).setCheckable(true).setChecked(showUnread);
            menu.add(Menu.NONE, R.string.menu_reverse_order, Menu.NONE, R.string.menu_reverse_order);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.string.menu_bookmark:
                    // Bookmark and reverse return early because they handle their own state; the
                    // filter toggles fall through to the shared tail.
                    toggleBookmark();
                    return true;
                case R.string.menu_show_read:
                    showRead = !showRead;
                    break;
                case R.string.menu_show_in_progress:
                    showInProgress = !showInProgress;
                    break;
                case R.string.menu_show_unread:
                    showUnread = !showUnread;
                    break;
                case R.string.menu_reverse_order:
                    // The reverse gets the current filters so the reordered list keeps them.
                    adapter.switchOrder(showRead, showInProgress, showUnread);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
            // The check mark is flipped to match the flag just toggled, then the adapter
            // refilters.
            item.setChecked(!item.isChecked());
            adapter.filter(showRead, showInProgress, showUnread);
            return true;
        }

        /** The reader's answer updates the chapter's row; a next chapter handed back opens in the reader. */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The field is used because listView.getAdapter() returns the header wrapper, which is
            // not a BaseAdapter.
            applyReaderResult(adapter, data);
            openNextChapter(this, adapter, data);
        }

        @Override
        public void refresh() {
            // Pops this entry, then reruns the detail task, whose result opens a new series screen
            // in its place.
            getFragmentManager().popBackStack();
            openSerie(getActivity(), detail.getUrl());
        }
    }
}
