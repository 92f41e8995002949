/*
 * Provides a programmatic ListView of BaseAddress entries with single-selection highlighting and
 * alphabetical group headers. The constructor takes the list and a click listener and installs an
 * inner BaseAdapter that renders item_city rows through a view holder. A tap stores the position,
 * redraws the list so only that row shows white with its check mark, and then reports the address
 * to the listener. A row's header letter is shown only when it differs from the previous row's, so
 * the list is expected to be sorted by header character.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.BaseAddress;

import java.util.List;

public class CityListView extends ListView {

    List<BaseAddress> baseAddressList;
    Adapter adapter;
    /**
     * -1 means no row is selected. Otherwise it holds the adapter position of the highlighted row.
     */
    int checkPosition = -1;
    /**
     * Invoked on every row tap without a null check, so it must be supplied to the constructor.
     */
    OnCityClickListener listener;
    String lastChar;

    public CityListView(Context context, List<BaseAddress> baseAddressList,OnCityClickListener listener) {
        super(context);
        this.setDivider(null);
        this.setDividerHeight(0);
        setBackgroundColor(ContextCompat.getColor(getContext(),R.color.background_gray2));
        this.listener = listener;
        this.baseAddressList = baseAddressList;
        adapter = new Adapter();
        setAdapter(adapter);
    }

    public int getCheckPosition() {
        return checkPosition;
    }

    /**
     * Triggers a full adapter refresh so the old row loses its highlight and the new row gains it.
     */
    public void setCheckPosition(int checkPosition) {
        this.checkPosition = checkPosition;
        adapter.notifyDataSetChanged();
    }

    class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            return baseAddressList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the BaseAddress. Callers get the address through
            // the click listener instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_city,parent,false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }
            // Both branches set the background and the check mark, because recycled rows may still
            // carry the previous row's highlight.
            if (checkPosition == position){
                convertView.setBackgroundColor(Color.WHITE);
                holder.check.setVisibility(VISIBLE);
            }else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.check.setVisibility(GONE);
            }

            holder.name.setText(baseAddressList.get(position).getName());

            // The header character is compared case-insensitively with the previous row. For
            // example, "b" after "B" gives INVISIBLE, which hides the letter but keeps its space
            // so names stay aligned.
            if (position >0 && baseAddressList.get(position-1).getHeaderChar().equalsIgnoreCase(baseAddressList.get(position).getHeaderChar())){
                holder.headerChar.setVisibility(INVISIBLE);
            }else {
                lastChar = baseAddressList.get(position).getHeaderChar();
                holder.headerChar.setText(lastChar);
                holder.headerChar.setVisibility(VISIBLE);
            }

            // The listener is reattached on every bind because a recycled row now stands for a
            // different position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCheckPosition(position);
                    listener.onClick(baseAddressList.get(position));
                }
            });
            return convertView;
        }
    }

    class Holder {

        public Holder(View convertView) {
            name = (TextView)convertView.findViewById(R.id.name);
            headerChar = (TextView)convertView.findViewById(R.id.header_char);
            check = convertView.findViewById(R.id.check);
        }

        TextView name;
        TextView headerChar;
        View check;
    }

    public interface OnCityClickListener{
        void onClick(BaseAddress address);
    }

}
