/*
 * Mutable model for one album or image entry; adapters read its path and name and flip selected,
 * which starts false.
 */
package test.multiImage;

public class MediaItem {
	public MediaItem(String path, boolean isAlbum,String name, boolean hasThumbnail){
		this.path = path;
		this.isAlbum=isAlbum;
		this.name=name;
		this.hasThumbnail = hasThumbnail;
		
	}
	public boolean isAlbum;
	public void setSelected(boolean selected) {
		
		this.selected = selected;
	}
	public boolean isSelected(){
		return selected;
	}
	public  boolean selected;
	public String path,name;
	public boolean hasThumbnail;

}
