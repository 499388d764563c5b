/*
 * Binds a list of state names to rows that each show a name and a tick mark, ticking the row equal
 * to selectedState. A view holder stored in the view's tag lets rows be recycled. Each bind resets
 * tick visibility and bottom padding, so a reused row does not keep another row's look.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.brirato.R;

import java.util.ArrayList;

public class SelectStateAdapter extends ArrayAdapter<String> {

    public LayoutInflater inflater;
    public int itemPadding;
    public int bottomPadding;
    /**
     * Compared with equals against each item; while it is null, no row is ticked.
     */
    public String selectedState;

    public SelectStateAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);

        inflater = LayoutInflater.from(context);
        itemPadding =context.getResources().getDimensionPixelOffset(R.dimen.list_item_padding);
        bottomPadding = context.getResources().getDimensionPixelOffset(R.dimen.bottom_padding_above_logo);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StateViewHolder holder;

        if (convertView == null) {
            holder = new StateViewHolder();

            convertView = inflater.inflate(R.layout.app_select_state_list_item, null);

            holder.nameText = (TextView) convertView.findViewById(R.id.id_state_name_text);
            holder.tickImage = (ImageView) convertView.findViewById(R.id.id_tick_image);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries its holder, so the findViewById lookups are skipped.
            holder = (StateViewHolder) convertView.getTag();
        }

        if (getItem(position) != null) {
            holder.nameText.setText(getItem(position));
        }

        holder.tickImage.setVisibility(View.INVISIBLE);

        if (getItem(position).equals(selectedState) ) {
            holder.tickImage.setVisibility(View.VISIBLE);
        }

        // Reset to normal padding first, because a recycled row may have been the last row and
        // still carry the larger padding.
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), itemPadding);

        // The last row gets extra bottom padding so it clears the logo
        if (position == getCount()-1 && getCount()>1) {
            // With 5 items only position 4 gets bottomPadding. A one-item list keeps itemPadding
            // because getCount() must exceed 1.
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), bottomPadding);
        }
        return convertView;
    }

    private class StateViewHolder {
        public TextView nameText;
        public ImageView tickImage;
    }

}
