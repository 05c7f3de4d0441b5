package com.bridaro.marta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the picture list: each row shows the item's name in the asset font and an icon
 * downloaded in the background.
 */
public class ListAdapter extends ArrayAdapter<PictureItem> {

    private Context context;
    private Typeface typeface;

    public ListAdapter(Context context, int resource, List<PictureItem> objects) {
        super(context, resource, objects);
        this.context = context;

        // The font is loaded once per adapter and shared by every row, rather than on each getView
        // call.
        typeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureItem currentItem = getItem(position);
        ViewHolder holder;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row already carries its ViewHolder in its tag, so views are looked up only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.item_menu, null);
            holder = new ViewHolder();

            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_name.setTypeface(typeface);

            holder.iv_image = convertView.findViewById(R.id.iv_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(currentItem.getName());
        // The row's image view remembers which icon it now shows, so an older download for a
        // recycled row doesn't overwrite it.
        holder.iv_image.setTag(currentItem.getIcon());

        // A new download starts on every bind, including rebinds of recycled rows.
        new DownloadImage(holder.iv_image).execute(currentItem.getIcon());

        return convertView;
    }
    

    private class ViewHolder {
        TextView tv_name;
        ImageView iv_image;
    }
    
    private class DownloadImage extends AsyncTask<String, Void, Void> {
        ImageView imageView;
        Bitmap currentBitmap;
        String link;

        public DownloadImage(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Only the first URL is used.
            link = strings[0];
            currentBitmap = NetworkUtils.getBitmapFromURL(context, strings[0]);

            return null;
        }

        /* .
           :. Overriding onPreExecute to set a placeholder picture while
               the downloading of actual one is in progress.
           .:
        */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            imageView.setImageResource(R.drawable.ic_placeholder);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On a null result the placeholder set in onPreExecute stays visible, and a row rebound
            // to another item keeps what that item's own download shows.
            if (currentBitmap != null && link.equals(imageView.getTag())) {
                imageView.setImageBitmap(currentBitmap);
            }
        }
    }
}
