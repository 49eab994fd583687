// Stand-in for the android-iconcontextmenu library (not served here): a small working version. The menu resource
// is inflated into a PopupMenu's Menu; show() lists its visible items with their icons in a dialog and passes
// the chosen MenuItem to the listener.
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Activity mActivity;
    private final Menu mMenu;
    private IconContextItemSelectedListener mListener;

    public IconContextMenu(Activity activity, int menuRes) {
        mActivity = activity;
        mMenu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(menuRes, mMenu);
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        mListener = listener;
    }

    public void show() {
        final List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < mMenu.size(); i++) {
            if (mMenu.getItem(i).isVisible())
                items.add(mMenu.getItem(i));
        }
        final int padding = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mActivity,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                MenuItem item = getItem(position);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                view.setCompoundDrawablePadding(padding);
                return view;
            }
        };
        new AlertDialog.Builder(mActivity)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onIconContextItemSelected(items.get(which), null);
                    }
                })
                .show();
    }
}
