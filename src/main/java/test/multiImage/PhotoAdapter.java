/*
 * Binds MediaItem images to grid cells, each with a toggle, and reports a running selection count
 * to a SelectionListener after every change. totalCount is refreshed whenever the grid calls
 * getCount, and toggleSelectAll and ItemClickListener both depend on it. Selection lives in each
 * MediaItem's selected flag, so getSelectedPaths reads the same list that the toggles write.
 */
package test.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyneto.hide_photo_videos_lock.R;
import com.gallery.config.AdConfig;

import selection.SelectionListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PhotoAdapter extends BaseAdapter{

    List<MediaItem> items;
    Context context;
    /**
     * allSelected records whether every item is selected; toggleSelectAll uses it to pick which
     * way to go.
     */
    boolean multiSelect, allSelected;
    LayoutInflater inflater;
    int screenWidth=AdConfig.screenWidth;
    int screenHeight=AdConfig.screenHeight;
    LinearLayout.LayoutParams thumbParams;
    int checkboxVisibility = View.GONE;
    /**
     * selectedCount is kept up to date one step at a time rather than recounted from the items,
     * and it starts at 0.
     */
    int totalCount, selectedCount;
    SelectionListener listener;
    
    @SuppressWarnings("deprecation")
    public PhotoAdapter(Context context, List<MediaItem> items, boolean multiSelect, SelectionListener listener) {
        this.items = items;
        this.listener = listener;
        this.multiSelect = multiSelect;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
		// Sizes scale from a 480-px base: 160*720/480 = 240 px on a 720-wide phone, and widths
		// from 330 to 489 use 150. No fallback exists here, so a zero AdConfig size gives
		// zero-sized thumbnails.
		if ( (NewImageAlbumActivity.isTablet) || (NewImageAlbumActivity.isLandscape)  )
		{
			thumbParams = new LinearLayout.LayoutParams(180* (screenHeight) / 480, 180* (screenHeight) / 480);               
		} 
		else {
			if(screenWidth < 330){
				thumbParams  = new LinearLayout.LayoutParams(160* (screenWidth) / 480, 160* (screenWidth) / 480);
			}else if(screenWidth < 490){
				thumbParams  = new LinearLayout.LayoutParams(150* ( screenWidth) / 480, 150* ( screenWidth) / 480);
			}else{
				thumbParams  = new LinearLayout.LayoutParams(160* (screenWidth) / 480, 160* (screenWidth) / 480);
			}
		}
    }

    @Override
    public int getCount() {
    	totalCount = items.size();
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
    	// The views and click listener are created only when a cell is inflated. Recycled cells
    	// reuse them, and only visibility, image, tag and checked state are bound again below.
    	if(convertView ==null){
    		convertView = inflater.inflate(R.layout.raw_item_image, null);
    		holder = new ViewHolder();
    		holder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			// A click listener rather than a checked-change listener, so the setChecked call while
			// binding does not change the count.
			holder.checkBox.setOnClickListener(new ItemClickListener());
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
			holder.maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
			holder.maskView.setVisibility(View.GONE);
			holder.thumbnail.setLayoutParams(thumbParams);    	
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
    	}else {
    		holder = (ViewHolder) convertView.getTag();
    	} 	
		
		
        
        holder.checkBox.setVisibility(checkboxVisibility);
        // Glide's disk cache is off, so each bind reads the image from its path again.
        Glide.with(context).load(items.get(position).path).centerCrop().error(R.drawable.error_image)	                
                .placeholder(R.drawable.error_image).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);
        // The position tag lets ItemClickListener find the item behind the button.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).selected);
       
        return convertView;
    }

    public void setCheckboxVisibility(int visibility){
    	this.checkboxVisibility = visibility;
    }

    public void clearSelection() {
        for(MediaItem item : items) {
            item.selected=false;
        }
        allSelected = false;
        selectedCount = 0;
        // The listener is told before the visible cells refresh to show the cleared toggles.
        listener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
	}
    
    public void toggleSelectAll() {
    	allSelected = (!allSelected);
        for(MediaItem item : items) {
            item.selected=allSelected;
        }
        // The count comes from totalCount, not from the items. With 30 items, the first call
        // selects all and reports 30, and the next clears them and reports 0.
        selectedCount = (allSelected) ? totalCount : 0;
        listener.updateSelectedCount(selectedCount);
        notifyDataSetChanged();
	}

    class ItemClickListener implements  View.OnClickListener
    {
        @Override
        public void onClick(View v) {
        	// Flips the item's own flag instead of reading the button. The two agree because
        	// getView set the button's state from that flag.
        	boolean isSelected = !(items.get( (Integer) v.getTag() ).selected);
            items.get( (Integer) v.getTag() ).setSelected(isSelected);
            selectedCount = isSelected ? selectedCount + 1 : selectedCount - 1;
            listener.updateSelectedCount(selectedCount);
            // Recomputed so that selecting every cell by hand makes the next toggleSelectAll clear
            // them: 3 of 3 selected sets this true.
            allSelected = (selectedCount == totalCount);
        }
    }
    

    /**
     * Paths come out in list order, and the list is empty when nothing is selected.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for(MediaItem item : items) {
            if(item.isSelected())
                list.add(item.path);
        }
        return list;
    }

    private class ViewHolder {
        ToggleButton checkBox;
        ImageView thumbnail,maskView;
    }
}
