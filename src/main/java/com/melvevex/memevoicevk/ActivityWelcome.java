/*
 * Runs a four-page welcome walkthrough in a ViewPager with a row of dot indicators, plus a switch
 * that opens an ad-personalization consent dialog. The page listener forwards each selected
 * position to the adapter, which enlarges the matching dot and hides the skip link on the last
 * page. The activity ends only through the skip link or the last page's button, since the back key
 * is ignored. The consent dialog is static, so it can be shown from any context with any switch,
 * and its answer is stored under "gdpr_accepted" in Sets.
 */
package com.melvevex.memevoicevk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.utils.Analytics;

public class ActivityWelcome extends Activity {

    TextView tvSkip;
    LinearLayout layerDots;
    ViewPager viewPager;
    ImageCache imageCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_run);

        viewPager = findViewById(R.id.pager);
        layerDots = findViewById(R.id.layerDots);
        tvSkip = findViewById(R.id.textViewSkipClick);
        // One cache is shared by all pages, so every page image loads through it.
        imageCache = new ImageCache(this).setSaveImagesAsUrlHashSet(true);

        // The adapter is created after layerDots is found, because its constructor fills that
        // layout with the dots.
        final PagesAdapter adapter = new PagesAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                adapter.setSelectedDot(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The switch has already flipped its own state when this click arrives. The dialog then
        // sets it to match the answer or, on cancel, to the stored value.
        final SwitchCompat sw = findViewById(R.id.switchEnableGDPRPrivacyIntro);
        sw.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreeGDPR( ActivityWelcome.this, (SwitchCompat) v );
            }
        });

        // When CommonUtils.isRuLang() returns true, the switch is hidden and the consent dialog
        // cannot be opened from this screen.
        if (CommonUtils.isRuLang())
            sw.setVisibility(View.GONE);
    }

    public static void showAgreeGDPR(final Context mContext, final SwitchCompat switcher) {
        String txt = mContext.getString(R.string.gdpr_main_text);
        // The "Learn more." phrase in the resource text becomes a tappable privacy-policy link
        // between start and end. For example, the text "Ads. Learn more." gives start 5 and end
        // 16.
        int start = txt.indexOf("Learn more.");  // Find start pos
        int end = start + "Learn more.".length();   // Find end pos
        SpannableString ss = new SpannableString(txt);
        ss.setSpan( new URLSpan("https://www.appodeal.com/privacy-policy"), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );// Set the span

        // TextView for message
        ScrollView scv = new ScrollView(mContext);
        // The TextView sits in a ScrollView so long text can scroll, and LinkMovementMethod makes
        // the span respond to taps.
        TextView txv = new TextView(mContext);
        int pad = UIUtils.getPixelsFromDp(8);
        txv.setPadding(pad,pad,pad,pad);
        txv.setText(ss);
        txv.setMovementMethod(LinkMovementMethod.getInstance());
        scv.addView(txv);

        new AlertDialog.Builder(mContext)
                .setTitle("Personalize Your Ad Expiricence")
                .setView(scv)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling resets the switch to the last saved answer, default false,
                        // which undoes the flip made by the click.
                        switcher.setChecked( Sets.getBoolean("gdpr_accepted",false) );
                    }
                })
                .setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each answer saves the flag first, then shows a follow-up message, syncs
                        // the switch and reports the choice to Analytics.
                        Sets.set("gdpr_accepted",true);
                        new AlertDialog.Builder(mContext)
                                .setMessage( R.string.gdpr_agree_text )
                                .setNegativeButton( "Close",null )
                                .show();
                        switcher.setChecked(true);

                        Analytics.sendReport("GDPR", "enabled");
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Sets.set("gdpr_accepted",false);
                        new AlertDialog.Builder(mContext)
                                .setMessage( R.string.gdpr_disagree_text )
                                .setNegativeButton( "Close",null )
                                .show();
                        switcher.setChecked(false);

                        Analytics.sendReport("GDPR","disabled");
                    }
                })
                .show();
    }

    /**
     * Left empty so the back key cannot leave the walkthrough.
     */
    @Override
    public void onBackPressed() {
    }

    // PagesAdapter
    class PagesAdapter extends PagerAdapter {

        /**
         * Fixed page count. The dots, getCount() and the last-page checks (position 3, COUNT - 1)
         * all depend on it.
         */
        static final int COUNT = 4;
        /**
         * Index of the dot currently drawn large. It starts at 0, matching the first dot, which
         * the constructor builds large.
         */
        int currentPosition = 0;
        ImageView[] dots;

        PagesAdapter()
        {
            // Clears the layout first so that building a second adapter does not append another
            // set of dots.
            layerDots.removeAllViews();
            dots = new ImageView[ COUNT ];

            // Добавляем точки на страницу
            for (int i=0; i<COUNT; i++) {
                ImageView img = new ImageView(ActivityWelcome.this);
                layerDots.addView(img);

                if (i==0) {
                    img.setImageResource(R.drawable.dot_welcome_r_24);
                    img.setColorFilter( getResources().getColor(R.color.prim) );
                    img.setTag("1");
                }
                // The left margin is set after addView because LinearLayout assigns its
                // LayoutParams there; before that, getLayoutParams() would return null.
                if (i > 0) {
                    img.setImageResource(R.drawable.dot_welcome_r_16);
                    img.setColorFilter( getResources().getColor(R.color.prim) );
                    ((LinearLayout.LayoutParams)img.getLayoutParams()).leftMargin = 3;
                    img.setTag("0");
                }

                dots[i] = img;
            }
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return ( view == object );
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View v = inflater.inflate(R.layout.page_welcome_template, container, false);

            TextView text = UIUtils.getView(v, R.id.textView);
            TextView title = UIUtils.getView(v, R.id.textViewTitle);
            ImageView img = UIUtils.getView(v, R.id.imageView);
            Button btn = UIUtils.getView(v, R.id.btnGo);

            String mTitle = "";
            String mText = "";

            if (position == 0) {
                mTitle = getString(R.string.welcome_title);
                mText = getString(R.string.app_short_title) + " " + getString(R.string.welcome_app_descr);

                // Each page's image URL is read from Sets under img_url_N, falling back to the
                // built-in address, so stored settings can swap the pictures. Page 0 shows the
                // launcher icon while loading and the other pages show a loading sticker.
                String img_url = Sets.getString("img_url_0", "https://images.example/welcome/page_0.jpg");
                imageCache.loadImageToView(img_url, img, R.mipmap.ic_launcher);
            }

            if (position == 1) {
                mTitle = getString(R.string.welcome_tts_title);
                mText =  getString(R.string.welcome_tts_text);

                String img_url = Sets.getString("img_url_1", "https://images.example/welcome/page_1.jpg");
                imageCache.loadImageToView(img_url, img, R.drawable.sticker_loading);
            }

            if (position == 2) {
                mTitle = getString(R.string.welcome_title_memes);
                mText = getString(R.string.weclome_memes_text);

                String img_url = Sets.getString("img_url_2", "https://images.example/welcome/page_2.jpg");
                imageCache.loadImageToView(img_url, img, R.drawable.sticker_loading);
            }

            if (position == 3) {
                mTitle = getString(R.string.welcome_share_title);
                mText = getString(R.string.welcome_text_shareto);

                String img_url = Sets.getString("img_url_3", "https://images.example/welcome/page_3.jpg");
                imageCache.loadImageToView(img_url, img, R.drawable.sticker_loading);
            }

            // on last page show button
            if (position == 3) {
                // Closes the walkthrough the same way the skip link does.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            else
                btn.setVisibility(View.GONE);

            text.setText( mText );
            title.setText( mTitle );

            // The page has to be added to the container here, because the pager does not add the
            // returned view itself.
            container.addView(v);


            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView( (View)object );
        }

        public void setSelectedDot(int position) {
            // Shrinks the old dot before enlarging the new one. Moving from page 1 to page 2 sets
            // dots[1] small and dots[2] large, and currentPosition becomes 2. On page 3 (COUNT -
            // 1) the skip link turns INVISIBLE, which keeps its space so the layout does not
            // shift.
            dots[currentPosition].setImageResource(R.drawable.dot_welcome_r_16);
            dots[position].setImageResource(R.drawable.dot_welcome_r_24);
            currentPosition = position;

            // Last page = hide skip button
            if (position == COUNT - 1)
                tvSkip.setVisibility(View.INVISIBLE);
            else
                tvSkip.setVisibility(View.VISIBLE);
        }
    }
}
