/*
 * Shows one chapter as a swipeable page viewer while a background task fetches the chapter's
 * reader pages, pulls out the image addresses, downloads each image into a per-chapter cache
 * folder and hands the files to the pager adapter one at a time. onCreate reads the preferences
 * and wires the overlay bars, seek bar, buttons and pager listeners. It then starts the load task,
 * but only when the launching intent carries a ChapterInfoData under "item". The task creates the
 * adapter only after parsing the first reader page, so the adapter field stays null until then.
 * Page numbers shown to the user are 1-based, pager positions are 0-based, and "RL" mode mirrors
 * the positions, with an extra leading slot when a next-chapter page exists. Closing writes the
 * reading progress to the manga database and returns the chapter as the activity result.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.bean.ChapterInfoData;
import net.melvono.bplusmangareader.imageview.ImageViewTouch;
import net.melvono.bplusmangareader.imageview.ImageViewTouchBase;
import net.cyl.directionalviewpager.ViewPager;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import unnamed.AppException;
import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import org.jsoup.select.Elements;
import org.jsoup.Jsoup;
import unnamed.LogUtil;
import unnamed.MangaDatabase;
import android.support.v4.app.NotificationCompat;
import unnamed.PageThumbAdapter;
import android.support.v4.view.PagerAdapter;
import unnamed.ToolTip;
import unnamed.ToolTipsManager;

public class ReaderPagerActivity extends AppCompatActivity {

    private boolean showProgressNotification = true;
    private boolean showProgressBar = true;
    private boolean keepCache = true;
    /**
     * Set only from the launching intent; while it is null no load task starts and closeActivity
     * saves nothing and sets no result.
     */
    private ChapterInfoData chapterInfo = null;
    private boolean immersiveMode = true;
    /**
     * Compared against "RL", "LR" and "V" throughout the class; "RL" mirrors pager positions so
     * page 1 sits at the highest index. onCreate overwrites this default from the preferences.
     */
    private String readingDirection = "RL";
    /**
     * "H" decodes pages at full size with a software layer; any other value caps the decoded
     * bitmap at an estimated 6 MiB for "N" or 4 MiB otherwise.
     */
    private String imageQuality = "N";
    private TextView pageSelectorText;
    private TextView positionText;
    private ViewGroup infoBar, navigationBar;
    private SeekBar pageSeekBar;
    private View colorFilterOverlay;
    private ViewPager pageViewPager;
    private PageAdapter pageAdapter;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton firstButton;
    private ImageButton lastButton;
    private TextView chapterNameText;
    /**
     * Filled by parsePageList from the link around the "Next Chapter" image, and only when
     * openNextChapter is set; both together decide hasNextChapter and the extra pager slot.
     */
    private String nextChapterUrl = null;
    private boolean openNextChapter = false;
    private boolean nightMode = false;
    private boolean blackBackground = false;
    private boolean resumeReading = true;
    /**
     * Range 0 to 100, taken from the dialog seek bar; updateColorFilter turns it into the
     * overlay's alpha.
     */
    private int colorFilterPercentage = 0;
    /**
     * Holds RGB only, because the alpha bits are masked off with 0xFFFFFF when a color is chosen,
     * leaving updateColorFilter free to supply its own alpha byte.
     */
    private int colorFilterColor = 0;
    private ToolTipsManager tooltip = new ToolTipsManager();
    /**
     * Kept so closeActivity can cancel the download; it stays null when no chapter was passed, and
     * that also skips saving progress.
     */
    private ChapterLoadTask chapterLoadTask = null;

    public void updateColorFilter() {
        // Alpha is the percentage scaled to 0 to 255 and shifted into the top byte, then ORed with
        // the RGB color. For example, 40 % gives (int)(255 * 40 / 100) = 102, so alpha 0x66 over
        // the chosen color; 0 % yields a fully transparent overlay whatever the color is.
        int filterColor = (int) ((double) 255 * colorFilterPercentage / 100) << 24 | colorFilterColor;

        colorFilterOverlay.setBackgroundColor(filterColor);
    }

    private void measureToParent(View view) {
        View parent = (View) view.getParent();
        int parentWidth;

        if (parent != null) {
            parentWidth = parent.getMeasuredWidth();
        } else {
            parentWidth = getWindow().getDecorView().getMeasuredWidth();
        }
        // Width is bounded by the parent (or by the decor view when the bar is detached) and
        // height is unbounded, so getMeasuredHeight returns the bar's natural height even while it
        // is invisible.
        view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Slides the info bar, and also the navigation bar when slideNavigation is true, in or out
     * over 300 ms, and hides the thumbnail list. The guard is true exactly when the info bar has
     * no running animation, so a tap during a slide is ignored.
     */
    private void toggleBars(final boolean slideNavigation) {
        tooltip.clear();

        if (slideNavigation && infoBar.getAnimation() == null && navigationBar.getAnimation() == null
                || infoBar.getAnimation() == null) {
            // True means the bars are showing now and are about to hide. With slideNavigation both
            // bars must be visible to count as showing; otherwise only the info bar is checked.
            final boolean currentVisibility = (!slideNavigation && infoBar.getVisibility() == ViewGroup.VISIBLE) || (slideNavigation && infoBar.getVisibility() == ViewGroup.VISIBLE
                    && navigationBar.getVisibility() == ViewGroup.VISIBLE);

            measureToParent(infoBar);
            measureToParent(navigationBar);

            // The info bar moves between its own place and one bar height above it; for a 120 px
            // bar, hiding animates Y from 0 to -120 and showing animates from -120 to 0.
            Animation animationInfoBar = new TranslateAnimation(0, 0, currentVisibility ? 0 : -1 * infoBar.getMeasuredHeight(), currentVisibility ? -1 * infoBar.getMeasuredHeight() : 0);

            animationInfoBar.setDuration(300);

            animationInfoBar.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only when the slide ends, so a hiding bar stays drawn
                    // while it moves out and then becomes INVISIBLE, which keeps its layout space.
                    infoBar.setVisibility(currentVisibility ? View.INVISIBLE : View.VISIBLE);
                    // Clearing the animation makes getAnimation return null again, which is what
                    // lets the next toggleBars call pass its guard.
                    infoBar.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            infoBar.startAnimation(animationInfoBar);

            if (slideNavigation) {
                // The navigation bar mirrors the info bar and moves downward by its own measured
                // height.
                Animation animationNavigationBar = new TranslateAnimation(0, 0, currentVisibility ? 0 : navigationBar.getMeasuredHeight(), currentVisibility ? navigationBar.getMeasuredHeight() : 0);

                animationNavigationBar.setDuration(300);

                animationNavigationBar.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        navigationBar.setVisibility(currentVisibility ? View.INVISIBLE : View.VISIBLE);
                        navigationBar.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                navigationBar.startAnimation(animationNavigationBar);
            }

            // A toggle that runs also hides the thumbnail list.
            setThumbGalleryVisible(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read and window flags set before super.onCreate and setContentView, so
        // keep-screen-on, fullscreen and immersive flags are in place when the content view is
        // created.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (settings.getBoolean("setting_keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        showProgressNotification = settings.getBoolean("setting_show_progress_notification", true);
        showProgressBar = settings.getBoolean("setting_show_progress_bar", true);
        keepCache = settings.getBoolean("setting_keep_cache", true);
        immersiveMode = settings.getBoolean("setting_immersive_mode", true);
        readingDirection = settings.getString("setting_reading_direction_pager", "RL");
        // The preference default here is "H", while the field initializer is "N"; once onCreate
        // runs, the preference value is the one used.
        imageQuality = settings.getString("setting_image_quality", "H");
        openNextChapter = settings.getBoolean("setting_open_next_chapter", false);
        nightMode = settings.getBoolean("setting_night_mode", false);
        blackBackground = settings.getBoolean("setting_black_background", false);
        resumeReading = settings.getBoolean("setting_resume_reading", true);
        colorFilterColor = settings.getInt("color_filter", 0);
        colorFilterPercentage = settings.getInt("color_filter_percentage", 0);

        // "ZO" selects ZoomOutPageTransformer and "D" selects FadeScalePageTransformer; any other
        // value leaves the pager's default slide.
        String transition = settings.getString("setting_reading_transition", "N");

        // Immersive sticky mode needs API 19 (KITKAT). Below that, or when it is turned off, the
        // status bar stays visible only while progress notifications are enabled, and the load
        // task's finally block adds FLAG_FULLSCREEN once loading ends.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && immersiveMode) {
            // Set the IMMERSIVE_STICKY flag.
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                            // nav
                            // bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (!showProgressNotification) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader_pager);

        if (!showProgressBar) {
            findViewById(R.id.progressBarLoadingChapter).setVisibility(View.GONE);
        } else {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarLoadingChapter);
            // The progress drawable's background layer is replaced by a transparent drawable, so
            // only the filled part of the bar shows over the page.
            LayerDrawable pd = (LayerDrawable) progressBar.getProgressDrawable();
            ColorDrawable progressBackground = new ColorDrawable(Color.TRANSPARENT);
            pd.setDrawableByLayerId(android.R.id.background, progressBackground);
        }

        // Night mode forces a black root; otherwise blackBackground chooses between black and
        // white.
        if (nightMode || blackBackground) {
            findViewById(R.id.rootId).setBackgroundColor(Color.BLACK);
        } else {
            findViewById(R.id.rootId).setBackgroundColor(Color.WHITE);
        }

        ((ListView) findViewById(R.id.listViewThumb)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows are 0-based while goToPage takes 1-based page numbers, and thumbnails
                // are appended in download order, so row 0 opens page 1.
                pageAdapter.goToPage(position + 1);
            }
        });
        previousButton = (ImageButton) findViewById(R.id.navigationButtonPrevious);
        nextButton = (ImageButton) findViewById(R.id.navigationButtonNext);
        firstButton = (ImageButton) findViewById(R.id.navigationButtonFirst);
        lastButton = (ImageButton) findViewById(R.id.navigationButtonLast);

        chapterNameText = (TextView) findViewById(R.id.chapterNameText);

        ImageButton showGallery = (ImageButton) findViewById(R.id.showGallery);
        showGallery.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag flipped on every click; it records only what this button last
            // asked for, so it is separate from toggleBars.
            boolean expanded = false;

            @Override
            public void onClick(View v) {
                expanded = !expanded;
                setThumbGalleryVisible(expanded);
            }
        });

        showGallery.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, (ViewGroup) findViewById(R.id.rootId), getString(R.string.tooltip_gallery), 1, 2);

                return true;
            }
        });

        ImageButton colorFilter = (ImageButton) findViewById(R.id.colorFilter);
        colorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content layout holds the percentage bar, its label and six color buttons;
                // the title layout holds the on/off switch.
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_color_filter, null, false);
                View switchLayout = getLayoutInflater().inflate(R.layout.dialog_color_filter_title, null, false);
                final SeekBar bar = (SeekBar) dialogLayout.findViewById(R.id.seekBarPercentage);
                final TextView textViewPercentage = (TextView) dialogLayout.findViewById(R.id.textViewPercentage);
                final FloatingActionButton fabs[] = new FloatingActionButton[]{
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab1),
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab2),
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab3),
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab4),
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab5),
                        (FloatingActionButton) dialogLayout.findViewById(R.id.fab6)};
                final CompoundButton switchEnableFilter = (CompoundButton) switchLayout.findViewById(R.id.switchEnableFilter);
                // Marks the chosen color: the clicked button gets the bookmark icon and every
                // other button loses its image. The OK handler later reads the selection back as
                // the button whose drawable is non-null.
                final View.OnClickListener clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (FloatingActionButton fab : fabs) {
                            if (fab != v) {
                                fab.setImageDrawable(null);
                            } else {
                                fab.setImageResource(R.drawable.ic_action_bookmark_white);
                            }
                        }
                    }
                };

                // The switch starts on only when a nonzero percentage is saved. While it is off,
                // the bar and the color buttons start disabled and then follow the switch.
                switchEnableFilter.setChecked(colorFilterPercentage > 0);

                if (!switchEnableFilter.isChecked()) {
                    bar.setEnabled(false);
                    for (FloatingActionButton fab : fabs) {
                        fab.setEnabled(false);
                    }
                }

                switchEnableFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bar.setEnabled(isChecked);
                        for (FloatingActionButton fab : fabs) {
                            fab.setEnabled(isChecked);
                        }
                    }
                });

                textViewPercentage.setText(colorFilterPercentage + " %");
                bar.setProgress(colorFilterPercentage);

                boolean found = false;

                for (FloatingActionButton fab : fabs) {
                    fab.setOnClickListener(clickListener);

                    // Compares each button's tint, with alpha masked off, against the saved RGB
                    // color; if no button matches, the first button is marked instead.
                    if ((fab.getBackgroundTintList().getDefaultColor() & 0xFFFFFF) == colorFilterColor) {
                        fab.setImageResource(R.drawable.ic_action_bookmark_white);
                        found = true;
                    }
                }

                if (!found) {
                    fabs[0].setImageResource(R.drawable.ic_action_bookmark_white);
                }

                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textViewPercentage.setText(progress + " %");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReaderPagerActivity.this);

                dialogBuilder.setCustomTitle(switchLayout);
                dialogBuilder.setView(dialogLayout)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ReaderPagerActivity.this).edit();

                                // With the switch on, the percentage comes from the bar and the
                                // color from the button that holds a drawable. With it off, 0 and
                                // 0 are stored, which makes the overlay fully transparent.
                                if (switchEnableFilter.isChecked()) {
                                    colorFilterPercentage = bar.getProgress();
                                    for (FloatingActionButton fab : fabs) {
                                        if (fab.getDrawable() != null) {
                                            colorFilterColor = (fab.getBackgroundTintList().getDefaultColor() & 0xFFFFFF);
                                            updateColorFilter();
                                        }
                                    }
                                } else {
                                    colorFilterPercentage = 0;
                                    colorFilterColor = 0;
                                    updateColorFilter();
                                }

                                // commit writes synchronously, so onCreate reads both values back
                                // on the next launch.
                                editor.putInt("color_filter_percentage", colorFilterPercentage)
                                        .putInt("color_filter", colorFilterColor)
                                        .commit();
                            }
                        });

                dialogBuilder.show();
            }
        });

        colorFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, (ViewGroup) findViewById(R.id.rootId), getString(R.string.tooltip_blue_filter), 1, 2);

                return true;
            }
        });

        final ImageButton screenRotationButton = (ImageButton) findViewById(R.id.screenRotation);
        screenRotationButton.setOnClickListener(new View.OnClickListener() {
            // Per-listener lock flag; each click flips between a fixed orientation and
            // SCREEN_ORIENTATION_UNSPECIFIED, and swaps the icon to match.
            boolean locked = false;

            @Override
            public void onClick(View v) {
                if (locked) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    screenRotationButton.setImageResource(R.drawable.ic_screen_rotate);
                    locked = false;
                } else {
                    // getLockedOrientation turns the current rotation into a fixed orientation
                    // constant, so the screen stays as it is now until the button is pressed
                    // again.
                    setRequestedOrientation(getLockedOrientation());
                    screenRotationButton.setImageResource(R.drawable.ic_screen_rotate_locked);
                    locked = true;
                }
            }
        });
        screenRotationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, (ViewGroup) findViewById(R.id.rootId), getString(R.string.tooltip_lock_screen), 1, 2);

                return true;
            }
        });

        ImageButton screenBrightnessButton = (ImageButton) findViewById(R.id.screenBrightness);
        // The saved brightness index sets both the window brightness and the button icon. Calling
        // applyBrightness once here applies the saved level at start, before any click.
        int brightnessLevel = settings.getInt("setting_brightness_viewer", 0);
        BrightnessClickListener screenBrightnessClickListener = new BrightnessClickListener(this, brightnessLevel);
        screenBrightnessClickListener.applyBrightness(screenBrightnessButton, brightnessLevel);

        screenBrightnessButton.setOnClickListener(screenBrightnessClickListener);
        screenBrightnessButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, (ViewGroup) findViewById(R.id.rootId), getString(R.string.tooltip_screen_brightness), 1, 2);

                return true;
            }
        });
        findViewById(R.id.viewHomeUp).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, (ViewGroup) findViewById(R.id.rootId), getString(R.string.tooltip_close), 1, 1);

                return true;
            }
        });
        pageSeekBar = (SeekBar) findViewById(R.id.navigationSeekPage);
        pageSelectorText = (TextView) findViewById(R.id.textViewPageSelector);
        positionText = (TextView) findViewById(R.id.navigationTextPosition);
        infoBar = (ViewGroup) findViewById(R.id.infoBar);
        navigationBar = (ViewGroup) findViewById(R.id.navigationBar);
        colorFilterOverlay = findViewById(R.id.colorFilterId);

        updateColorFilter();

        pageViewPager = (ViewPager) findViewById(R.id.pageViewPager);

        // Both transformers get whether the pager is vertical; ZoomOutPageTransformer does not
        // store it.
        if ("ZO".equals(transition)) {
            pageViewPager.setPageTransformer(true, new ZoomOutPageTransformer(readingDirection.equals("V")));
        } else if ("D".equals(transition)) {
            pageViewPager.setPageTransformer(true, new FadeScalePageTransformer(readingDirection.equals("V")));
        }

        // "V" switches the pager to vertical paging; "RL" and "LR" keep the pager horizontal and
        // differ only in index mapping.
        if (readingDirection.equals("V")) {
            pageViewPager.setOrientation(ViewPager.b.VERTICAL);
        }

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar progress is 0-based, so the page is progress + 1; a value outside 1 to
                // totalPages is ignored, and the floating label is hidden either way.
                if (seekBar.getProgress() + 1 >= 1 && seekBar.getProgress() + 1 <= pageAdapter.getTotalPages()) {
                    pageAdapter.goToPage(seekBar.getProgress() + 1);
                }
                pageSelectorText.setVisibility(TextView.GONE);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                pageSelectorText.setText("" + (seekBar.getProgress() + 1));
                pageSelectorText.setVisibility(TextView.VISIBLE);
                // The label was just made visible, so alignment is posted to run after the next
                // layout pass, when the label has a measured width.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        alignLabel(seekBar, pageSelectorText);
                    }
                });
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                pageSelectorText.setText("" + (progress + 1));

                alignLabel(seekBar, pageSelectorText);
            }

            // Places the label over the thumb: the track start, plus the progress fraction of the
            // track width, minus a padding correction scaled by the same fraction, minus half the
            // label width. With left 0, no padding, width 1000, max 19, progress 9 and a 40 px
            // label, x = 9 * 1000 / 19 = 473 minus 20 = 453.
            private void alignLabel(final SeekBar seekBar, TextView pageSelectorText) {
                int seekBarLeft = seekBar.getLeft() + seekBar.getPaddingLeft();
                int seekBarRight = seekBar.getRight() + seekBar.getPaddingRight();
                int seekWidth = seekBarRight - seekBarLeft;
                int currentProgress = seekBar.getProgress();
                int totalProgress = seekBar.getMax();
                int newX;

                if (totalProgress > 0) {
                    newX = seekBarLeft + (currentProgress * seekWidth / totalProgress) - ((seekBar.getPaddingLeft() + seekBar.getPaddingRight()) * seekBar.getProgress() / seekBar.getMax()) - pageSelectorText.getWidth() / 2;
                } else {
                    // A max of 0 (a one-page chapter) would divide by zero, so the label is placed
                    // centred on the track start instead.
                    newX = seekBarLeft - pageSelectorText.getWidth() / 2;
                }
                pageSelectorText.setX(newX);
            }
        });


        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getCurrentItem is 0-based, so in LR and V mode the item index already equals the
                // previous page number; for example, item 4 shows page 5, and goToPage(4) opens
                // page 4.
                int current = pageViewPager.getCurrentItem();

                if (readingDirection.equals("RL")) {
                    // In RL, item p shows page total - p (plus one with the next-chapter slot),
                    // and this gives one less. With 10 pages and no slot, item 3 shows page 7 and
                    // the target is 6. On page 1 the result is 0, which goToPage ignores.
                    current = pageAdapter.getTotalPages() - current - 1 + (hasNextChapter() ? 1 : 0);
                }

                pageAdapter.goToPage(current);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In LR and V mode, item + 2 is the next 1-based page; item 4 shows page 5, so the
                // target is 6.
                int current = pageViewPager.getCurrentItem() + 2;

                if (readingDirection.equals("RL")) {
                    // RL mirror of the next step: with 10 pages and no slot, item 3 shows page 7,
                    // current becomes 5, and 10 - 5 + 3 = 8. goToPage rejects totalPages + 1, so
                    // this button never reaches the next-chapter slot; only swiping does.
                    current = pageAdapter.getTotalPages() - current + 3 + (hasNextChapter() ? 1 : 0);
                }

                pageAdapter.goToPage(current);
            }
        });
        firstButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pageAdapter.goToPage(1);
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pageAdapter.goToPage(pageAdapter.getTotalPages());
            }
        });
        pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // While the user drags toward the next-chapter slot, sets the pager's truncator value,
            // switches the slot's label between the open and release texts, and rotates its arrow.
            // Every other scroll resets the truncator value to 0.6.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                boolean defaultTruncatorPage = true;

                if (hasNextChapter() && positionOffset > 0) {
                    // In RL the next-chapter slot is position 0, reached by scrolling backward, so
                    // the part of it on screen is 1 - positionOffset.
                    if (position == 0 && readingDirection.equals("RL")) {
                        defaultTruncatorPage = false;
                        pageViewPager.setTruncatorPage(0.3f);

                        // With a value of 0.3, an offset above 0.7 (under 30 % of the slot
                        // showing) sets label_open_next_chapter, and anything more sets
                        // label_release_open_next_chapter.
                        if (positionOffset > 1 - pageViewPager.getTruncatorPage()) {
                            pageAdapter.setNextChapterText(R.string.label_open_next_chapter);
                        } else {
                            pageAdapter.setNextChapterText(R.string.label_release_open_next_chapter);
                        }

                        float rotation = 0;


                        // The arrow starts at -90 degrees and, once more than 10 % of the slot
                        // shows, turns 900 degrees per unit beyond 0.1, capped at the truncator
                        // value. At 0.3 showing, the result is 900 * 0.2 - 90 = 90; at 0.05
                        // showing, it stays at -90.
                        if (1 - positionOffset > 0.1f) {
                            rotation += 900 * (Math.min((1 - positionOffset), pageViewPager.getTruncatorPage()) - 0.1f);
                        }

                        rotation += -90;
                        pageAdapter.setNextChapterRotation(rotation);

                    } else if (position == pageAdapter.getTotalPages() - 1 && !readingDirection.equals("RL")) {
                        // In LR and V the slot follows the last page, so position totalPages - 1
                        // with offset equal to the fraction of the slot showing; the value is 0.3
                        // for LR and 0.2 for V.
                        defaultTruncatorPage = false;

                        pageViewPager.setTruncatorPage(!readingDirection.equals("LR") ? 0.2f : 0.3f);

                        if (positionOffset < pageViewPager.getTruncatorPage()) {
                            pageAdapter.setNextChapterText(R.string.label_open_next_chapter);
                        } else {
                            pageAdapter.setNextChapterText(R.string.label_release_open_next_chapter);
                        }


                        float rotation = 0;

                        // LR at offset 0.3 gives -900 * 0.2 = -180, plus 90, so -90. V at offset
                        // 0.2 gives -900 * 0.1 = -90, doubled to -180, plus 180, so 0.
                        if (positionOffset > 0.1f) {
                            rotation += -900 * (Math.min(positionOffset, pageViewPager.getTruncatorPage()) - 0.1f);
                            rotation *= (readingDirection.equals("LR") ? 1 : 2);
                        }

                        rotation += (readingDirection.equals("LR") ? 90 : 180);

                        pageAdapter.setNextChapterRotation(rotation);
                    }
                }

                if (defaultTruncatorPage) {
                    pageViewPager.setTruncatorPage(0.6f);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Landing on the next-chapter slot closes the activity with fromEnd true, which puts
            // nextChapterUrl into the result; any other page only refreshes the indicator.
            @Override
            public void onPageSelected(int position) {
                // Same slot test as instantiateItem: position totalPages or beyond in LR and V,
                // position 0 in RL when the slot exists.
                if ((!readingDirection.equals("RL") && position >= pageAdapter.getTotalPages())
                        || (readingDirection.equals("RL") && position == 0 && hasNextChapter())) {
                    closeActivity(true);
                } else {
                    updatePageIndicator();
                }
            }
        });

        // Any other or missing extra leaves chapterInfo and chapterLoadTask null, so nothing is
        // loaded and closing just finishes.
        Parcelable item = getIntent().getParcelableExtra("item");

        if (item instanceof ChapterInfoData) {
            chapterInfo = (ChapterInfoData) item;

            // Builds a header such as "Serie v2 c15 : Title"; the volume, chapter and title parts
            // are each skipped when null or empty.
            chapterNameText.setText(chapterInfo.getSerie() + (chapterInfo.getVolume() != null && chapterInfo.getVolume().length() > 0 ? " v" + chapterInfo.getVolume() : "")
                    + (chapterInfo.getChapter() != null && chapterInfo.getChapter().length() > 0 ? " c" + chapterInfo.getChapter() : "")
                    + (chapterInfo.getChapterTitle() != null && chapterInfo.getChapterTitle().length() > 0 ? " : " + chapterInfo.getChapterTitle() : ""));

            chapterLoadTask = new ChapterLoadTask();

            // THREAD_POOL_EXECUTOR runs the task on the shared pool instead of AsyncTask's default
            // serial executor, so it does not wait behind other AsyncTasks.
            chapterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Clears any open tooltip first, so only one shows at a time; position and alignment are
     * passed unchanged to ToolTip.Builder.
     */
    private void showTooltip(View v, ViewGroup rootView, String text, int position, int alignment) {
        tooltip.clear();

        ToolTip.Builder builder = new ToolTip.Builder(this, v, rootView, text, position);

        builder.setAlign(alignment);
        builder.setBackgroundColor(ContextCompat.getColor(this, R.color.actionbar_background));

        ToolTip config = builder.build();

        tooltip.show(config);
    }

    /**
     * On API 24 (N) and later the super call is skipped, so this activity writes nothing into the
     * saved-state bundle; earlier versions keep the default saving.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(state);
        }
    }

    /**
     * Sets the same immersive flags as onCreate again each time the window regains focus, for
     * example after the color filter dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && immersiveMode) {
            if (hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                // nav
                                // bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    /**
     * Works out the device's natural orientation from the current rotation and screen size, then
     * maps the rotation to a fixed orientation constant. A phone held sideways reports ROTATION_90
     * at 1920x1080; that counts as portrait-natural and gives SCREEN_ORIENTATION_LANDSCAPE.
     */
    private int getLockedOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Portrait-natural device: rotations 0, 90, 180 and 270 map to portrait, landscape,
            // reverse portrait and reverse landscape.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Landscape-natural or square device: ROTATION_90 maps to reverse portrait and
            // ROTATION_270 to portrait, the reverse of the portrait-natural case.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * True only when the setting is on and a next-chapter link was found; it decides the extra
     * pager slot in getCount and every RL index shift.
     */
    private boolean hasNextChapter() {
        return openNextChapter && nextChapterUrl != null;
    }

    /**
     * Maps the pager item to a 1-based page. LR and V use item + 1; RL uses totalPages - item,
     * plus one when slot 0 is the next-chapter page. With 10 pages and the slot, item 1 is page
     * 10, item 10 is page 1, and item 0 yields 11.
     */
    private int getCurrentPageNumber() {
        int current;
        if (!readingDirection.equals("RL")) {
            current = pageViewPager.getCurrentItem() + 1;
        } else {
            current = pageAdapter.getTotalPages() - pageViewPager.getCurrentItem();

            if (hasNextChapter()) {
                current++;
            }
        }

        return current;
    }

    /**
     * Shows "current / total" and, while pages are still downloading, the downloaded count in
     * parentheses, for example "3 / 20 (7)".
     */
    private void updatePageIndicator() {
        int total = pageAdapter.getTotalPages();
        int loadedPages = pageAdapter.getLoadedPages();
        int current = getCurrentPageNumber();

        // The text turns white once every page is loaded; before that it keeps its color from the
        // layout.
        if (total <= loadedPages) {
            positionText.setTextColor(Color.WHITE);
        }

        positionText.setText(current + " / " + total + (total > loadedPages ? " (" + loadedPages + ")" : ""));
        // Max is total - 1 because seek bar progress is 0-based, matching the +1 in the seek bar
        // listener.
        pageSeekBar.setMax(total - 1);
        pageSeekBar.setProgress(current - 1);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every key event, so a change to the setting takes effect without restarting the
        // reader.
        boolean volumeButtonsEnabled = settings.getBoolean("setting_volume_buttons", true);

        // Only ACTION_DOWN is handled, so one press moves one page; the matching ACTION_UP goes to
        // super. Before the adapter exists, volume keys behave normally.
        if (volumeButtonsEnabled && pageAdapter != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                // Volume up moves forward, using the same index math as the next button.
                int current = pageViewPager.getCurrentItem() + 2;

                if (readingDirection.equals("RL")) {
                    current = pageAdapter.getTotalPages() - current + 3 + (hasNextChapter() ? 1 : 0);
                }

                pageAdapter.goToPage(current);

                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Volume down moves back, using the same index math as the previous button.
                int current = pageViewPager.getCurrentItem();

                if (readingDirection.equals("RL")) {
                    current = pageAdapter.getTotalPages() - current - 1 + (hasNextChapter() ? 1 : 0);
                }

                pageAdapter.goToPage(current);

                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Progress is saved only when a load task was started, a chapter is known and the adapter
     * exists; in every case the activity finishes.
     */
    public void closeActivity(boolean fromEnd) {
        if (chapterLoadTask != null) {
            // cancel(true) interrupts the download thread, and the task's finally block then only
            // cancels the progress notification.
            chapterLoadTask.cancel(true);

            if (chapterInfo != null) {
                if (pageAdapter != null) {
                    int total = pageAdapter.getTotalPages();
                    int current = getCurrentPageNumber();

                    // In RL, item 0 is the next-chapter slot and getCurrentPageNumber returns
                    // totalPages + 1 there, so it is capped to the last page.
                    if (current > total) {
                        current = total;
                    }

                    // Progression is current over total; for example, page 15 of 20 stores 0.75.
                    chapterInfo.setProgression(1.0f * current / total);

                    // The read mark is only ever raised here: reaching the last page sets it, and
                    // leaving earlier keeps a mark that is already set.
                    if (!chapterInfo.isMarkedAsRead()) {
                        chapterInfo.setMarkedAsRead(total == current);
                    }

                    chapterInfo.setLastPage(current);
                    chapterInfo.setPageCount(total);

                    String url = chapterInfo.getUrl();
                    MangaDatabase db = new MangaDatabase(this);

                    db.open();
                    db.setChapterProgression(url, current, total, chapterInfo.isMarkedAsRead());
                    // The recent-chapter label adds each part whenever it is non-null and uses " -
                    // " before the title, unlike the on-screen header.
                    db.setRecentChapter(url, chapterInfo.getSerie()
                            + (chapterInfo.getVolume() != null ? " v" + chapterInfo.getVolume() : "")
                            + (chapterInfo.getChapter() != null ? " c" + chapterInfo.getChapter() : "")
                            + (chapterInfo.getChapterTitle() != null ? " - " + chapterInfo.getChapterTitle() : ""),
                            chapterInfo.getBatotoSerieId());
                    db.close();
                }

                Intent intent = new Intent();

                intent.putExtra("item", chapterInfo);

                // Only a close caused by landing on the next-chapter slot passes fromEnd, so the
                // back key and the close button never return "nextChapter".
                if (nextChapterUrl != null && fromEnd) {
                    intent.putExtra("nextChapter", nextChapterUrl);
                }

                setResult(Activity.RESULT_OK, intent);
            }
        }

        finish();
    }

    public void closeActivity() {
        closeActivity(false);
    }

    /**
     * Overload that takes a View, ignores it, and closes with fromEnd false.
     */
    public void closeActivity(View v) {
        closeActivity();
    }

    /**
     * Builds the thumbnail adapter lazily the first time the gallery is shown with at least one
     * loaded page; after that, addFiles appends new thumbnails directly to it. Synchronized on the
     * activity, like the callers that reach it.
     */
    private synchronized void setThumbGalleryVisible(boolean visible) {
        final ListView gallery = (ListView) findViewById(R.id.listViewThumb);

        if (visible && !(gallery.getAdapter() instanceof PageThumbAdapter)) {
            if (pageAdapter != null && pageAdapter.getLoadedPages() > 0) {
                // The adapter gets its own ArrayList copy of the thumb files, which addFiles
                // extends in step with the adapter's list.
                ArrayList<File> list = new ArrayList<>(pageAdapter.getLoadedPagesFileThumb());

                gallery.setAdapter(new PageThumbAdapter(this, list));
            }
        }

        gallery.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Background loader. doInBackground fetches the chapter page and the first reader page, parses
     * the page list, and downloads page 1 with up to three attempts on socket timeouts. It then
     * downloads each remaining page the same way, publishing (percent, page number, total) after
     * each one.
     */
    class ChapterLoadTask extends AsyncTask<Void, Integer, Void> {
        private NotificationManager notificationManager = null;
        private NotificationCompat.Builder notificationBuilder = null;
        private String cacheKey = null;
        /**
         * One shared digest instance, used by md5Hex for cache file names; it stays null if MD5 is
         * unavailable.
         */
        private MessageDigest md5Digest = null;
        /**
         * parsePageList fills at most one of these: pageUrls when each page has its own reader
         * address, imageUrls when all images sit on one page.
         */
        private List<String> pageUrls = new ArrayList<>();
        private List<String> imageUrls = new ArrayList<>();

        private ChapterLoadTask() {
        }

        /**
         * Returns the lowercase hex MD5 of the string's bytes in the platform charset, 32
         * characters long, or null when the digest was not created or str is null.
         */
        private String md5Hex(String str) {
            String digest = null;

            if (md5Digest != null && str != null) {
                // reset clears anything left in the shared digest before this string is hashed.
                md5Digest.reset();
                md5Digest.update(str.getBytes());

                byte[] data = md5Digest.digest();
                StringBuilder hash = new StringBuilder();

                for (byte b : data) {
                    // Masking with 0xff keeps negative bytes from printing as sign-extended
                    // values, so each byte gives exactly two hex digits.
                    hash.append(String.format("%02x", b & 0xff));
                }

                digest = hash.toString();
            }

            return digest;
        }

        /**
         * Reads the page list from the reader HTML, records the next-chapter link, builds the
         * adapter, then shows the pager on the UI thread.
         */
        private void parsePageList(String doc) throws Exception {
            List<String> pageUrls = new ArrayList<>();
            List<String> imageUrls = new ArrayList<>();
            Document docNav = Jsoup.parse(doc);
            // Each option of the first page selector gives one reader page address; duplicate
            // values are dropped while the order is kept.
            Elements imgsNav = docNav.select("select#page_select:eq(0) option");

            if (imgsNav != null && imgsNav.size() > 0) {
                for (Element imgNav : imgsNav) {
                    String pageUrl = imgNav.attr("value").trim();

                    if (!pageUrls.contains(pageUrl)) {
                        pageUrls.add(pageUrl);
                    }
                }
            } else {
                /* try to check if it's an all-page-on-one */
                imgsNav = docNav.select("select[name=group_select] option");

                // With no page selector, a group selector marks an all-on-one page, and the img
                // children of the fourth div are taken directly as image addresses.
                if (imgsNav != null && imgsNav.size() > 0) {
                    imgsNav = docNav.select("div:eq(3) > img");

                    if (imgsNav != null && imgsNav.size() > 0) {
                        for (Element imgNav : imgsNav) {
                            imageUrls.add(imgNav.attr("src"));
                        }
                    }
                }
            }

            // The next-chapter address is the href of the element wrapping the image titled "Next
            // Chapter"; an empty href leaves nextChapterUrl unchanged.
            if (openNextChapter) {
                Elements nextChapterImg = docNav.select("img[title=Next Chapter]");

                if (nextChapterImg != null && nextChapterImg.size() > 0) {
                    String nextChapter = nextChapterImg.first().parent().attr("href");

                    if (nextChapter != null && nextChapter.length() > 0) {
                        nextChapterUrl = nextChapter;
                    }
                }
            }

            ChapterLoadTask.this.pageUrls = pageUrls;
            ChapterLoadTask.this.imageUrls = imageUrls;
            // Sized by whichever list got entries; if neither matched, the adapter has 0 pages and
            // the pager stays empty.
            pageAdapter = new PageAdapter(Math.max(pageUrls.size(), imageUrls.size()));

            // The UI work has to happen on the main thread: the info bar is toggled, the preparing
            // spinner and loading text are removed, and the adapter is attached before the first
            // page is chosen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleBars(false);

                    ViewGroup parentView = (ViewGroup) pageViewPager.getParent();
                    View progress = parentView.findViewById(R.id.progressBarLoadingPreparing);
                    View loadingMessage = parentView.findViewById(R.id.loadingPageTextView);

                    parentView.removeView(progress);
                    parentView.removeView(loadingMessage);

                    pageViewPager.setAdapter(pageAdapter);

                    // Resumes only at a valid saved page; for example, lastPage 12 of 20 opens
                    // page 12, while lastPage 0 or 25 on a 20-page chapter opens page 1.
                    if (resumeReading && chapterInfo.getLastPage() > 0 && chapterInfo.getLastPage() <= pageAdapter.getTotalPages()) {
                        pageAdapter.goToPage(chapterInfo.getLastPage());
                    } else {
                        pageAdapter.goToPage(1);
                    }

                    pageViewPager.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Picks the image source for 1-based page i. In all-on-one mode it uses imageUrls at i - 1
         * and ignores doc; otherwise it takes the src of img#comic_page in the given HTML. A
         * missing image becomes an AppException.
         */
        private void downloadPage(String doc, int i) throws Exception {
            String image = null;

            if (imageUrls.size() > 0) {
                image = imageUrls.get(i - 1);
            } else {
                Document docPage = Jsoup.parse(doc);
                Elements imgUrl = docPage.select("img#comic_page");

                if (imgUrl != null && imgUrl.size() > 0) {
                    image = imgUrl.first().attr("src");
                }
            }

            if (image != null) {
                try {
                    cacheImageFiles(image);
                } catch (Exception e) {
                    LogUtil.e("B+ Manga Reader", e.getMessage(), e);

                    throw e;
                }
            } else {
                // AppException is not a SocketTimeoutException, so a page without an image is not
                // retried and ends the whole download.
                throw new AppException("Cannot download image");
            }
        }

        private void cacheImageFiles(String src) throws Exception {
            BufferedOutputStream outImage = null;
            BufferedOutputStream outThumb = null;
            File cacheRoot = getCacheDir();
            // Every file of a chapter lives under the cache folder named by cacheKey, which
            // doInBackground sets before any download.
            File imgPath = new File(cacheRoot, cacheKey);

            imgPath.mkdirs();

            int i = src.lastIndexOf("/");
            // The file name is the MD5 of the source address, falling back to the text after the
            // last '/' when no digest exists; the thumbnail gets the same name with "thumb_" in
            // front.
            String imgFile = md5Hex(src);

            if (imgFile == null) {
                imgFile = src.substring(i + 1);
            }

            File pageFile = new File(imgPath, imgFile);
            File thumbFile = new File(imgPath, "thumb_" + imgFile);

            // With keepCache off, both files are marked with deleteOnExit, so they are removed
            // when the VM exits, and they are downloaded again every time.
            if (!keepCache) {
                pageFile.deleteOnExit();
                thumbFile.deleteOnExit();
            }

            // A cached, non-empty page file is reused without network access; an empty file counts
            // as missing.
            if (!pageFile.exists() || pageFile.length() == 0 || !keepCache) {
                try {
                    outImage = new BufferedOutputStream(new FileOutputStream(pageFile));
                    outThumb = new BufferedOutputStream(new FileOutputStream(thumbFile));

                    byte[] imageBuffer = downloadImageBytes(src);

                    outImage.write(imageBuffer);

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 1;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    // The first decode reads only the bounds (inJustDecodeBounds), so no pixels
                    // are allocated to learn the size.
                    BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);

                    // Doubles the sample size until both sides fit in 200 px. A 1200x1800 image
                    // goes through 1, 2, 4, 8 and 16 (1800 / 8 = 225 is still too tall), ending at
                    // 75x112.
                    while ((options.outHeight / options.inSampleSize) > 200 || (options.outWidth / options.inSampleSize) > 200) {
                        options.inSampleSize *= 2;
                    }

                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);

                    // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outThumb);
                } finally {
                    if (outImage != null) {
                        try {
                            outImage.close();
                        } catch (IOException ioe) {
                        }
                    }

                    if (outThumb != null) {
                        try {
                            outThumb.close();
                        } catch (IOException ioe) {
                        }
                    }
                }

                // Only a finished download is registered, so a retried page takes one slot.
                pageAdapter.addFiles(pageFile, thumbFile);
            } else {
                pageAdapter.addFiles(pageFile, thumbFile);
            }
        }

        /**
         * Downloads one image fully into memory. The address first goes through
         * AppUtils.switchImageServer, and the connection through AppUtils.getProtectedConnection;
         * any failure there is rethrown as an IOException.
         */
        private byte[] downloadImageBytes(String src) throws IOException {
            URLConnection conn = AppUtils.getURLConnection(new URL(AppUtils.switchImageServer(ReaderPagerActivity.this, src)));

            conn.connect();

            URLConnection protectedConn;

            try {
                protectedConn = AppUtils.getProtectedConnection((HttpURLConnection) conn);
            } catch (Exception e) {
                throw new IOException(e);
            }

            InputStream is = protectedConn.getInputStream();
            BufferedInputStream bufferedInput = null;

            try {
                bufferedInput = new BufferedInputStream(is);

                byte[] buffer = new byte[4096];
                int bytesRead;

                // Chunks of 4 KiB are copied into a buffer that starts at 100 KiB and grows as
                // needed; read returns -1 at the end of the stream, which ends the loop.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(100 * 1024);
                while ((bytesRead = bufferedInput.read(buffer)) >= 0) {
                    bos.write(buffer, 0, bytesRead);
                }

                return bos.toByteArray();
            } finally {
                if (protectedConn != null) {
                    ((HttpURLConnection) protectedConn).disconnect();
                }

                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }

        /**
         * Returns a page's HTML, either from a gzip-compressed cache file in the chapter folder or
         * from the network. Lines are joined without line breaks, so the returned text has none.
         */
        private String fetchPageHtml(String src, String referer) throws IOException {
            // The cache name is "page_" plus the MD5 of the requested address, so the chapter page
            // and each reader page get separate files.
            String pageCacheFile = "page_" + md5Hex(src);
            File cacheRoot = getCacheDir();
            File chapterPath = new File(cacheRoot, cacheKey);
            File htmlFile = new File(chapterPath, pageCacheFile);
            StringBuilder doc = new StringBuilder();

            // The cached copy is used only with keepCache on and a non-empty file; otherwise the
            // page is fetched and, with keepCache on, saved.
            if (keepCache && htmlFile.exists() && htmlFile.length() > 0) {
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(htmlFile))));

                    String inputLine = reader.readLine();

                    while (inputLine != null) {
                        doc.append(inputLine);

                        inputLine = reader.readLine();
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            } else {
                URLConnection conn = AppUtils.getURLConnection(new URL(src));

                // The Referer header is set only when one is given; doInBackground passes null for
                // the chapter address and a fixed reader address for reader pages.
                if (referer != null) {
                    conn.setRequestProperty("Referer", referer);
                }

                conn.connect();

                URLConnection protectedConn;

                try {
                    protectedConn = AppUtils.getProtectedConnection((HttpURLConnection) conn);
                } catch (Exception e) {
                    throw new IOException(e);
                }

                InputStream is;

                // If opening the stream fails on an http: address, the request is rebuilt once
                // with https and the same Referer. For other schemes the first error is rethrown,
                // and a second failure propagates.
                try {
                    is = protectedConn.getInputStream();
                } catch (Exception e) {
                    if (src.startsWith("http:")) {
                        src = src.replace("http://", "https://");
                    } else {
                        throw e;
                    }

                    if (protectedConn != null) {
                        ((HttpURLConnection) protectedConn).disconnect();
                    }

                    conn = AppUtils.getURLConnection(new URL(src));

                    if (referer != null) {
                        conn.setRequestProperty("Referer", referer);
                    }

                    conn.connect();

                    try {
                        protectedConn = AppUtils.getProtectedConnection((HttpURLConnection) conn);
                    } catch (Exception e1) {
                        throw new IOException(e1);
                    }

                    is = protectedConn.getInputStream();
                }

                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(is));

                    String inputLine = reader.readLine();

                    while (inputLine != null) {
                        doc.append(inputLine);

                        inputLine = reader.readLine();
                    }

                    // Write failures for the cache are logged and swallowed, so a fetch that
                    // succeeded is still returned.
                    if (keepCache) {
                        BufferedWriter fileWriter = null;

                        try {
                            chapterPath.mkdirs();

                            fileWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(htmlFile))));

                            fileWriter.write(doc.toString());
                        } catch (Exception ex) {
                            LogUtil.e("B+ Manga Reader", ex.getMessage(), ex);
                        } finally {
                            if (fileWriter != null) {
                                try {
                                    fileWriter.close();
                                } catch (IOException ioe) {
                                }
                            }
                        }
                    }
                } finally {
                    // Disconnecting in finally releases the connection whether reading succeeded
                    // or threw.
                    if (protectedConn != null) {
                        ((HttpURLConnection) protectedConn).disconnect();
                    }

                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }

            return doc.toString();
        }

        /**
         * Posts an ongoing notification with id 0 at 0 % progress; onProgressUpdate reuses the
         * same id and onPostExecute cancels it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showProgressNotification) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(ReaderPagerActivity.this);
                notificationBuilder.setContentTitle(getText(R.string.notification_title_download_pictures))
                        .setContentText(getText(R.string.notification_text_download_in_progress))
                        .setTicker(getText(R.string.notification_text_download_in_progress))
                        .setLargeIcon(BitmapFactory.decodeResource(ReaderPagerActivity.this.getResources(), R.drawable.ic_app_launcher))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setOngoing(true).setWhen(System.currentTimeMillis()).setProgress(100, 0, false).setColor(0xFF0B3648);

                // Id 0 is shared by onPreExecute, onProgressUpdate, onPostExecute and both
                // branches of the finally block in doInBackground.
                notificationManager.notify(0, notificationBuilder.build());
            }
        }

        /**
         * values holds the percent, the pages done and the total; the notification shows
         * "done/total", for example "5/20".
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (showProgressNotification) {
                notificationBuilder
                        .setContentTitle(getText(R.string.notification_title_download_pictures))
                        .setContentText(getText(R.string.notification_text_download_in_progress))
                        .setSmallIcon(R.drawable.ic_notification).setOngoing(true)
                        .setColor(0xFF0B3648)
                        .setProgress(100, values[0], false)
                        .setContentInfo(values[1] + "/" + values[2]);

                // The notification is not posted again after cancellation, so a late update cannot
                // bring back a notice that was already removed.
                if (!isCancelled()) {
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }

            if (showProgressBar) {
                ProgressBar progressBarChapter = (ProgressBar) findViewById(R.id.progressBarLoadingChapter);

                progressBarChapter.setProgress(values[0]);
            }

            // Refreshes the "current / total (loaded)" indicator after each downloaded page.
            updatePageIndicator();
        }

        /**
         * AsyncTask does not call onPostExecute for a cancelled task, so this cancel covers only a
         * normal finish.
         */
        @Override
        protected void onPostExecute(Void v) {
            if (showProgressNotification) {
                notificationManager.cancel(0);
            }

            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // If MD5 is missing the error is only logged; md5Hex then returns null and cache
                // files fall back to their source file names.
                md5Digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            }

            try {
                String doc = "";
                String url = null;
                int progress;

                if (!isCancelled()) {
                    // The folder key is the chapter address's String.hashCode in decimal, which
                    // may be negative, for example "-12345".
                    cacheKey = "" + chapterInfo.getUrl().hashCode();

                    boolean goodDoc = false;
                    int nbRetry = 0;

                    // Each attempt repeats the whole first step: the chapter page, reader page 1,
                    // the parse and the download of page 1. Only SocketTimeoutException leads to a
                    // retry, and the third one is rethrown; any other exception leaves the loop at
                    // once.
                    while (nbRetry < 3 && !goodDoc) {
                        try {
                            url = chapterInfo.getUrl();
                            doc = fetchPageHtml(url, null);
                            // The chapter address is fetched (and cached) as is, then its reader
                            // address from AppUtils.getReaderUrl is fetched with a fixed Referer;
                            // only the second document is parsed.
                            doc = fetchPageHtml(AppUtils.getReaderUrl(url), "http://bato.to/reader");
                            parsePageList(doc);

                            downloadPage(doc, 1);

                            goodDoc = true;
                        } catch (SocketTimeoutException e) {
                            nbRetry++;

                            if (nbRetry >= 3) {
                                LogUtil.e("B+ Manga Reader", e.getMessage(), e);

                                throw e;
                            }
                        }
                    }

                    // Percent after page 1: 20 pages give 1.0 / 20 * 100 = 5.
                    progress = (int) (1.0 / pageAdapter.getTotalPages() * 100);
                    publishProgress(progress, 1, pageAdapter.getTotalPages());
                }

                int total = pageAdapter.getTotalPages();
                for (int i = 2; i <= total; i++) {
                    if (!isCancelled()) {
                        boolean goodPage = false;
                        int nbRetry = 0;

                        while (nbRetry < 3 && !goodPage) {
                            try {
                                // In all-on-one mode no further HTML is fetched; the old doc is
                                // passed along but downloadPage reads imageUrls instead.
                                if (imageUrls.size() <= 0) {
                                    doc = fetchPageHtml(AppUtils.getReaderUrl(pageUrls.get(i - 1)), "http://bato.to/reader");
                                }

                                downloadPage(doc, i);

                                goodPage = true;
                            } catch (SocketTimeoutException sTimeOut) {
                                nbRetry++;

                                if (nbRetry >= 3) {
                                    LogUtil.e("B+ Manga Reader", sTimeOut.getMessage(), sTimeOut);

                                    throw sTimeOut;
                                }
                            }
                        }

                        // For example, page 5 of 20 gives 25.
                        progress = (int) (1.0 * i / total * 100);

                        publishProgress(progress, i, pageAdapter.getTotalPages());
                    } else if (notificationManager != null) {
                        notificationManager.cancel(0);
                    }
                }
            } catch (InterruptedIOException e) {
                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            } catch (UnknownHostException e) {
                AppUtils.showToast(ReaderPagerActivity.this, R.string.toast_msg_data_problem);

                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            } catch (IOException e) {
                AppUtils.showToast(ReaderPagerActivity.this, R.string.toast_msg_data_problem);

                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            } catch (Throwable e) {
                AppUtils.showToast(ReaderPagerActivity.this, R.string.toast_msg_data_problem);

                LogUtil.e("B+ Manga Reader", e.getMessage(), e);
            } finally {
                // Unless cancelled, even after a failure, the progress notice is replaced by a
                // finished notice, and the UI thread removes the progress bar and, when immersive
                // mode is not in use, adds FLAG_FULLSCREEN.
                if (!isCancelled()) {
                    if (showProgressNotification) {
                        notificationManager.cancel(0);
                        notificationBuilder = new NotificationCompat.Builder(ReaderPagerActivity.this);

                        notificationBuilder.setContentTitle(getText(R.string.notification_title_download_pictures))
                                .setContentText(getText(R.string.notification_text_download_finished))
                                .setSmallIcon(R.drawable.ic_notification).setLargeIcon(BitmapFactory.decodeResource(ReaderPagerActivity.this.getResources(), R.drawable.ic_app_launcher))
                                .setWhen(System.currentTimeMillis()).setColor(0xFF0B3648);

                        // The finished notice takes an id of its own (1 is the new chapters
                        // notice), so the cancel in onPostExecute leaves it.
                        notificationManager.notify(2, notificationBuilder.build());
                    }

                    // Window flags and views must be changed on the UI thread, while this finally
                    // block runs on the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
                                    || !immersiveMode) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }

                            if (showProgressBar) {
                                findViewById(R.id.progressBarLoadingChapter).setVisibility(
                                        View.GONE);
                            }
                        }
                    });
                } else {
                    if (showProgressNotification) {
                        notificationManager.cancel(0);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Cycles the reader window's brightness through four levels on each click and saves the chosen
     * index to the preferences. The activity is held through a WeakReference, and every action
     * first checks that it still exists and is not finishing.
     */
    static class BrightnessClickListener implements View.OnClickListener {
        /**
         * BRIGHTNESS_OVERRIDE_NONE lets the system brightness apply; the other entries force a
         * quarter, half and full brightness.
         */
        private static final float[] BRIGHTNESS_LEVELS = new float[]{
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                0.25f,
                0.5f,
                1f,
        };

        /**
         * Icons share their indexes with BRIGHTNESS_LEVELS, so one index picks both the level and
         * its icon.
         */
        private static final int[] brightnessIcons = new int[]{
                R.drawable.ic_brightness_auto,
                R.drawable.ic_brightness_low,
                R.drawable.ic_brightness_medium,
                R.drawable.ic_brightness_high,
        };
        private int levelIndex = 0;
        private WeakReference<Activity> activityRef;

        public BrightnessClickListener(Activity activity, int initialValue) {
            levelIndex = initialValue;

            // A saved index outside 0 to 3 falls back to 0, the system level.
            if (levelIndex < 0 || levelIndex >= BRIGHTNESS_LEVELS.length) {
                levelIndex = 0;
            }

            activityRef = new WeakReference<>(activity);
        }

        /**
         * The brightness comes from levelIndex and the icon from imageIndex; onClick passes
         * levelIndex for both, and onCreate passes the saved preference value.
         */
        void applyBrightness(View v, int imageIndex) {
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                WindowManager.LayoutParams params = activityRef.get().getWindow().getAttributes();

                params.screenBrightness = BRIGHTNESS_LEVELS[levelIndex];
                activityRef.get().getWindow().setAttributes(params);

                ((ImageButton) v).setImageResource(brightnessIcons[imageIndex]);
            }
        }

        @Override
        public void onClick(View v) {
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                // Wraps around, so level 3 (full) goes back to 0 (system).
                levelIndex = (levelIndex + 1) % BRIGHTNESS_LEVELS.length;

                applyBrightness(v, levelIndex);

                // The index is committed right away, so the next reader starts at the same level.
                PreferenceManager.getDefaultSharedPreferences(activityRef.get()).edit().putInt("setting_brightness_viewer", levelIndex).commit();
            }
        }
    }

    /**
     * Supplies the pager's views and tracks downloaded pages. pageFiles has one slot per page,
     * indexed by the adapter's page index and null until the file arrives. thumbFiles grows in
     * arrival order, and pageViews maps page index to view so that a page downloaded later can be
     * drawn into a view that already exists.
     */
    class PageAdapter extends PagerAdapter {
        private ArrayList<File> pageFiles;
        private ArrayList<File> thumbFiles;
        private int totalPages;
        private int loadedPages = 0;
        /**
         * Keys are page indexes after the RL slot shift, not raw pager positions.
         */
        private HashMap<Integer, View> pageViews = new HashMap<>();
        /**
         * The instantiated next-chapter view, if any; it is cleared in destroyItem, so the text
         * and rotation setters do nothing while it is off screen.
         */
        private View nextChapterView = null;

        /**
         * pageFiles is filled with nulls so addFiles can set any index; thumbFiles starts empty
         * and is only appended to.
         */
        private PageAdapter(int totalPages) {
            this.totalPages = totalPages;

            pageFiles = new ArrayList<>(totalPages);
            thumbFiles = new ArrayList<>(totalPages);

            for (int i = 0; i < totalPages; i++) {
                pageFiles.add(null);
            }
        }

        /**
         * Decodes the page file at a position into the given view if the file has arrived.
         * Decoding runs on the calling thread, which is the UI thread from instantiateItem or the
         * download thread from addFiles; only the view update is posted to the UI thread.
         */
        private synchronized void showPageImage(final View pageView, int position) {
            if (pageFiles.size() > position && pageFiles.get(position) != null) {
                File pageFile = pageFiles.get(position);
                BufferedInputStream input = null;

                try {
                    byte[] data;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    input = new BufferedInputStream(new FileInputStream(pageFile));

                    // The whole file is read into memory in 512 KiB chunks, because the later
                    // decodes work on a byte array.
                    byte[] b = new byte[512 * 1024];
                    int bytesRead = input.read(b);

                    while (bytesRead > 0) {
                        buffer.write(b, 0, bytesRead);
                        bytesRead = input.read(b);
                    }

                    data = buffer.toByteArray();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bitmap;
                    // "H" decodes at full size with no cap.
                    if ("H".equals(imageQuality)) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    } else {
                        // The memory cap is 6 MiB for "N" and 4 MiB for any other value.
                        int maxSize = ("N".equals(imageQuality) ? 6 : 4) * 1048576;

                        options.inJustDecodeBounds = true;
                        options.inSampleSize = 1;

                        BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        // The estimate is width * height * 2 bytes (RGB_565 uses two bytes per
                        // pixel), divided by the square of the sample size. A 2000x3000 page is
                        // 12,000,000 bytes, over 6,291,456, so it is decoded at sample size 2 for
                        // 3,000,000 bytes.
                        while (((options.outHeight * options.outWidth * 2) / (options.inSampleSize * options.inSampleSize)) > maxSize) {
                            options.inSampleSize = options.inSampleSize * 2;
                        }

                        options.inJustDecodeBounds = false;

                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        // Pages still taller than 2000 px are scaled to exactly 2000 high, keeping
                        // the aspect ratio with integer math; for example, 1000x2500 becomes
                        // 800x2000.
                        if (bitmap.getHeight() > 2000) {
                            Bitmap temp = bitmap;

                            bitmap = Bitmap.createScaledBitmap(temp, 2000 * temp.getWidth() / temp.getHeight(), 2000, false);
                            temp.recycle();
                        }
                    }

                    if (nightMode) {
                        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        for (int i = 0, length = pixels.length; i < length; i++) {
                            // Inverts each color channel and forces full opacity; for example,
                            // white becomes 0xFF000000 and 0xFF336699 becomes 0xFFCC9966.
                            pixels[i] = 0xFF000000 | ((255 - ((pixels[i] >> 16) & 0xFF)) << 16) | ((255 - ((pixels[i] >> 8) & 0xFF)) << 8) | (255 - (pixels[i] & 0xFF));
                        }

                        Bitmap temp = bitmap;

                        bitmap = Bitmap.createBitmap(pixels, temp.getWidth(), temp.getHeight(), Bitmap.Config.RGB_565);
                        temp.recycle();
                    }

                    // A final copy is needed because the Runnable captures it, while bitmap was
                    // reassigned above.
                    final Bitmap finalBitmap = bitmap;

                    // The loading spinner is removed on the first image set; later calls for the
                    // same view find nothing to remove.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View progressBar = pageView.findViewById(R.id.progressBarLoading);

                            if (progressBar != null) {
                                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                            }

                            ((ImageViewTouch) pageView.findViewById(R.id.imageViewReader)).setImageBitmap(finalBitmap);

                            pageView.findViewById(R.id.imageViewReader).invalidate();
                        }
                    });
                } catch (OutOfMemoryError e) {
                    // Out of memory shows a non-cancelable dialog whose only button closes the
                    // reader.
                    LogUtil.e("B+ Manga Reader", e.getMessage() + "", e);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ReaderPagerActivity.this);
                    dialog.setTitle(R.string.app_name)
                            .setMessage(R.string.message_image_decode_outofmemory)
                            .setCancelable(false)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeActivity();
                                }
                            });

                    dialog.show();
                } catch (Exception e) {
                    LogUtil.e("B+ Manga Reader", e.getMessage(), e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
        }

        /**
         * One extra position is added for the next-chapter page when hasNextChapter is true.
         */
        @Override
        public int getCount() {
            return totalPages + (hasNextChapter() ? 1 : 0);
        }

        public int getLoadedPages() {
            return loadedPages;
        }

        public int getTotalPages() {
            return totalPages;
        }

        /**
         * Returns the live list rather than a copy; setThumbGalleryVisible copies it before
         * handing it to the gallery adapter.
         */
        public synchronized ArrayList<File> getLoadedPagesFileThumb() {
            return thumbFiles;
        }

        /**
         * Each view returned by instantiateItem is also its own key object.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        /**
         * Builds either the next-chapter page or a page view. For the next-chapter page, the label
         * and arrow are placed per direction: right with the arrow at -90 for RL, left with 90 for
         * LR, and top-centred with 180 for V.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;

            // This slot test matches the one in onPageSelected, so the view built here is the one
            // whose selection closes the activity.
            if ((!readingDirection.equals("RL") && position >= totalPages) || (readingDirection.equals("RL") && position == 0 && hasNextChapter())) {
                view = getLayoutInflater().inflate(R.layout.activity_reader_pager_open_next_fragment, container, false);

                nextChapterView = view;

                if (readingDirection.equals("RL")) {
                    ((RelativeLayout.LayoutParams) view.findViewById(R.id.nextChapterTextView).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    View nextChapterImage = view.findViewById(R.id.nextChapterIndicatorImageView);

                    nextChapterImage.setRotation(-90);

                    ((RelativeLayout.LayoutParams) nextChapterImage.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else if (readingDirection.equals("LR")) {
                    ((RelativeLayout.LayoutParams) view.findViewById(R.id.nextChapterTextView).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    View nextChapterImage = view.findViewById(R.id.nextChapterIndicatorImageView);

                    nextChapterImage.setRotation(90);

                    ((RelativeLayout.LayoutParams) nextChapterImage.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (readingDirection.equals("V")) {
                    View nextChapterTextView = view.findViewById(R.id.nextChapterTextView);

                    ((RelativeLayout.LayoutParams) nextChapterTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams) nextChapterTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

                    View nextChapterImage = view.findViewById(R.id.nextChapterIndicatorImageView);

                    nextChapterImage.setRotation(180);

                    ((RelativeLayout.LayoutParams) nextChapterImage.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                }

                if (nightMode) {
                    ((TextView) view.findViewById(R.id.nextChapterTextView)).setTextColor(Color.WHITE);
                }
            } else {
                view = getLayoutInflater().inflate(R.layout.activity_reader_pager_fragment, container, false);

                ImageViewTouch touch = (ImageViewTouch) view.findViewById(R.id.imageViewReader);

                // Swiping is allowed only at scale 1 or below, so a zoomed page can be panned
                // without turning the page.
                touch.setOnZoomChangeListener(new ImageViewTouchBase.OnZoomChangeListener() {
                    @Override
                    public void onZoomChanged(float scale) {
                        pageViewPager.setSwipeEnabled(scale <= 1);
                    }
                });

                touch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // "H" pages use a software layer; every other quality uses a hardware layer.
                if (imageQuality.equals("H")) {
                    touch.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    touch.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                touch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed(MotionEvent event) {
                        toggleBars(true);
                    }
                });
                view.findViewById(R.id.progressBarLoading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBars(true);
                    }
                });
                // page is the adapter slot index (RL drops the next-chapter slot); pageDetail is
                // the 1-based number in the loading text. With 10 pages in RL with the slot,
                // position 1 maps to slot 0 and page 10, matching getCurrentPageNumber.
                int page = position - (readingDirection.equals("RL") && hasNextChapter() ? 1 : 0);
                int pageDetail = (!readingDirection.equals("RL") ? position + 1 : pageAdapter.getTotalPages() - position + (hasNextChapter() ? 1 : 0));

                ((TextView) view.findViewById(R.id.loadingPageTextView)).setText(getString(R.string.label_reader_page_loading, pageDetail));

                showPageImage(view, page);

                // Registered so that addFiles can draw the image here when its file arrives after
                // the view was built.
                pageViews.put(page, view);
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (nextChapterView == object) {
                nextChapterView = null;
            }

            // Uses the same shift as instantiateItem; for the next-chapter slot the key was never
            // stored, so removing it changes nothing.
            pageViews.remove(position - (readingDirection.equals("RL") && hasNextChapter() ? 1 : 0));
            container.removeView((View) object);
        }

        /**
         * Files arrive in reading order, so the nth file goes to slot n - 1, or to totalPages - n
         * in RL; with 10 pages in RL, the first file fills slot 9 and the second fills slot 8.
         */
        public synchronized void addFiles(File pageFile, final File pageThumbFile) {
            int position = loadedPages;

            if (readingDirection.equals("RL")) {
                position = totalPages - loadedPages - 1;
            }

            pageFiles.set(position, pageFile);
            thumbFiles.add(pageThumbFile);
            loadedPages++;

            // If the page's view already exists, the image is decoded right away on this download
            // thread.
            if (pageViews.containsKey(position)) {
                showPageImage(pageViews.get(position), position);
            }

            // The gallery adapter exists only after the gallery was first shown; its list gets the
            // new thumbnail on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView gallery = (ListView) findViewById(R.id.listViewThumb);

                    if (gallery.getAdapter() instanceof PageThumbAdapter) {
                        ((PageThumbAdapter) gallery.getAdapter()).getList().add(pageThumbFile);
                        ((PageThumbAdapter) gallery.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Moves to a 1-based page with smooth scrolling and ignores numbers outside 1 to
         * totalPages. The page being left is first zoomed back to scale 1 if it was zoomed in.
         */
        private synchronized void goToPage(int page) {
            if (page >= 1 && page <= totalPages) {
                int current = page - 1;

                if (readingDirection.equals("RL")) {
                    // RL target: with 10 pages and the slot, page 3 becomes item 10 - 3 + 1 = 8,
                    // matching getCurrentPageNumber.
                    current = totalPages - page + (hasNextChapter() ? 1 : 0);
                }

                // Converts the current pager item to the pageViews key by removing the RL slot
                // shift.
                int currentItem = pageViewPager.getCurrentItem() - (readingDirection.equals("RL") && hasNextChapter() ? 1 : 0);

                if (pageViews.containsKey(currentItem)) {
                    View v = pageViews.get(currentItem).findViewById(R.id.imageViewReader);

                    if (v != null) {
                        ImageViewTouch imagePager = (ImageViewTouch) v;

                        if (imagePager.getScale() > 1.0f) {
                            imagePager.zoomTo(1.0f, 10f);
                        }
                    }
                }

                pageViewPager.setCurrentItem(current, true);
            }
        }

        /**
         * Does nothing while the next-chapter view is not instantiated.
         */
        private void setNextChapterText(int stringResId) {
            if (nextChapterView != null) {
                ((TextView) nextChapterView.findViewById(R.id.nextChapterTextView)).setText(stringResId);
            }
        }

        /**
         * Rotation is absolute, so each scroll step sets the final angle computed in
         * onPageScrolled.
         */
        private void setNextChapterRotation(float rotation) {
            if (nextChapterView != null) {
                nextChapterView.findViewById(R.id.nextChapterIndicatorImageView).setRotation(rotation);
            }
        }
    }

    class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        ZoomOutPageTransformer(boolean vertical) {
        }

        /**
         * Pages within one page-width of the centre shrink to at least 0.85 and fade to at least
         * 0.5 alpha; pages farther out are hidden. At position 0.1 the scale is 0.9 and the alpha
         * is 0.5 + (0.05 / 0.15) * 0.5, about 0.67; from 0.15 on, the values stay at 0.85 and 0.5.
         */
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
                // The margins are the space freed by shrinking; the translation moves each page by
                // those amounts toward the centre.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between 0.85 and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(0.5f + (((scaleFactor - 0.85f) / (1 - 0.85f)) * (1 - 0.5f)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The page moving away (position 0 to 1) fades out and shrinks toward 0.75, while a
     * counter-translation holds it in place, so the incoming page slides over it. Vertical pagers
     * use Y instead of X.
     */
    class FadeScalePageTransformer implements ViewPager.PageTransformer {
        private final boolean vertical;

        FadeScalePageTransformer(boolean vertical) {
            this.vertical = vertical;
        }

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Pages at or left of centre are reset to identity, since the same view may still
                // carry fade and scale from an earlier position on the other side.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]

                // At position 0.4 the alpha is 0.6, the translation is -0.4 of the page size and
                // the scale is 0.85.
                view.setAlpha(1 - position);

                if (!vertical) {
                    view.setTranslationX(pageWidth * -position);
                } else {
                    view.setTranslationY(pageHeight * -position);
                }

                float scaleFactor = 0.75f + 0.25f * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
