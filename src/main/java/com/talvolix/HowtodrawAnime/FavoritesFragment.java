/*
 * Lists the lessons the user has marked as favorites, and lets the user open a lesson or unmark
 * it. A mark is stored in the "sharedPrefs" preferences under the lesson ident as a string, with
 * the ident itself as the value. parceJsonListData rebuilds items from the downloadable list,
 * keeping only marked lessons whose file is stored, and from the bundled base list, keeping marked
 * lessons. The heart button on a row calls onFavoriteIconPressed, which flips the mark, parses
 * again and refreshes the adapter, so an unmarked lesson drops out of the list. Tapping a row
 * opens LessonInfo with the lesson's ident and is_base flag.
 */
package com.talvolix.HowtodrawAnime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment  extends ListFragment {
    /**
     * Set in onCreateView, which the framework runs before onActivityCreated. The parse and the
     * adapter both read marks through it.
     */
    private SharedPreferences sPref;


    public FavoritesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Each stored key is a lesson ident, so the same preferences file serves as the set of
        // favorites.
        sPref =  getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);

        return view;
    }

    //Change the name of main card


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The parse must run before the adapter is built, since getCount and getView read items.
        parceJsonListData();

        adapter = new ItemsListAdapter(getActivity());
        setListAdapter(adapter);

        String title = getResources().getString(R.string.favorites);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both favorite toggle items are hidden here, because the marks are toggled from the row
        // buttons instead.
        MenuItem mItem = menu.findItem(R.id.favorites_button_false);
        mItem.setVisible(false);

        mItem = menu.findItem(R.id.favorites_button_true);
        mItem.setVisible(false);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            JSONObject object = items.get(position);
            // Each object in items was given is_loaded true and an is_base value when it was
            // added, so these reads succeed and the branch below is taken.
            boolean is_loaded = object.getBoolean("is_loaded");
            int ident = object.getInt("ident");
            boolean is_base = object.getBoolean("is_base");
            Log.e("IS LOADED", "LOADED: " + is_loaded);
            if (is_loaded) {
                LessonInfo fragment = new LessonInfo();

                Bundle bundle = new Bundle();
                // The ident and the is_base flag go to LessonInfo under these two keys.
                bundle.putInt("ident", ident);
                bundle.putBoolean("is_base", is_base);
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /*----------------------------------------------------------------------------------------------
    * Parce data from file list_en.json, which sits in assets folder of project and downloaded folder
    * of device*/
    private ArrayList<JSONObject> items;
    public ItemsListAdapter adapter;

    public void  parceJsonListData(){
        // A new list on each call means every toggle rebuilds the favorites from scratch.
        items = new ArrayList<JSONObject>();

        //base list file from assets, localized if available
        String file = "list_base_en.json";
        String defaultFile = "list_base_en.json";
        String fileNamePart = "list_en.json";
        String defaultFileNamePart = "list_en.json";
        String downloadedFile = "list_en.json";
        Boolean is_assets = true;

        try {
            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_base_"+(Locale.getDefault().getLanguage())+".json"))
            {
                file= "list_base_"+(Locale.getDefault().getLanguage())+".json";
            }
            else
            {
                file= defaultFile;
            }

            //list items file

            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_"+(Locale.getDefault().getLanguage())+".json"))
            {
                fileNamePart= "list_"+(Locale.getDefault().getLanguage())+".json";
            }
            else
            {
                fileNamePart= defaultFileNamePart;
            }

            // Same choice as in the categories list: a localized list in storage first, then
            // list_en.json in storage, and otherwise the assets list.
            File tmpFile = new File(Utils.getStoragePath(getActivity()), "list_" + Locale.getDefault().getLanguage() +".json");
            if (tmpFile.exists()) {
                downloadedFile = "list_" + Locale.getDefault().getLanguage() + ".json";
            }
            tmpFile = new File(Utils.getStoragePath(getActivity()),
                    downloadedFile);
            if (tmpFile.exists()) {
                is_assets = false;//downloaded list file is used instead of assets
            }

            InputStream is;



            if (is_assets) {
                is = getActivity().getAssets().open(fileNamePart);
            }
            else {
                is =  new FileInputStream(tmpFile);
            }
            JSONObject jsonObject = Utils.parseJSONFile(is);
            if(jsonObject.has("items")) {
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i=0; i<jsonArray.length(); i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int ident = object.getInt("ident");

                    // An unmarked lesson reads the default 0, so a lesson whose ident is 0 would
                    // match and count as marked.
                    int storedIdent = sPref.getInt(String.valueOf(ident), 0);

                    if (storedIdent == ident) {
                        object.put("is_base", false);

                        File tmpFile1 = new File(Utils.getStoragePath(getActivity()),
                                object.getString("ident") + "_" + Locale.getDefault().getLanguage() + ".json");
                        if (!tmpFile1.exists()) {
                            tmpFile1 = new File(Utils.getStoragePath(getActivity()),
                                    object.getString("ident") + "_" + "en" + ".json");
                        }
                        // A marked downloadable lesson counts only if its file is stored as
                        // <ident>_<language>.json or <ident>_en.json; otherwise it is left out.
                        if (tmpFile1.exists()) {
                            object.put("is_loaded", true);
                            // Each hit is inserted at the front, so the order is reversed. For
                            // example, marked downloadable lessons A and B followed by marked base
                            // lesson C give [C, B, A].
                            items.add(0, object);
                        }
                    }
                }
            }


            // The bundled base list is read from assets. Its lessons need no file check and are
            // marked as loaded.
            jsonObject = Utils.parseJSONFile(getActivity().getAssets().open(file));

            JSONArray jsonArray = jsonObject.getJSONArray("items");

            for (int i=0; i<jsonArray.length(); i++)
            {
                JSONObject object = jsonArray.getJSONObject(i);
                int ident = object.getInt("ident");

                int storedIdent = sPref.getInt(String.valueOf(ident), 0);

                if (storedIdent == ident) {
                    object.put("is_base", true);
                    object.put("is_loaded", true);
                    items.add(0, object);
                }
            }


            //end of base file parce

            Log.e("ITEMS DATA", items.toString());//to check what we have in items

        } catch (Exception e) {

            // Any failure is only logged. items keeps what was collected before it.
            Log.e("JSON ERROR" ,"PARCE JSON ERROR");
        }
    }


    /**
     * Flips the mark. For example, for ident 7 with no stored entry, the read gives 0, which
     * differs from 7, so 7 is stored; a second press reads 7 and removes the key.
     */
    public void onFavoriteIconPressed(int mIdent) {
        int storedIdent = sPref.getInt(String.valueOf(mIdent), 0);

        if (storedIdent != mIdent) {
            SharedPreferences.Editor ed = sPref.edit();
            ed.putInt(String.valueOf(mIdent), mIdent);
            // apply updates the in-memory preferences at once, so the parse below already sees the
            // new mark.
            ed.apply();
        }
        else
        {
            SharedPreferences.Editor ed = sPref.edit();
            ed.remove(String.valueOf(mIdent));
            ed.apply();
        }
        parceJsonListData();
        // The adapter reads items directly, so this refresh redraws the rebuilt list.
        adapter.notifyDataSetChanged();
    }

    /*------------------------------------------------------------------------------------------------------
    //LIST ADAPTER*/



    private class ItemsListAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            // The row count follows items, which is replaced on each parse.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private Context context;


        /**
         * The context supplies the inflater and the package name used to look up drawables.
         */
        private ItemsListAdapter(Context c) {
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout rowLayout = null;
            try {
                JSONObject object = items.get(position);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {

                    // Inflated without a parent. Later bindings reuse convertView.
                    rowLayout = (LinearLayout)inflater.inflate(R.layout.list_row, null);
                }
                else
                {
                    rowLayout = (LinearLayout)convertView;
                }


                object.getBoolean("is_loaded");

                // is_base chooses the icon source: a drawable for bundled lessons, or a PNG file
                // in storage for downloaded ones.
                final boolean is_base = object.getBoolean("is_base");


                TextView firstLine = (TextView)rowLayout.findViewById(R.id.firstLine);

                TextView secondLine = (TextView)rowLayout.findViewById(R.id.secondLine);

                ImageView icon = (ImageView)rowLayout.findViewById(R.id.icon);

                final ImageView button = (ImageView)rowLayout.findViewById(R.id.button);

                // A recycled row drops its old icon, so a lesson without one shows none.
                icon.setImageBitmap(null);

                if (is_base) {
                    // The drawable is looked up by name. getIdentifier returns 0 when no drawable
                    // matches, and the row then keeps the cleared icon.
                    int id = getResources().getIdentifier("i_"+object.getInt("ident")+"_icon",  "drawable", context.getPackageName());

                    if (id > 0) {
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
                        icon.setImageBitmap(bm);
                    }
                    firstLine.setText(object.getString("name"));
                    secondLine.setText(object.getString("description"));

                }
                else
                {
                    // Downloaded items take their icon from storage as i_<ident>_icon.png. Bundled
                    // items use the drawable with the same name. In either case, a missing icon
                    // leaves the row without one.
                    File bmFile = new File(Utils.getStoragePath(context), "i_"+object.getInt("ident")+"_icon.png");
                    if (bmFile.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(bmFile.getAbsolutePath());
                        icon.setImageBitmap(bm);
                    }

                    firstLine.setText(object.getString("name"));
                    secondLine.setText(object.getString("description"));
                }

                final int ident = object.getInt("ident");

                // A filled heart shows a marked lesson and an outlined heart an unmarked one. The
                // mark is read again from preferences on each binding.
                int storedIdent = sPref.getInt(String.valueOf(ident), 0);

                if (storedIdent == ident) {
                    button.setImageResource(R.mipmap.ic_favorite_white_48dp);
                } else {
                    button.setImageResource(R.mipmap.ic_favorite_border_white_48dp);
                }

                // A fixed ARGB tint is multiplied over the heart image.
                button.setColorFilter(0x77F57C00, PorterDuff.Mode.MULTIPLY);

                button.setClickable(true);
                // A new listener replaces any listener left over from a recycled row and captures
                // this row's ident.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The toggle rebuilds items, so unmarking removes this row from the list
                        // right away.
                        onFavoriteIconPressed(ident);

                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowLayout;
        }
    }//end of listAdapter


}
