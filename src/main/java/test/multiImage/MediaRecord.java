/*
 * Holds one media file's id, path, type and date, and sorts records with the newest date first
 * through compareTo.
 */
package test.multiImage;

import android.net.Uri;

public class MediaRecord implements Comparable<Object>  {
	
	private String title;
	private int id;
	private String path;
	private MediaType type;
	private Long date; 
	public boolean flagged;


	@Override
	public int compareTo(Object another) {
		
		// The argument is cast without a check, so comparing against anything other than a
		// MediaRecord throws ClassCastException.
		return compareByDate((MediaRecord)another);
	}
	public MediaRecord(int id,String path, MediaType type, long date,boolean flagged){
		this.id = id;
		this.path = path;
		this.type = type;
		this.date = date;
		this.flagged=flagged;
	}
	public String getTitle(){
		return title;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public Long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public MediaType getType() {
		return type;
	}
	public void setType(MediaType type) {
		this.type = type;
	}
	public String getPath(){
		return path;
	}
	public void setPath(String path){
		this.path = path;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}


	public Uri getUri(){
		// The path is parsed as a URI string; a plain file path gives a Uri with no scheme.
		return Uri.parse(path);
	}
	public int compareByDate(MediaRecord other)
    {
		// The reversed operands give descending order: a record dated 200 sorts before one dated
		// 100.
		return other.date.compareTo(this.date);
    }
}
