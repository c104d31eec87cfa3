/*
 * Shows one lesson's info screen: its image, name and description, a begin button that opens the
 * Step fragment, and a favorite toggle in the options menu. onCreateView reads ident and is_base
 * from the arguments. It loads the lesson through parseJsonListData, from assets for base lessons
 * or from app storage otherwise, and fills the views. Favorites live in shared preferences, keyed
 * by the ident as text with the ident itself as the value. The menu shows whichever favorite item
 * matches the stored state.
 */
package com.talvolix.HowtodrawAnime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own click listener, so the begin button is handled in onClick.
 */
public class LessonInfo extends Fragment implements View.OnClickListener{
    private ImageButton begin;
    /**
     * The lesson object under the item key of its JSON file, with is_base added. It is null if
     * loading failed, in which case each try block below just logs.
     */
    private JSONObject item;
    private int ident;
    private boolean is_base;
    /**
     * Favorites store, assigned in onCreateView, which must run before the menu is prepared.
     */
    private SharedPreferences sPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lesson_info, container, false);
        Activity activity = getActivity();
        sPref = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        AdView adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Bundle bundle = this.getArguments();
        //get bundle arguments
        ident = bundle.getInt("ident");
        is_base = bundle.getBoolean("is_base");
        Log.e("CATEGORY IDENT", ""+ident);
        // Must run before the views are filled; the try blocks below tolerate a null result.
        item = parseJsonListData(ident, is_base);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        TextView descr = (TextView) view.findViewById(R.id.description);

        // The image is sized as a square of the full screen width in pixels, e.g. 1080 by 1080.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        ViewGroup.LayoutParams params = img.getLayoutParams();
        params.width = widthPixels;
        params.height = widthPixels;
        img.setLayoutParams(params);
        try {
            String title = item.getString("name");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }catch (Exception e){ e.printStackTrace();}
        try {
            if (is_base) {
                // Base lessons use a bundled drawable; for example, ident 12 uses i_12_image. A 0
                // from getIdentifier means none exists, and the image stays empty.
                int resId = getResources().getIdentifier("i_"+item.getInt("ident")+"_image", "drawable", activity.getPackageName());
                if (resId >0) {
                    img.setImageDrawable(ContextCompat.getDrawable(activity.getBaseContext(), resId));
                }

            } else {
                // Downloaded lessons decode i_<ident>_image.png from storage. decodeFile gives
                // null for a missing or unreadable file, which leaves the image empty.
                Bitmap bm = BitmapFactory.decodeFile(new File(Utils.getStoragePath(activity),"i_"+item.getInt("ident")+"_image.png").getAbsolutePath());
                img.setImageBitmap(bm);
                Log.e("IMAGE FILENAME", new File(Utils.getStoragePath(activity),"i_"+item.getInt("ident")+"_image.png").getAbsolutePath());
            }
            descr.setText(item.getString("name")+" / "+item.getString("description"));
        }catch (Exception e){e.printStackTrace();}
        begin = (ImageButton) view.findViewById(R.id.begin);
        begin.setOnClickListener(this);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v==begin) {
            Step fragment = new Step();
            // These defaults, ident 0 as a base lesson, are passed on if item is null or lacks the
            // keys.
            int ident = 0;
            boolean is_base = true;
            try {
                ident = item.getInt("ident");
                is_base = item.getBoolean("is_base");
            }catch (Exception e){e.printStackTrace();}
            Bundle args = new Bundle();
            args.putInt("ident", ident);
            args.putBoolean("is_base", is_base);
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).addToBackStack(null).commit();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // A favorite is stored as key "12" with value 12. An absent key reads as 0, which differs
        // from any nonzero ident.
        int storedIdent = sPref.getInt(String.valueOf(ident), 0);
        // A favorite hides the add item and leaves the remove item visible; otherwise, the
        // reverse.
        if (storedIdent == ident){
            MenuItem item = menu.findItem(R.id.favorites_button_false);
            item.setVisible(false);
        } else {
            MenuItem item = menu.findItem(R.id.favorites_button_true);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggle the favorite mark of this lesson
        int id = item.getItemId();

        // Adding stores the ident under its own text key, and removing deletes that key.
        // invalidateOptionsMenu makes the menu prepare again, so the opposite item appears.
        if (id == R.id.favorites_button_false) {
            SharedPreferences.Editor ed = sPref.edit();
            ed.putInt(String.valueOf(ident), ident);
            ed.apply();
            getActivity().invalidateOptionsMenu();
        } else if (id == R.id.favorites_button_true) {
            SharedPreferences.Editor ed = sPref.edit();
            ed.remove(String.valueOf(ident));
            ed.apply();
            getActivity().invalidateOptionsMenu();
        }

        // The superclass result is returned whether or not the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Base lessons are read from assets, falling back to <ident>_en.json when the asset root lacks
     * the language file; for example, 12_de.json, then 12_en.json. Downloaded lessons are read
     * from storage with the same fallback. Any failure logs and returns null.
     */
    public JSONObject parseJsonListData(int _ident, boolean _is_base){
        Context context = getActivity();
        JSONObject data = null;
        try {
            InputStream is = null;
            if (_is_base) {
                String itemFileName = Integer.toString(_ident) + "_"+Locale.getDefault().getLanguage()+".json";
                if (!Arrays.asList(context.getAssets().list("")).contains(itemFileName)) {
                    itemFileName = Integer.toString(_ident) + "_en.json";
                }
                is = context.getAssets().open(itemFileName);
            } else {
                File itemContentFile = new File(Utils.getStoragePath(context), Integer.toString(_ident) + "_"+Locale.getDefault().getLanguage()+".json");
                if (!itemContentFile.exists()) itemContentFile = new File(Utils.getStoragePath(context), Integer.toString(_ident) + "_en.json");
                Log.e("FILENAME JSON 0", Integer.toString(_ident) + "_en.json");
                Log.e("FILENAME JSON 1", Integer.toString(_ident) + "_"+Locale.getDefault().getLanguage()+".json");
                is = new FileInputStream(itemContentFile);
            }

            JSONObject jsonObject = Utils.parseJSONFile(is);
            data = jsonObject.getJSONObject("item");
            // is_base is stored on the object so onClick can pass it on to Step.
            data.put("is_base", _is_base);
            Log.e("JSON",data.toString());
        } catch (Exception e) {
            Log.e("JSON PARCE ERROR",e.getMessage());
        }
        return data;

    }
}
