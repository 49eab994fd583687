// Stand-in for the TagView library (not served here): hears which tag of a TagView was clicked.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
