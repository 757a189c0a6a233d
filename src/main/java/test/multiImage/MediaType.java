/*
 * Three media kinds; fromName needs an exact constant name such as "PHOTO" and throws otherwise.
 */
package test.multiImage;

public enum MediaType {
	VIDEO,PHOTO,AUDIO;

	public static MediaType fromName(String name){
		return Enum.valueOf(MediaType.class, name);
	}
	public static MediaType [] getValues(){
		return values().clone();
	}


}
