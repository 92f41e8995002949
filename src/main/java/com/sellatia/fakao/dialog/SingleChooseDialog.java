/*
 * Shows a bottom sheet where the user picks one string from an array and confirms with ok. The
 * constructor builds the sheet, sizes the list to two thirds of the screen width and sets an inner
 * Adapter over the same array. A tap updates the shared choosePosition, the chosen-text label and
 * the row highlight. Ok passes choosePosition to OnOKClickListener and closes the sheet, and
 * setChoosePosition can preselect an entry after construction.
 */
package com.sellatia.fakao.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;

public class SingleChooseDialog extends BottomSheetDialog {
    private TextView cancel, ok, title,chooseContent;
    private ListView listView;

    private OnOKClickListener onOKClickListener;

    private FrameLayout listLayout;

    String[] contents;
    /**
     * Selected index; it stays -1 until a row is tapped or setChoosePosition is called, so the ok
     * listener can receive -1.
     */
    private int choosePosition=-1;

    private Adapter adapter;

    public SingleChooseDialog(@NonNull Context context, String _title, String[] content, OnOKClickListener listener) {
        super(context);

        this.onOKClickListener=listener;

        this.contents =content;

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_single_choose, null);
        setContentView(v);
        View sheet = getDelegate().findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(sheet);


        // Expansion waits for a layout pass so the sheet has a height to expand to.
        v.post(new Runnable() {
            public void run() {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding closes the dialog and resets the state to collapsed, while any drag is
                // pushed back to expanded.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    SingleChooseDialog.this.dismiss();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        cancel = v.findViewById(R.id.cancel);
        ok = v.findViewById(R.id.ok);
        title = v.findViewById(R.id.title);
        chooseContent = v.findViewById(R.id.choose_content);
        listLayout = v.findViewById(R.id.list_layout);
        listView = v.findViewById(R.id.list_view);
        // List height is two thirds of the screen width, multiplied before dividing so integer
        // math keeps precision; a 1080 px width gives 720 px.
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtil.getScreenWidth(context)*2/3);
        listLayout.setLayoutParams(params);

        title.setText(_title);

        adapter =new Adapter(contents);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One tap updates the index, the label above the list and, through
                // notifyDataSetChanged, the row highlight.
                choosePosition=position;
                chooseContent.setText(contents[position]);
                adapter.notifyDataSetChanged();

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ok reports the index rather than the string, and the listener passed to the
                // constructor must be non-null.
                onOKClickListener.onClick(choosePosition);
                dismiss();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleChooseDialog.this.dismiss();
            }
        });
    }
    public void setChoosePosition(int choosePosition) {
        // Out-of-range input falls back to 0: with three entries, 5 or -1 both select the first.
        // The array needs at least one entry for contents[0] to exist.
        this.choosePosition = (choosePosition<0||choosePosition>=contents.length)?0:choosePosition;
        chooseContent.setText(contents[this.choosePosition]);
        adapter.notifyDataSetChanged();

    }

    public interface OnOKClickListener{
        void onClick(int position);
    }


    /**
     * Keeps its own reference to the array passed in and reads the outer choosePosition to decide
     * which row to highlight.
     */
    class Adapter extends BaseAdapter {

        String[] contents;

        public Adapter(String[] contents) {
            this.contents = contents;
        }

        @Override
        public int getCount() {
            return contents.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself and getItemId is always 0; the click handler
            // works from the position alone.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled, and the Holder kept in the view tag avoids repeating findViewById
            // on reuse.
            if(convertView==null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_choose,parent,false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }
            holder.content.setText(contents[position]);
            // Every branch sets both the background and the icon, so a recycled row never keeps a
            // previous row's highlight.
            if(choosePosition ==position){
                holder.content.setBackgroundColor(Color.WHITE);
                holder.rightIc.setVisibility(View.VISIBLE);
            }else {
                holder.content.setBackgroundColor(0);
                holder.rightIc.setVisibility(View.GONE);
            }
            // The first row gets 12 dp of top padding and the last row 12 dp of bottom padding.
            // With a single entry, position 0 takes the first branch, so only the top padding
            // applies.
            if(position ==0){
                convertView.setPadding(0, DeviceUtil.dp2px(getContext(),12),0,0);
            }else if(position ==contents.length-1){
                convertView.setPadding(0, 0,0, DeviceUtil.dp2px(getContext(),12 ));
            }else {
                convertView.setPadding(0, 0,0, 0);
            }
            return convertView;
        }

    }

    class Holder {
        TextView content;
        ImageView rightIc;

        public Holder(View root) {
            content = (TextView) root.findViewById(R.id.content);
            rightIc = (ImageView) root.findViewById(R.id.right_ic);

        }
    }
}
