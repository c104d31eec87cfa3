/*
 * Shows one drawing lesson as a series of steps, each replayed as a frame-by-frame animation in a
 * square image area. The lesson is a JSON "item" read either from bundled assets and drawables
 * (is_base) or from files under Utils.getStoragePath, falling back to English. onCreateView reads
 * the arguments, parses the item and sizes the views. onActivityCreated then shows step 0 and
 * starts the animation. Each button click cancels the Timer, moves currentStep, rebuilds
 * allFrameFiles through changeStepContent and restarts animateStepContent. Favorite state lives in
 * the "sharedPrefs" preferences, keyed by the ident string.
 */
package com.talvolix.HowtodrawAnime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs arguments "ident" (int) and "is_base" (boolean); onCreateView dereferences the bundle
 * directly, so a fragment without arguments fails there.
 */
public class Step extends Fragment implements View.OnClickListener {

    Activity activity;

    private int ident;
    /**
     * Selects the source of the JSON and of every image: true means assets and drawable resources
     * looked up by name, false means files in Utils.getStoragePath.
     */
    private boolean is_base;
    /**
     * Null when parseJsonListData fails; onActivityCreated then hits the null inside its try, so
     * no step is shown.
     */
    private JSONObject item;

    private ImageButton preview_button;
    private ImageButton next_button;
    private ImageButton replay_button;

    private TextView counter;
    private ImageView bgImage;
    private ImageView itemExtraTechImage;
    private ImageView techImage;
    private ImageView extraTechImage;
    private TextView descriptionView;
    private View descriptionContainerView;

    /**
     * Zero-based index into the item's "steps" array; the counter displays it plus one.
     */
    private int currentStep = 0;
    /**
     * Milliseconds between animation frames, replaced by the "speed" preference in onCreateView.
     */
    private int duration = 500;
    /**
     * Index of the next frame to draw from allFrameFiles; onClick resets it to 0 before restarting
     * the animation.
     */
    private int currentFrame = 0;
    /**
     * Only the latest Timer is kept; onClick and onDestroyView cancel it, and its own task cancels
     * and nulls it after the last frame.
     */
    private Timer timer;
    /**
     * Stays 0 until onActivityCreated counts the "steps" array.
     */
    private int stepsCount = 0;
    /**
     * Drawable resource names for base items, absolute PNG paths otherwise; only frames that exist
     * are added, so it can be shorter than the step's "frames" array or empty, as it is before any
     * step is shown.
     */
    private ArrayList<String> allFrameFiles = new ArrayList<String>();
    /**
     * Favorites store: key String.valueOf(ident), value ident itself.
     */
    private SharedPreferences sPref;
    //Ads
    private InterstitialAd interstitial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_step, container, false);


        activity = getActivity();
        // Private preferences file used only for favorites; the speed setting comes from the
        // default preferences below.
        sPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);


        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        Bundle bundle = this.getArguments();
        ident = bundle.getInt("ident");
        is_base = bundle.getBoolean("is_base");

        Log.e("CATEGORY IDENT",ident+" /// "+is_base);

        // Parsed before the views are bound, so the item is ready when onActivityCreated runs.
        item = parseJsonListData(ident, is_base);

        preview_button = (ImageButton) view.findViewById(R.id.preview);
        next_button = (ImageButton) view.findViewById(R.id.next);
        replay_button = (ImageButton) view.findViewById(R.id.replay);

        counter = (TextView) view.findViewById(R.id.steps_counter);
        bgImage = (ImageView) view.findViewById(R.id.img);
        itemExtraTechImage = (ImageView) view.findViewById(R.id.item_extra_tech_img);
        techImage = (ImageView) view.findViewById(R.id.tech_img);
        extraTechImage = (ImageView) view.findViewById(R.id.extra_tech_img);
        descriptionView = (TextView) view.findViewById(R.id.description);
        descriptionContainerView = view.findViewById(R.id.descriptionContainer);

        preview_button.setOnClickListener(this);
        next_button.setOnClickListener(this);
        replay_button.setOnClickListener(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The speed is stored as a string; a non-numeric value throws NumberFormatException here.
        // For example, "1000" gives one frame per second.
        duration = Integer.parseInt(sharedPref.getString("speed", Integer.toString(duration)));

        DisplayMetrics display = getResources().getDisplayMetrics();
        // The value is in pixels, so on a 1080-pixel-wide screen every image area becomes 1080 by
        // 1080.
        int widthPixels = display.widthPixels;
        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
        params.width = widthPixels;
        params.height = widthPixels;
        bgImage.setLayoutParams(params);
        // All four image views share the same params object, so they cover the same square and
        // stack over each other.
        itemExtraTechImage.setLayoutParams(params);
        techImage.setLayoutParams(params);
        extraTechImage.setLayoutParams(params);
        // Required for onPrepareOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);


        //Ad
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(getResources().getString(R.string.interstatital_ad_identifier));
        interstitial.setAdListener(new InterstialAdListener());
        final AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // Loaded up front so an ad may already be ready when displayInterstitial is first called.
        interstitial.loadAd(interstitialAdRequest);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        try {
            // Must be set before changeStepContent, which prints it in the counter; onClick also
            // compares against it.
            stepsCount = item.getJSONArray("steps").length();
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(item.getString("name"));

            if(is_base) {
                Resources res = getResources();
                // getIdentifier returns 0 when no drawable has that name, hence the resId > 0
                // check here and below.
                int resId = res.getIdentifier("i_" + ident + "_eti", "drawable", activity.getPackageName());
                if (resId > 0) {
                    itemExtraTechImage.setImageResource(resId);
                }
            }else{
                File file = new File(Utils.getStoragePath(activity), "i_" + ident + "_eti.png");
                if(file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(activity), "i_" + ident + "_eti.png").getAbsolutePath());
                    itemExtraTechImage.setImageBitmap(bm);
                }
            }

            // Order matters: changeStepContent fills allFrameFiles, which animateStepContent
            // reads.
            changeStepContent(0);
            animateStepContent();

        } catch (Exception e) {
           e.printStackTrace();
        }

    }

    /**
     * When no ad is loaded yet, this only requests one, so that call shows nothing.
     */
    public void displayInterstitial() {
       if (interstitial.isLoaded()) {
           interstitial.show();
       }else{
           AdRequest adRequest = new AdRequest.Builder().build();
           interstitial.loadAd(adRequest);
       }
    }


    private class InterstialAdListener extends AdListener {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdClosed() {
            // Requests the next ad once one is closed, so a later displayInterstitial can show it.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // 0 is returned when no entry exists; a stored entry holds ident itself.
        int storedIdent = sPref.getInt(String.valueOf(ident), 0);
        // When the item is a favorite, this hides favorites_button_false so favorites_button_true
        // shows; otherwise it does the reverse.
        if(storedIdent == ident) {
            MenuItem item = menu.findItem(R.id.favorites_button_false);
            item.setVisible(false);
        }else{
            MenuItem item = menu.findItem(R.id.favorites_button_true);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.favorites_button_false) {
            SharedPreferences.Editor ed = sPref.edit();
            // invalidateOptionsMenu reruns onPrepareOptionsMenu, which swaps the visible favorite
            // item.
            ed.putInt(String.valueOf(ident), ident);
            ed.apply();
            getActivity().invalidateOptionsMenu();
        }else if (id == R.id.favorites_button_true) {
            SharedPreferences.Editor ed = sPref.edit();
            // With the key removed, getInt falls back to 0 and the item reads as not a favorite.
            ed.remove(String.valueOf(ident));
            ed.apply();
            getActivity().invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns the file's "item" object, or null after logging any failure. For ident 7 under a
     * German locale it tries "7_de.json" and then "7_en.json".
     */
    public JSONObject parseJsonListData(int _ident, boolean _is_base) {

        JSONObject data = null;

        Context context = getActivity();
        try {

            InputStream is=null;
            if(_is_base) {
                String itemFileName = Integer.toString(_ident)+"_"+Locale.getDefault().getLanguage()+".json";
                // Lists the asset root and matches the exact file name.
                if(!Arrays.asList(context.getAssets().list("")).contains(itemFileName)){
                    itemFileName = Integer.toString(_ident)+"_en.json";
                }
                is = context.getAssets().open(itemFileName);
            }else{
                File file = new File(Utils.getStoragePath(context), Integer.toString(_ident)+"_"+Locale.getDefault().getLanguage()+".json");
                // fall back to English when there is no file for the current language
                if(!file.exists()){
                    file = new File(Utils.getStoragePath(context), Integer.toString(_ident)+"_en.json");
                }
                Log.e("FILENAME JSON 0",Integer.toString(_ident)+"_en.json");
                Log.e("FILENAME JSON 1",Integer.toString(_ident)+"_"+Locale.getDefault().getLanguage()+".json");
                is = new FileInputStream(file);
            }

            // The top-level object must contain "item"; otherwise getJSONObject throws and null is
            // returned.
            data = Utils.parseJSONFile(is).getJSONObject("item");
            Log.e("DATA DATA",data.toString());
            // Sets "is_base" to true in the returned object on both branches.
            data.put("is_base", true);
            Log.e("JSON", data.toString());
        } catch (Exception ex) {
            Log.e("JSON PARCE ERROR", ex.getMessage());
        }
        return data;
    }


    /**
     * Fills the views for step index next: frame list, counter, two overlay images and
     * description. It throws on a bad index or a missing key, and callers catch this. Names use
     * the step's own "step_number", not the index: ident 7, step_number 2, sort_order 3 gives
     * drawable "i_7_2_3" or file "i_7_2_3.png".
     */
    private void changeStepContent(int next) throws Exception {

        // A new list per call keeps the previous step's frames out; onClick cancels the timer
        // first because its task reads this field.
        allFrameFiles = new ArrayList<String>();

        Resources res = getResources();

        JSONObject stepData = item.getJSONArray("steps").getJSONObject(next);
        JSONArray frames = stepData.getJSONArray("frames");
        Log.e("FRAMES",frames.toString());
        if(frames.length()>0) {

            for (int i=0; i < frames.length(); i++) {

                if(is_base) {
                    int resId = res.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"), "drawable", activity.getPackageName());

                    if (resId > 0){
                        allFrameFiles.add("i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order"));
                    }
                }else{
                    File file = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order") + ".png");
                    if(file.exists()) {
                        allFrameFiles.add(new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_" + frames.getJSONObject(i).getString("sort_order") + ".png").getAbsolutePath());
                    }
                }
            }
        }

        // For example, next 0 with 5 steps shows "1 of 5".
        String counterString = Integer.toString(next+1)+" of "+Integer.toString(stepsCount);
        counter.setText(counterString);

        // When no image is found, nothing is cleared, so the view keeps whatever it showed before.
        if(is_base) {
            int resId = res.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_ti", "drawable", activity.getPackageName());

            if (resId > 0) {
                techImage.setImageResource(resId);
            }
        }else{
            File file = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_ti.png");
            if(file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_ti.png").getAbsolutePath());
                techImage.setImageBitmap(bm);
            }
        }

        if(is_base) {
            int resId = res.getIdentifier("i_" + ident + "_" + stepData.get("step_number") + "_eti", "drawable", activity.getPackageName());
       
            if (resId > 0) {
                extraTechImage.setImageResource(resId);
            }
        }else{
            File file = new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_eti.png");
            if(file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(activity), "i_" + ident + "_" + stepData.get("step_number") + "_eti.png").getAbsolutePath());
                extraTechImage.setImageBitmap(bm);
            }
        }


         // Descriptions of three characters or fewer, counted before trimming, hide the container.
         // INVISIBLE still keeps its space in the layout. A missing "description" key throws.
         if(stepData.getString("description").length()>3){
            descriptionView.setText(stepData.getString("description").trim());
             descriptionContainerView.setVisibility(View.VISIBLE);
         }else{
            descriptionContainerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // Every button stops the running animation first, so two timers never advance currentFrame
        // together.
        if(timer != null) {
            timer.cancel();
        }

        if(v == next_button) {
            // With stepsCount 5, currentStep 3 moves to 4, the last step, and 4 wraps to 0; the ad
            // chance applies only on the move from 3 to 4.
            if(stepsCount>currentStep+1) {
                // on the way to the last step, show an interstitial half of the time
                if(currentStep == stepsCount-2) {
                    Random r = new Random();
                    // nextInt(2) returns 0 or 1, so the ad is attempted about half the time.
                    int randomVal =  r.nextInt(2);
                    if(randomVal == 1)
                        displayInterstitial();
                }
                currentStep+=1;
            }else{
                currentStep = 0;
            }
            try {
                changeStepContent(currentStep);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if(v == preview_button) {
            // On the first step the content stays, but execution still falls through and replays
            // the animation.
            if(currentStep>0) {
                currentStep-=1;
                try {
                    changeStepContent(currentStep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // All three buttons reach here; replay_button does only this, restarting the current step
        // from frame 0.
        currentFrame=0;
        animateStepContent();
    }

    /**
     * Draws one frame every duration milliseconds, starting from currentFrame, and stops itself
     * after the last one. With no frames, no timer is created and bgImage keeps its image.
     */
    public void animateStepContent(){

        if(allFrameFiles.size()>0) {
            timer = new Timer();

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, while views may only be changed on
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // With 3 frames at 500 ms, frames appear at 0, 500 and 1000 ms,
                                // and the tick at 1500 ms cancels the timer.
                                if (currentFrame < allFrameFiles.size()) {

                                    if(is_base) {
                                        Resources res = getResources();

                                        int resId = res.getIdentifier(allFrameFiles.get(currentFrame), "drawable", activity.getPackageName());

                                        if (resId > 0)
                                            bgImage.setImageDrawable(ContextCompat.getDrawable(activity.getBaseContext(), resId));
                                    }else{

                                        File file = new File(allFrameFiles.get(currentFrame));
                                        if(file.exists()) {
                                            Bitmap bm = BitmapFactory.decodeFile(allFrameFiles.get(currentFrame));
                                            bgImage.setImageBitmap(bm);
                                        }
                                    }

                                    currentFrame += 1;
                                } else {
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 0, duration);

        }
    }

    @Override
    public void onDestroyView() {
        // Stops pending ticks so they no longer post updates to views being destroyed.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }
}
