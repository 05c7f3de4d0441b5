/*
 * Keeps favorite links in an app-private file named favorites.txt, one per line, each followed by
 * a newline. Every call goes to the file, with no copy held in memory; add and remove read the
 * whole content and write it back. Failures are printed and ignored, and a failed read returns an
 * empty string.
 */
package com.bridaro.marta;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FilesHandler {
    private Context context;

    public FilesHandler(Context context) {
        this.context = context;
    }

    /**
     * Appends without checking for duplicates and rewrites the whole file. MODE_PRIVATE replaces the
     * old content.
     */
    public void addFavorite(String link) {
        // On first use the file is missing, the read yields an empty string, and the file becomes
        // just the link plus a newline.
        String content = this.readFavorites();
        content = content + link + "\n";

        try {
            FileOutputStream stream = this.context.openFileOutput("favorites.txt", Context.MODE_PRIVATE);
            stream.write(content.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeFavorite(String link) {
        // Example: for content a, b, a, removing a blanks both matching lines and rewrites the
        // file as b plus a newline.
        String[] lines = this.readFavorites().split("\n");

        for (int i = 0; i < lines.length; ++i) {
            // Only the line that is exactly the link is dropped.
            if (lines[i].equals(link)) {
                lines[i] = "";
            }
        }

        String content = "";

        for (String line : lines) {
            // Blank lines, whether blanked above or already in the file, are dropped from the
            // rewrite.
            if (!line.equals("")) {
                content = content + line + "\n";
            }
        }

        try {
            FileOutputStream stream = this.context.openFileOutput("favorites.txt", Context.MODE_PRIVATE);
            stream.write(content.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String readFavorites() {
        String content;
        try {
            FileInputStream stream = this.context.openFileInput("favorites.txt");
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            content = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            content = "";
        }

        return content;
    }
}
