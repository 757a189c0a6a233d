/*
 * Binds a list of AppLockItem to rows inflated from the static itemLayout and reuses rows through
 * a ViewHolder kept in the view's tag. Selection is stored in the items themselves: each check box
 * writes to the item at the position held in its tag, and the select, clear and get-selected
 * methods read or write the same flags. checkboxVisibility and the static isSelecting together
 * track selection mode. setCheckboxVisibility changes both, but rows already on screen show the
 * change only at their next getView, so the list must be redrawn after calling it.
 */
package gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyneto.hide_photo_videos_lock.AppLockItem;
import com.cyneto.hide_photo_videos_lock.R;
import com.gallery.config.AdConfig;

import java.util.ArrayList;

/**
 * Rows of the vault browser: the item's name, a thumbnail (images and videos through Glide, a
 * folder or note picture otherwise) and a check box shown in selection mode. An item's
 * `title` is its path, `packageName` its name and `index` its type.
 */
public class ItemAdapter extends BaseAdapter {

    // Set by the caller before construction: raw_item_list or raw_item_grid.
    public static int itemLayout;
    /**
     * Static, so it holds the value from the latest constructor or setCheckboxVisibility call of
     * any instance.
     */
    public static boolean isSelecting;

    ArrayList<AppLockItem> items;
    Context context;
    LayoutInflater inflater;
    /**
     * View.VISIBLE or View.GONE, applied to every row's check box in getView.
     */
    int checkboxVisibility;

    public ItemAdapter(Context context, ArrayList<AppLockItem> items, boolean selecting) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        isSelecting = selecting;
        checkboxVisibility = selecting ? View.VISIBLE : View.GONE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row keeps its holder and its one CheckClickListener; only the data is bound
        // again below.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumb);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
            holder.checkBox.setOnClickListener(new CheckClickListener());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppLockItem item = items.get(position);
        holder.name.setText(item.packageName);
        if (item.index == AdConfig.typeImage) {
            // DiskCacheStrategy.NONE keeps Glide from writing thumbnails of vault files to its
            // disk cache.
            Glide.with(context).load(item.title).centerCrop().error(R.drawable.error_image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);
        } else if (item.index == AdConfig.typeVideo) {
            Glide.with(context).load(item.title).centerCrop().error(R.drawable.error_video)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);
        } else {
            // Clearing first cancels any Glide load still pending from this row's previous use,
            // which could otherwise replace the note or folder picture.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageResource(item.index == AdConfig.typeText
                    ? R.drawable.vault_note : R.drawable.vault_folder);
        }
        holder.checkBox.setVisibility(checkboxVisibility);
        // The tag carries the current position for CheckClickListener, because one listener serves
        // every position the row shows.
        holder.checkBox.setTag(position);
        // Set from the item on every bind, so a recycled row never keeps the previous item's tick.
        holder.checkBox.setChecked(item.isChecked());
        return convertView;
    }

    public void setCheckboxVisibility(int visibility) {
        checkboxVisibility = visibility;
        // Only VISIBLE counts as selecting; both GONE and INVISIBLE turn selection mode off.
        isSelecting = (visibility == View.VISIBLE);
    }

    public void selectItem(int position) {
        // Changes only the flag; the row shows the tick at its next getView.
        items.get(position).setChecked(true);
    }

    public void clearSelection() {
        for (AppLockItem item : items) {
            item.setChecked(false);
        }
    }

    /**
     * Returns a new list in adapter order that holds the same item objects.
     */
    public ArrayList<AppLockItem> getSelectedItems() {
        ArrayList<AppLockItem> list = new ArrayList<AppLockItem>();
        for (AppLockItem item : items) {
            if (item.isChecked())
                list.add(item);
        }
        return list;
    }

    /**
     * Paths come in the same order as getSelectedItems.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for (AppLockItem item : getSelectedItems()) {
            list.add(item.title);
        }
        return list;
    }

    // The check box's own state is the new state; the item follows it.
    class CheckClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            items.get((Integer) v.getTag()).setChecked(((CheckBox) v).isChecked());
        }
    }

    private class ViewHolder {
        ImageView thumbnail;
        TextView name;
        CheckBox checkBox;
    }
}
