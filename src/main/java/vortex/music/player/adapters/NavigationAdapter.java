/*
 * Supplies the nine fixed rows of a navigation list. Position 4 inflates a divider line layout.
 * Every other position inflates an item layout whose title string and icon come from a switch on
 * the position. No data list backs the adapter, so getItem returns null and the position doubles
 * as the item id.
 */
package vortex.music.player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import vortex.music.player.R;

public class NavigationAdapter extends BaseAdapter {
    private final Context _context;

    public NavigationAdapter(Context context) {
        this._context = context;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        // Nine rows: eight entries plus the divider at 4. Adding an entry means changing this
        // count and the switch together.
        return 9;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // Click handlers must identify the entry by position or id, since no item object exists.
        return null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call inflates a fresh row and a divider row is never
        // rebound as an item, or the other way round.
        View rowView;
        if (position == 4) {
            rowView = View.inflate(this._context, R.layout.navigation_line, null);
        } else {
            rowView = View.inflate(this._context, R.layout.navigation_item, null);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            // Entries after the divider are shifted by one, so support is 5, not 4. A position
            // with no case keeps the layout's default text and icon.
            switch (position) {
                case 0:
                    txtTitle.setText(this._context.getString(R.string.my_music));
                    imageView.setImageResource(R.mipmap.music1);
                    break;
                case 1:
                    txtTitle.setText(this._context.getString(R.string.playlist));
                    imageView.setImageResource(R.mipmap.playlist1);
                    break;
                case 2:
                    txtTitle.setText(this._context.getString(R.string.recently));
                    imageView.setImageResource(R.mipmap.recent1);
                    break;
                case 3:
                    txtTitle.setText(this._context.getString(R.string.games));
                    imageView.setImageResource(R.mipmap.game1);
                    break;
                case 5:
                    txtTitle.setText(this._context.getString(R.string.support));
                    imageView.setImageResource(R.mipmap.support1);
                    break;
                case 6:
                    txtTitle.setText(this._context.getString(R.string.settings));
                    imageView.setImageResource(R.mipmap.settings1);
                    break;
                case 7:
                    txtTitle.setText(this._context.getString(R.string.share));
                    imageView.setImageResource(R.mipmap.share1);
                    break;
                case 8:
                    txtTitle.setText(this._context.getString(R.string.aboutUs));
                    imageView.setImageResource(R.mipmap.about1);
                    break;
            }
        }
        return rowView;
    }
}
