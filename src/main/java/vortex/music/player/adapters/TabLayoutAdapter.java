/*
 * Backs a RecyclerView of tab titles, highlighting the tab at selectedTabPosition and reporting
 * taps through the onTabAdapterClick callback. A tap records the new selection before calling the
 * callback. Nothing here redraws the rows, so the caller has to notify the adapter before the
 * colours change.
 */
package vortex.music.player.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import vortex.music.player.R;

public class TabLayoutAdapter extends RecyclerView.Adapter<TabLayoutAdapter.ItemViewHolder> {

    private onTabAdapterClick clickListener = null;
    private String[] titles;
    private Context context;
    /**
     * A value of -1 means no tab is selected. While the value is outside the range of titles,
     * binding leaves row colours untouched.
     */
    private int selectedTabPosition = -1;

    /**
     * Leaves titles null, so the adapter reports zero items until titles are supplied through the
     * other constructor.
     */
    public TabLayoutAdapter(Context context) {
        this.context = context;
    }

    public TabLayoutAdapter(Context context, onTabAdapterClick listener, String[] titles) {
        this.context = context;
        this.titles = titles;
        this.clickListener = listener;
    }

    public void setClickListener(onTabAdapterClick clickListener) {
        this.clickListener = clickListener;
    }

    public int getSelectedTabPosition() {
        return selectedTabPosition;
    }

    public void setSelectedTabPosition(int selectedTabPosition) {
        this.selectedTabPosition = selectedTabPosition;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title; LinearLayout line;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The row is inflated without a parent, so full-width, wrap-height params are set
            // here. FILL_PARENT has the same value as MATCH_PARENT.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
            title = (TextView)itemView.findViewById(R.id.title_tab);
            line = (LinearLayout)itemView.findViewById(R.id.line_tab);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating with a null root drops the layout params from the XML, and the holder supplies
        // its own instead.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.tab_layout, null));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.title.setText(titles[position]);
        if (selectedTabPosition >= 0 && selectedTabPosition < titles.length) {
            // The selected tab gets the selection colour, white text and a hidden underline. Other
            // tabs get the normal colour, the normal text colour and a visible line.
            if (selectedTabPosition == position) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.tab_selection_color));
                holder.title.setTextColor(Color.WHITE);
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.tab_color));
                holder.title.setTextColor(context.getResources().getColor(R.color.textColor));
                holder.line.setVisibility(View.VISIBLE);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap changes nothing, not even the stored selection.
                if (clickListener != null) {
                    selectedTabPosition = holder.getAdapterPosition();
                    clickListener.onClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles == null ? 0: titles.length;
    }

    public interface onTabAdapterClick {
        void onClick(int position);
    }
}
