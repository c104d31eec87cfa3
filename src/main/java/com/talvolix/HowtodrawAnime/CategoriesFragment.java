/*
 * Shows the lesson categories as a list, each row with an icon, the category name and how many of
 * its lessons are loaded or can still be downloaded. onCreateView inflates the layout, starts the
 * banner ad and preloads an interstitial ad. onActivityCreated then runs parseJsonListData, which
 * fills the categories list and the per-category counters in data, and only after that builds the
 * adapter, which reads both on every row. Tapping a row sends the category's ident to a new
 * FragmentList. Sometimes the interstitial is shown first, and navigation waits until it is
 * closed.
 */
package com.talvolix.HowtodrawAnime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//show user all categories in anime app under orientation card
public class CategoriesFragment extends ListFragment implements AdapterView.OnItemClickListener{

    //create ads
    private InterstitialAd interstitial;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public CategoriesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        //creat lower ad
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //create upper options menu
        setHasOptionsMenu(true);
        //create interstial ad
        interstitial = new InterstitialAd(getContext());
        // The ad unit id comes from a string resource, so it can change without touching this
        // code.
        interstitial.setAdUnitId(getResources().getString(R.string.interstatital_ad_identifier));
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // Loading starts here so that isLoaded can already be true by the time the user taps a
        // row.
        interstitial.loadAd(interstitialAdRequest);


        return view;
    }


    /**
     * Parsing must finish before the adapter is created, since getCount and getView read
     * categories and data directly. If parsing fails midway, the list shows whatever categories
     * were read before the failure.
     */
    public void onActivityCreated (Bundle savedInstanceState){


        super.onActivityCreated(savedInstanceState);
        parseJsonListData();
        adapter = new ItemsListAdapter(getActivity());
        setListAdapter(adapter);
        // The click listener is set on the ListView itself, so onItemClick here handles taps
        // instead of ListFragment.onListItemClick.
        getListView().setOnItemClickListener(this);

        //Change name of main card

        String title = getResources().getString(R.string.categories);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both favorite toggle items are hidden while the category list is shown. This runs each
        // time the menu is prepared.
        MenuItem mItem = menu.findItem(R.id.favorites_button_false);
        mItem.setVisible(false);

        mItem = menu.findItem(R.id.favorites_button_true);
        mItem.setVisible(false);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentList fragment = new FragmentList();

        // ident stays 0 if the category has no readable ident, and FragmentList then receives 0.
        int ident = 0;
        try {
            // The row position indexes categories directly, because the adapter draws rows in the
            // same order and getItem only returns the position.
            JSONObject object = categories.get(position);
            ident = object.getInt("ident");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //send ident of category to Flagment and then to individual card LessonInfo

        Bundle bundle = new Bundle();
        // The key is FragmentList's own constant, so both sides agree on the name.
        bundle.putInt(FragmentList.CATEGORY_IDENT, ident);
        fragment.setArguments(bundle);

        Random rand = new Random();
        // nextInt(3) returns 0, 1 or 2. If the ad is not loaded yet, the else branch navigates
        // immediately, whatever the roll.
        int index = rand.nextInt(3);
        /*Показываем рекламу только если пришло случайное значение равное 2 (по
                статистике показа вероятность 1/3 (33%)).
                При этом используем сам метод isLoad() к переменной interstitial
                которая описана выше. Этот метод вернет true в том случае если
                на устройство загружена реклама и false если реклама еще не
                загружена. В случае если вернет true мы показываем рекламу, в
                противном случае не показываем.*/
        //if show ad -true then:


        if (index == 2&&interstitial.isLoaded())
        {
            // Navigation is moved into onAdClosed, so the lesson list appears only after the user
            // dismisses the ad. Without this the transaction would run under the ad.
            interstitial.setAdListener(new AdListener() {

                /*Загружаем переменную interstitialAdRequest которая содержит в
                себе пустой запрос.*/

                public void onAdClosed() {
                    // A fresh ad is requested right after one is closed, so a later tap can show
                    // another one.
                    AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(interstitialAdRequest);

                    //opens fragment of lessons from which user has chosen one category

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
            // show only starts the ad. The fragment switch happens later, in the listener above.
            interstitial.show();
        }
        //if no ad, then open card of chosen category lessons without ad
        else {
            // replace swaps the content of R.id.container. addToBackStack(null) lets the back
            // button return to this category list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        }



    }


    /*----------------------------------------------------------------------------------------------
    * Parce data from file list_en.json, which sits in assets folder of project and downloaded folder
    * of device*/
    private ArrayList<JSONObject> categories;
    public ItemsListAdapter adapter;
    /**
     * The map is keyed by category ident and, being a LinkedHashMap, keeps the order of the
     * categories file. Only idents from that file get an entry.
     */
    LinkedHashMap<Integer, ArrayList<Integer>> data;//each ArrayList contains 2 int's, 0 - loaded items, 1 - items available for download

    /**
     * Picks the locale's file names, reads the categories from assets, then counts each category's
     * downloadable lessons as loaded or not, and finally adds the bundled lessons as loaded. Both
     * collections are recreated on each call, so calling it again recounts from zero.
     */
    public void  parseJsonListData(){
        categories = new ArrayList<JSONObject>();
        data = new LinkedHashMap<>();

        // Every name starts as the English file and is replaced only when a file for
        // Locale.getDefault().getLanguage() exists.
        String file = "list_base_en.json";
        String defaultFile = "list_base_en.json";
        String list_items = "list_en.json";
        String downloadedFile = "list_en.json";
        String categoriesAssets = "categories_en.json";
        Boolean is_assets = true;

        try {
            // For example, with language "de" this looks for list_base_de.json in the assets root,
            // and uses list_base_en.json when it is missing.
            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_base_"+(Locale.getDefault().getLanguage())+".json"))
            {
                file= "list_base_"+(Locale.getDefault().getLanguage())+".json";
            }
            else
            {
                file= defaultFile;
            }

            // No else branch is needed, because list_items already holds the English name.
            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_"+(Locale.getDefault().getLanguage())+".json"))
            {
                list_items= "list_"+(Locale.getDefault().getLanguage())+".json";
            }

            // Storage is checked twice. The first check may switch the name to the localized list,
            // and the second decides whether a downloaded list exists at all. For example, for
            // "fr" with no list_fr.json stored, downloadedFile stays list_en.json, and a stored
            // list_en.json is still preferred over assets.
            File tmpFile = new File(Utils.getStoragePath(getActivity()), "list_" + Locale.getDefault().getLanguage() +".json");
            if (tmpFile.exists()) {
                downloadedFile = "list_" + Locale.getDefault().getLanguage() + ".json";
            }
            // tmpFile keeps this final path, which the FileInputStream below opens when is_assets
            // is false.
            tmpFile = new File(Utils.getStoragePath(getActivity()),
                    downloadedFile);
            if (tmpFile.exists()) {
                is_assets = false;//downloaded list file is used instead of assets
            }





            // The categories file is only ever read from assets, never from storage.
            if (Arrays.asList(getActivity().getAssets().list("")).contains("categories_"+(Locale.getDefault().getLanguage())+".json"))
            {
                categoriesAssets= "categories_"+(Locale.getDefault().getLanguage())+".json";
            }

            // parce categories file

            InputStream is = getActivity().getAssets().open(categoriesAssets);

            // The parsed object must hold a "categories" array. Otherwise getJSONArray throws and
            // the catch below ends the parse.
            JSONObject jsonObject = Utils.parseJSONFile(is);

            JSONArray jsonArray = jsonObject.getJSONArray("categories");




            //now parse data from ausets category list
            if (jsonArray.length() > 0) {
                // Categories are added in file order. A duplicate ident produces two rows that
                // share one counter pair, because the counters are created only once per ident.
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    categories.add(object);
                    if (!data.containsKey(object.getInt("ident"))) {
                        data.put(object.getInt("ident"), new ArrayList<Integer>());
                        // add(index, value): slot 0 holds the loaded count and slot 1 the
                        // downloadable count, both starting at 0.
                        data.get(object.getInt("ident")).add(0, 0);
                        data.get(object.getInt("ident")).add(1, 0);

                    }
                }
            }


            //parce downloadedlist
            if (is_assets) {
                is = getActivity().getAssets().open(list_items);
            }
            else {
                is =  new FileInputStream(tmpFile);
            }
            // The lesson list is optional: without an "items" key, no downloadable lessons are
            // counted.
            jsonObject = Utils.parseJSONFile(is);
            if(jsonObject.has("items"))
            {
                jsonArray = jsonObject.getJSONArray("items");
                for (int i=0; i<jsonArray.length(); i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    object.put("is_base", false);

                    // A lesson counts as loaded when storage holds <ident>_<language>.json, or
                    // failing that <ident>_en.json.
                    File tmpFile1 = new File(Utils.getStoragePath(getActivity()),
                            object.getString("ident") + "_" + Locale.getDefault().getLanguage() + ".json");
                    if (!tmpFile1.exists()) {
                        tmpFile1 = new File(Utils.getStoragePath(getActivity()),
                                object.getString("ident") + "_" + "en" + ".json");
                    }
                    if (tmpFile1.exists()) {
                        // The item's category_ident must be a key in data. If it is not, get
                        // returns null, the exception lands in the catch, and the remaining items
                        // go uncounted.
                        data.get(object.getInt("category_ident")).set(0, data.get(object.getInt("category_ident")).get(0)+1);//add to loaded items

                    }
                    else
                    {
                        // For example, a category with one stored lesson and one missing lesson
                        // ends with counters [1, 1].
                        data.get(object.getInt("category_ident")).set(1, data.get(object.getInt("category_ident")).get(1) + 1);//add to items available for download
                    }
                }
            }


            // The bundled base list always comes from assets, and each of its lessons counts as
            // loaded.
            jsonObject = Utils.parseJSONFile(getActivity().getAssets().open(file));

            jsonArray = jsonObject.getJSONArray("items");

            for (int i=0; i<jsonArray.length(); i++)
            {
                JSONObject object = jsonArray.getJSONObject(i);
                data.get(object.getInt("category_ident")).set(0, data.get(object.getInt("category_ident")).get(0)+1);


            }


        } catch (Exception e) {

            // Any failure, whether a missing asset, bad JSON or a missing key, is only logged. The
            // lists keep what was parsed so far.
            Log.e("JSON ERROR" ,"PARSE JSON ERROR");
        }
    }

    //end of parsindg file

    /*------------------------------------------------------------------------------------------------------
    //LIST ADAPTER*/

    private class ItemsListAdapter extends BaseAdapter {


        /**
         * The context is used to get the inflater and the package name for resource lookups.
         */
        private Context context;


        ItemsListAdapter(Context c) {
            context = c;
        }

        @Override
        public int getViewTypeCount() {
            // All rows use the same category_list_row layout.
            return 1;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the JSON object. onItemClick reads categories itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout rowLayout = null;
            try {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {
                    // A recycled convertView is reused. Only the first binding of a row inflates
                    // the layout.
                    rowLayout = (LinearLayout)inflater.inflate(R.layout.category_list_row, null);
                }
                else
                {
                    rowLayout = (LinearLayout)convertView;
                }


                final TextView firstLine = (TextView)rowLayout.findViewById(R.id.firstLine);
                final TextView secondLine = (TextView)rowLayout.findViewById(R.id.secondLine);

                ImageView icon = (ImageView)rowLayout.findViewById(R.id.icon);

                JSONObject object = categories.get(position);

                //Parce icon from drawable resources

                int id = getResources().getIdentifier("cat_"+object.getInt("ident")+"_icon",  "drawable", context.getPackageName());

                // getIdentifier returns 0 when no drawable named cat_<ident>_icon exists. In that
                // case the row shows no icon, not a recycled row's one.
                icon.setImageBitmap(null);
                if (id > 0) {
                    // The bitmap is decoded from resources again on every binding of the row.
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
                    icon.setImageBitmap(bm);
                }
                /*second line - statistics of loading categories*/


                ArrayList<Integer> count = data.get(object.getInt("ident"));
                // Logs the counter pair at error level each time a row is drawn.
                Log.e("COUNTERS INFO", count.toString());


                firstLine.setText(object.getString("name"));

                Resources res = getResources();

                // With counters [4, 2], the text is the loaded label followed by 4, then " / ",
                // then the available label followed by 2.
                String text = res.getString(R.string.loaded_items_string)+ String.valueOf(count.get(0)) + " / " + res.getString(R.string.available_items_string)+ Integer.toString(count.get(1));
                secondLine.setText(text);
            } catch (JSONException e) {
                // A JSONException leaves the row partly filled, and the row is still returned.
                e.printStackTrace();
            }
            return rowLayout;
        }
    }//end of listAdapter
}
