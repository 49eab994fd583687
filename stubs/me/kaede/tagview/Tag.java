// Stand-in for the TagView library (not served here): one tag, its text and how its label looks
// (colours as ARGB ints, text size in sp, border width in dp).
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {

    public String text;
    public int tagTextColor = Color.WHITE;
    public int layoutColor = Color.GRAY;
    public int layoutBorderColor = Color.TRANSPARENT;
    public float layoutBorderSize = 0f;
    public float tagTextSize = 14f;

    public Tag(String text) {
        this.text = text;
    }
}
