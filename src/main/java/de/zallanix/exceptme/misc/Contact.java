/*
 * Holds one contact's settings: an id, an optional name and number, a color, and a when-mode, a
 * mode and a volume level, all plain ints. The constructors differ in which of these fields they
 * fill and in whether they mark the contact as custom. DatabaseHelper picks its table from
 * isCustom, and ContactAdapter shows the name, color, modes and volume.
 */
package de.zallanix.exceptme.misc;

// custom class Contact

public class Contact {
    private String name;
    private String number;
    private String id;

    /**
     * Stays 0 unless a constructor or setColor supplies it, and DatabaseHelper.addContact stores
     * whatever value is here.
     */
    private int color;

    private int whenMode;
    private int mode;
    private int volume;

    /**
     * Decides which database table the contact belongs to. Only the name-and-number constructors,
     * the boolean constructor and setNumber assign it, and no setter clears it.
     */
    private boolean isCustom = false;

    public Contact(){
    }

    // to create a phone contact
    public Contact(String id, int whenMode, int mode, int volume){
        this.id = id;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
    }

    // to load a phone contact from the database with color info
    public Contact(String id, int color, int whenMode, int mode, int volume){
        this.id = id;
        this.color = color;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
    }

    /**
     * Sets a name but leaves isCustom false, so DatabaseHelper treats the result as a phone
     * contact and does not store the name.
     */
    public Contact(String id, String name, int whenMode, int mode, int volume){
        this.name = name;
        this.id = id;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
    }

    // to create a custom contact
    public Contact(String id, String name, String number, int whenMode, int mode, int volume){
        this.name = name;
        this.number = number;
        this.id = id;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
        isCustom = true;
    }

    // to load a custom contact from the database with color info
    public Contact(String id, String name, String number, int color, int whenMode, int mode, int volume){
        this.name = name;
        this.number = number;
        this.id = id;
        this.color = color;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
        isCustom = true;
    }

    public Contact(String id, int whenMode, int mode, int volume, boolean isCustom){
        this.id = id;
        this.whenMode = whenMode;
        this.mode = mode;
        this.volume = volume;
        this.isCustom = isCustom;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getNumber(){
        return number;
    }

    /**
     * Giving a contact a number also makes it custom, so a later addContact, updateContact or
     * removeContact works on the custom table.
     */
    public void setNumber(String phoneNumber){
        this.number = phoneNumber;
        isCustom = true;
    }

    public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    public String getWhenModeString(){
        return String.valueOf(whenMode);
    }

    public int getWhenMode(){
        return whenMode;
    }

    public void setWhenMode(int whenMode){this.whenMode = whenMode;}

    public String getModeString(){
        return String.valueOf(mode);
    }

    public int getMode(){
        return mode;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public String getVolumeString(){
        return String.valueOf(volume);
    }

    public int getVolume(){
        return volume;
    }

    public void setVolume(int volume){
        this.volume = volume;
    }

    public boolean isCustom(){
        return isCustom;
    }

    public int getColor(){ return color; }

    public void setColor(int color){ this.color = color; }

    @Override
    public String toString(){
        // Joins id, whenMode, mode and volume with pipes; for example id "12", when-mode 1, mode 2
        // and volume 5 give "12|1|2|5". Name, number and color are left out.
        StringBuilder sb = new StringBuilder();
        sb.append(id).append("|").append(whenMode).append("|").append(mode).append("|").append(volume);
        return sb.toString();
    }
}
