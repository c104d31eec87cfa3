/*
 * Builds the lesson list for one category by merging entries from a downloaded or bundled JSON
 * list with the bundled base lessons, and lets the user open, download or delete them.
 * parceJsonListData runs from onActivityCreated and fills the shared items list. The inner adapter
 * reads that list by position. onListItemClick, setLoadedStatus and the removal task change
 * entries in place through their is_loaded flag. A loaded row opens LessonInfo, an unloaded row
 * starts a DownloadItem, and a downloaded row's button deletes its files through removeItem and
 * listFilesMatching.
 */
package com.talvolix.HowtodrawAnime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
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
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends ListFragment {
    /**
     * Passed unchanged, together with the clicked ident, to every DownloadItem this list starts.
     */
    public static final String URI_DETAILS = "http://content.example/apps-data/how-to-make-origami--merged-False/downloads/zip/";
    /**
     * Argument key read in onCreateView to choose the category to show.
     */
    public static String CATEGORY_IDENT = "category_ident";
    public ItemsListAdapter adapter;
    /**
     * Rows in display order, shared by the adapter, click handling and the removal task. Each
     * object holds the parsed JSON fields plus the is_base and is_loaded flags added during
     * parsing. It is null until parceJsonListData runs.
     */
    private ArrayList<JSONObject> items;
    /**
     * A value of 0 keeps items of every category in parceJsonListData.
     */
    private int category_ident;
    /**
     * The entry from the categories file whose ident equals category_ident. It stays null when
     * none matches, so the title falls back to the app name.
     */
    private JSONObject category;

    /**
     * Only reads the argument and requests the banner ad here. The list is filled later in
     * onActivityCreated, once the activity can supply assets and storage paths.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        AdView adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Bundle bundle = this.getArguments();
        //get bundle arguments
        category_ident = bundle.getInt(CATEGORY_IDENT);
        Log.e("CATEGORY IDENT", ""+category_ident);
        // Lets this fragment take part in the options menu, so onPrepareOptionsMenu below is
        // called.
        setHasOptionsMenu(true);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the adapter exists, because getCount reads items.size().
        parceJsonListData();
        adapter = new ItemsListAdapter(getActivity());
        setListAdapter(adapter);
        String title = getResources().getString(R.string.app_name);
        // When no category matched, category is null and the exception path keeps the app name as
        // the title.
        try {
            title = category.getString("name");
       }catch (Exception e){ e.printStackTrace();}
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // The list screen hides both favorite items; only the lesson screen shows one of them.
        MenuItem item = menu.findItem(R.id.favorites_button_false);
        item.setVisible(false);
        item = menu.findItem(R.id.favorites_button_true);
        item.setVisible(false);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            JSONObject object = items.get(position);
            boolean is_loaded = object.getBoolean("is_loaded");
            int ident = object.getInt("ident");
            boolean is_base = object.getBoolean("is_base");
            Log.e("IS LOADED", "LOADED: "+is_loaded);
            // is_loaded is true for base lessons and for downloaded lessons whose content file
            // exists. Both open the info screen, and is_base tells LessonInfo whether to read
            // assets or storage.
            if (is_loaded) {
                LessonInfo fragment = new LessonInfo();
                Bundle args = new Bundle();
                args.putInt("ident", ident);
                args.putBoolean("is_base", is_base);
                fragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment).addToBackStack(null).commit();
            } else {
                // The busy icon goes on the clicked row's own button.
                ImageView btn = (ImageView) v.findViewById(R.id.button);
                btn.setImageResource(R.mipmap.ic_settings_white_48dp);
                // items keeps is_loaded false here; the entry changes only when setLoadedStatus is
                // called for this ident.
                DownloadItem downloadItem = new DownloadItem(this, ident,  URI_DETAILS);
                downloadItem.download();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Draws one row per entry of items. getItem and getItemId both return the position rather than
     * the JSON object.
     */
    public class ItemsListAdapter extends BaseAdapter {
        private Context context;

        private ItemsListAdapter(Context c) {
            context = c;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the list_row layout, so any recycled row can serve any position.
            return 1;
        }

        @Override
        public int getCount() {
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

        /**
         * Rows are recycled, so every branch sets the icon, colour filter, clickability and both
         * text lines again. An icon with no matching resource or file leaves the row without one. A
         * JSON error returns the row as filled so far.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout rowLayout = null;
            try {
                final JSONObject item = items.get(position);
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    rowLayout = (LinearLayout) vi.inflate(R.layout.list_row, null);
                } else {
                    rowLayout = (LinearLayout) convertView;
                }
                boolean is_loaded = item.getBoolean("is_loaded");
                boolean is_base = item.getBoolean("is_base");
                TextView firstLine = (TextView) rowLayout.findViewById(R.id.firstLine);
                TextView secondLine = (TextView) rowLayout.findViewById(R.id.secondLine);
                final ImageView icon = (ImageView) rowLayout.findViewById(R.id.icon);
                ImageView downloadBmBtn = (ImageView) rowLayout.findViewById(R.id.button);
                icon.setImageBitmap(null);
                if (is_base) {
                    // Looks up a drawable named after the ident; for example, ident 12 looks for
                    // i_12_icon. getIdentifier returns 0 when no such drawable exists, and the
                    // check below then skips decoding.
                    int resId = getResources().getIdentifier("i_"+item.getInt("ident")+"_icon", "drawable", context.getPackageName());
                    if (resId >0) {
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
                        icon.setImageBitmap(bm);
                    }
                    // A bundled lesson shows a check mark, and its button takes no clicks, so only
                    // the row click applies.
                    downloadBmBtn.setImageResource(R.mipmap.ic_check_circle_white_48dp);
                    downloadBmBtn.setColorFilter(0x77F57C00, PorterDuff.Mode.MULTIPLY);
                    downloadBmBtn.setClickable(false);
                    firstLine.setText(item.getString("name"));
                    secondLine.setText(item.getString("description"));
                } else if (is_loaded) {
                    // Downloaded lessons read their icon from storage; for example, ident 12 reads
                    // i_12_icon.png.
                    File bmFile = new File(Utils.getStoragePath(context),"i_"+item.getInt("ident")+"_icon.png");
                    if(bmFile.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(bmFile.getAbsolutePath());
                        icon.setImageBitmap(bm);
                    }
                    downloadBmBtn.setImageResource(R.mipmap.ic_delete_forever_white_48dp);
                    downloadBmBtn.setColorFilter(0x77F57C00, PorterDuff.Mode.MULTIPLY);
                    downloadBmBtn.setClickable(true);
                    // The delete button hands this row's position to RemoveItemAsync, which
                    // deletes the files off the UI thread and then flags the entry as not loaded.
                    downloadBmBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            RemoveItemAsync removeItemAsync = new RemoveItemAsync(context, position);
                            removeItemAsync.execute();
                        }
                    });
                    firstLine.setText(item.getString("name"));
                    secondLine.setText(item.getString("description"));
                } else {
                    // A lesson not yet downloaded still shows a bundled icon if one exists, next
                    // to a download symbol. The row click, not this button, starts the download.
                    int resId = getResources().getIdentifier("i_"+item.getInt("ident")+"_icon", "drawable", context.getPackageName());
                    if (resId >0) {
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
                        icon.setImageBitmap(bm);
                    }

                    downloadBmBtn.setImageResource(R.mipmap.ic_get_app_white_48dp);
                    downloadBmBtn.setColorFilter(0x77F57C00, PorterDuff.Mode.MULTIPLY);
                    downloadBmBtn.setClickable(false);
                    firstLine.setText(item.getString("name"));
                    secondLine.setText(item.getString("description"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rowLayout;
        }


    }

    /**
     * Scans linearly for the first entry with the given ident. An absent ident or a JSON error
     * yields 0, so callers then act on the first row.
     */
    public int getPositionByIdent(int ident){
        int position = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getInt("ident") == ident) {
                    position = i;
                    break;
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return position;
    }

    /**
     * The ident is mapped to a row through getPositionByIdent.
     */
    public void setLoadedStatus(int ident, boolean status){
        try {
            // The list is not redrawn here; visible rows change only after the adapter is
            // notified.
            items.get(getPositionByIdent(ident)).put("is_loaded", status);
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Rebuilds items from scratch on each call. Downloaded lessons are inserted at the front and
     * pending ones appended at the back, then base lessons are inserted at the front. The final
     * order is therefore base lessons reversed, downloaded lessons reversed, then pending lessons
     * in file order.
     */
    public void parceJsonListData() {
        items = new ArrayList<JSONObject>();
        String baseFileName = "list_base_en.json";
        String assetsDownloadsFileName = "list_en.json";
        String downloadsFileName = "list_en.json";
        String categoriesAssetsFile = "categories_en.json";
        Boolean isAssets = true;
        try {
            // Each file name falls back to English unless an asset for the device language exists.
            // For example, with language de, list_base_de.json is used only if it is among the
            // root assets.
            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_base_"+ Locale.getDefault().getLanguage()+".json")) {
                baseFileName = "list_base_"+ Locale.getDefault().getLanguage()+".json";
            }

            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_"+ Locale.getDefault().getLanguage() +".json")) {
                assetsDownloadsFileName = "list_"+ Locale.getDefault().getLanguage() +".json";
            }

            // A downloaded list takes precedence over the bundled one. f ends as the language file
            // if it exists, else list_en.json, and isAssets turns false only if that file exists.
            File f = new File(Utils.getStoragePath(getActivity()), "list_"+ Locale.getDefault().getLanguage() +".json");
            if(f.exists()){
                downloadsFileName = "list_"+ Locale.getDefault().getLanguage() +".json";
            }
            f = new File(Utils.getStoragePath(getActivity()), downloadsFileName);
            if(f.exists()){
                isAssets = false;
            }

            if (Arrays.asList(getActivity().getAssets().list("")).contains("categories_"+ Locale.getDefault().getLanguage() +".json")) {
                categoriesAssetsFile = "categories_"+ Locale.getDefault().getLanguage() +".json";
            }

            InputStream is = null;
            if(isAssets){
                is = getActivity().getAssets().open(assetsDownloadsFileName);
            } else {
                is = new FileInputStream(f);
            }

                JSONObject jsonObject = Utils.parseJSONFile(is);
                Log.e("JSON OBJECT: ", jsonObject.toString());

                // A list without an items key adds nothing, but base lessons and the category
                // still load.
                if (jsonObject.has("items")) {
                    JSONArray data = jsonObject.getJSONArray("items");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject itemData = data.getJSONObject(i);
                        Log.e("DATA ITEM DATA: ", itemData.toString());
                        // Category 0 keeps every item.
                        if (category_ident == itemData.getInt("category_ident") || category_ident == 0) {
                            itemData.put("is_base", false);
                            // A content file is looked for in the device language first, then in
                            // English; for example, 12_de.json, then 12_en.json. Only an existing
                            // file marks the entry as loaded.
                            File itemContentFile = new File(Utils.getStoragePath(getActivity()), itemData.getString("ident")+"_"+Locale.getDefault().getLanguage()+".json");
                            if (!itemContentFile.exists()) itemContentFile = new File(Utils.getStoragePath(getActivity()), itemData.getString("ident")+"_en.json");
                            if (itemContentFile.exists()) {
                                itemData.put("is_loaded", true);
                                items.add(0, itemData);
                            } else {
                                itemData.put("is_loaded", false);
                                items.add(itemData);
                            }
                        }
                    }
                }


            is = getActivity().getAssets().open(baseFileName);
            // Unlike the downloaded list, a base list without items throws here. That skips the
            // category lookup and leaves category null.
            JSONObject jsonObject2 = Utils.parseJSONFile(is);
            JSONArray data2 = jsonObject2.getJSONArray("items");
            for (int ii = 0; ii < data2.length(); ii++) {
                JSONObject itemData = data2.getJSONObject(ii);
                if (category_ident == itemData.getInt("category_ident") || category_ident == 0) {
                    // Base lessons always count as loaded, so clicking one opens it directly.
                    itemData.put("is_base", true);
                    itemData.put("is_loaded", true);
                    itemData.put("is_category", false);

                    items.add(0, itemData);
                }
            }

            is = getActivity().getAssets().open(categoriesAssetsFile);
            JSONObject jsonObject_category = Utils.parseJSONFile(is);
            data2 = jsonObject_category.getJSONArray("categories");
            if (data2.length()>0){
                for (int ii = 0; ii < data2.length(); ii++) {
                    JSONObject categoryData = data2.getJSONObject(ii);
                    // There is no break, so if several categories share the ident, the last one
                    // wins.
                    if (category_ident == categoryData.getInt("ident")) {
                        category = categoryData;
                     }
                }
            }

            Log.e("ITEMS DATA", items.toString());


        } catch (Exception e) {
            Log.e("JSON ERROR", "PARCE JSON ERROR");

        }
    }


    /**
     * Deletes a downloaded lesson's files off the UI thread behind an indeterminate progress
     * dialog. It then redraws the list, or shows an error dialog.
     */
    private class RemoveItemAsync extends AsyncTask<Void, Void, Boolean> {
        Context context;
        ProgressDialog dialog;
        int position;

        private RemoveItemAsync(Context _context, int _position){
            super();
            this.context=_context;
            this.position = _position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, "Removing item", "Please wait...", true);

        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                // The flag is cleared only if removeItem returns normally. Any exception,
                // including a storage path that is not a directory, reports failure.
                removeItem(context, position);
                items.get(position).put("is_loaded", false);
                result = true;
            }catch (Exception e){
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // On success, the redraw sends the row through getView's not-loaded branch, so its
            // button becomes the download symbol.
            if (!result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Error");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Deletes the lesson's own files in storage: "<ident>_<lang>.json" and "i_<ident>_...", so
     * ident 1 leaves the files of idents 10, 21 and so on.
     */
    public int removeItem(Context context, int position) throws Exception{
        int deletedFilesCounter = 0;
        int ident = items.get(position).getInt("ident");
        File[]  list = listFilesMatching(Utils.getStoragePath(context), Integer.toString(ident));
        // A file that fails to delete raises no error and is simply not counted; for example,
        // three matches with one failure return 2.
        for (File file : list) {
            if (file.delete()) deletedFilesCounter++;
        }
        Log.e("DELETED FILES", Integer.toString(deletedFilesCounter));
        return deletedFilesCounter;
    }

    /**
     * Throws IllegalArgumentException when root is not a directory. Matches, case-insensitively,
     * the names "<ident>_....json" and "i_<ident>_...", directories too.
     */
    public static File[] listFilesMatching(File root, final String identString) throws Exception {

        if(!root.isDirectory()) {
            throw new IllegalArgumentException(root+" is not directory.");
        }

        return root.listFiles(new FilenameFilter() { // returns pathnames for files and directory
            @Override
            public boolean accept(File dir, String name) {

                // Both sides are lower-cased, so I_7_Image.PNG matches ident 7.
                String lowerName = name.toLowerCase();
                String ident = identString.toLowerCase();
                // The underscore after the ident keeps ident 7 from matching i_70_icon.png.
                return lowerName.startsWith("i_" + ident + "_")
                        || (lowerName.startsWith(ident + "_") && lowerName.endsWith(".json"));

            }
        });
    }

}
