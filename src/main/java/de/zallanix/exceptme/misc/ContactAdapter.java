/*
 * Feeds a RecyclerView from an in-memory list of Contact objects, and shows a single placeholder
 * row from the empty_view layout while that list is empty. Callers fill the list with add. Each
 * contact's stored when-mode and mode numbers are turned into display titles by looking them up in
 * value and title string arrays that are loaded once from resources. Every mutator calls
 * notifyDataSetChanged, so the whole list is rebound after each change.
 */
package de.zallanix.exceptme.misc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zallanix.exceptme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must differ from the type the base adapter returns for normal rows (0), so that the
     * placeholder gets its own holder.
     */
    private static final int EMPTY_VIEW = 10;

    private final ArrayList<Contact> contacts = new ArrayList<>();
    private final List<String> whenModeValues;
    private final List<String> whenMode;
    private final List<String> modeValues;
    private final List<String> mode;

    public ContactAdapter(Context context){
        // Each values array is read alongside its titles array: a value found at index i is shown
        // with the title at the same index i. The two arrays must therefore match in length and
        // order.
        whenModeValues = Arrays.asList(context.getResources().getStringArray(R.array.pref_list_when_mode_values));
        whenMode = Arrays.asList(context.getResources().getStringArray(R.array.pref_list_when_mode_titles));
        modeValues = Arrays.asList(context.getResources().getStringArray(R.array.pref_list_mode_values));
        mode = Arrays.asList(context.getResources().getStringArray(R.array.pref_list_mode_titles));
    }

    public void add(Contact contact){
        contacts.add(contact);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no contacts the list still reports one item, the placeholder; for example 0
        // contacts give 1, and 3 contacts give 3.
        return contacts.size() > 0 ? contacts.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return contacts.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Only real contact rows are bound. The placeholder is an EmptyViewHolder and is skipped,
        // so contacts.get is not reached for it.
        if (viewHolder instanceof ViewHolder) {
            ViewHolder cvh = (ViewHolder) viewHolder;

            cvh.setIndex(position);

            Contact mContact = contacts.get(position);
            final String name = mContact.getName();
 
            cvh.rlvName.setBackgroundColor(mContact.getColor());
            // The round badge shows the contact's color and the first character of its name.
            cvh.rlvName.setTitleText(String.valueOf(name.charAt(0)));

            cvh.tvName.setText(name);
            // The stored number is converted to a string and located in the values array, and its
            // index picks the display title.
            cvh.tvWhenMode.setText(whenMode.get(whenModeValues.indexOf(mContact.getWhenModeString())));
            cvh.tvMode.setText(mode.get(modeValues.indexOf(mContact.getModeString())));

            // Volume levels map to icons: 1–2 low, 3–5 medium, 6–7 high.
            switch (mContact.getVolume()) {
                case 1:
                case 2:
                    cvh.ivVolume.setImageResource(R.drawable.cic_volume_low);
                    break;
                case 3:
                case 4:
                case 5:
                    cvh.ivVolume.setImageResource(R.drawable.cic_volume_medium);
                    break;
                case 6:
                case 7:
                    cvh.ivVolume.setImageResource(R.drawable.cic_volume_high);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        View mView;

        if (viewType == EMPTY_VIEW) {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_view, viewGroup, false);
            holder = new EmptyViewHolder(mView);
        } else {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_list_item, viewGroup, false);
            holder = new ViewHolder(mView);
        }

        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set to the adapter position on every bind, so code holding the holder can learn through
         * getIndex which contact it shows.
         */
        private int index;
        final RoundedLetterView rlvName;
        final TextView tvName;
        final TextView tvWhenMode;
        final TextView tvMode;
        final ImageView ivVolume;

        public ViewHolder(View mView) {
            super(mView);

            rlvName = mView.findViewById(R.id.rlvName);
            tvName = mView.findViewById(R.id.tvName);
            tvWhenMode = mView.findViewById(R.id.tvWhenMode);
            tvMode = mView.findViewById(R.id.tvMode);
            ivVolume = mView.findViewById(R.id.ivVolume);
        }

        public int getIndex() {
            return index;
        }

        void setIndex(int index) {
            this.index = index;
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder{
        public EmptyViewHolder(View mView){super(mView);}
    }

    // Helper methods
    public void clear(){
        contacts.clear();
        notifyDataSetChanged();
    }

    public Contact getItem(int position){
        return contacts.get(position);
    }

    public void removeItem(int position){
        // Removing shifts all later contacts down by one position before the full refresh.
        contacts.remove(position);
        notifyDataSetChanged();
    }
}
