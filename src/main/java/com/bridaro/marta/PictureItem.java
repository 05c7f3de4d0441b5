/*
 * Holds one list entry's three strings, set once by the constructor and afterwards only read
 * through the getters; nothing is checked, so null values pass straight through.
 */
package com.bridaro.marta;

/**
 * One picture of the server's list: its name, the link to the full picture and the link to its
 * icon.
 */
public class PictureItem {
    private String name;
    private String link;
    private String icon;

    public PictureItem(String name, String link, String icon) {
        this.name = name;
        this.link = link;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }
}
