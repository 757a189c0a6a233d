/*
 * Serves a fixed array of colour ints as grid cells, each a view whose background is
 * colors[position]; getItem returns the boxed int so the caller can read back the picked colour.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyneto.hide_photo_videos_lock.R;

/**
 * Colour swatches of the calculator colour picker; position is the index into colors.
 */
public class ColorGridAdapter extends BaseAdapter {
    private final Context context;
    private final int[] colors;

    public ColorGridAdapter(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused unchanged except for its background, so every position shares
        // the one layout.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.color_grid_item, parent, false);
        convertView.findViewById(R.id.vColor).setBackgroundColor(colors[position]);
        return convertView;
    }
}
