/*
 * Builds a selectable friend list for picking members, leaving out the ids passed in as forbidIds,
 * with a letter strip beside it for jumping to a section. Friends are copied from
 * IMFragment.friendList into a new list after filtering, and an empty view appears when none are
 * left. Touching the strip maps the finger's height to a letter, shows that letter in a bubble
 * beside the finger and scrolls the list to its section. Check boxes fill checkMap up to 500
 * entries, and row taps go to the host when it is an AddMemberActivity.
 */
package com.sellatia.fakao.fragment.im;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.im.AddMemberActivity;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleItemDecoration;
import com.tencent.imsdk.TIMUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortFragmentFragment extends BaseFragment {
    RecyclerView recyclerView;
    Adapter adapter;
    List<IMUser> imUserList;
    LinearLayoutManager manager;
    TitleItemDecoration titleItemDecoration;

    /**
     * seek is the letter strip and currentLetter the floating bubble that shows the touched
     * letter.
     */
    TextView seek,currentLetter;
    int totalLetterNum;
    /**
     * Height of the strip in pixels, read after layout; touch positions and bubble positions are
     * both scaled by it.
     */
    int totalHeight;
    /**
     * Index into allLetters of the letter under the finger, kept between touch events so
     * showLetter can read it.
     */
    int currentPosition;
    String[] allLetters;
    Map<String, String> checkMap = new HashMap<>();
    EmptyView emptyView;

    ArrayList<String> forbidIds;

    boolean showMulti;
    /**
     * The arguments go into a bundle so they survive when the fragment is re-created; onCreateView
     * reads them back under the same keys.
     */
    public static SortFragmentFragment getInstance(ArrayList<String> forbidIds,boolean showMulti) {
        SortFragmentFragment fragment = new SortFragmentFragment();
        Bundle b = new Bundle();
        b.putStringArrayList("forbidIds", forbidIds);
        b.putBoolean("showMulti", showMulti);
        fragment.setArguments(b);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sort, container, false);
        forbidIds = getArguments().getStringArrayList("forbidIds");
        // Defaults to true when the key is missing.
        showMulti=getArguments().getBoolean("showMulti",true);
        seek = root.findViewById(R.id.seek);
        currentLetter=root.findViewById(R.id.current_letter);

        recyclerView = root.findViewById(R.id.recycler_view);
        emptyView=root.findViewById(R.id.empty_view);
        emptyView.setEmpty("暂无可选好友");
        allLetters = getResources().getStringArray(R.array.allLetters);
        // One slot per letter, matching the strip's one letter per line; the touch-to-letter
        // mapping below is still clamped to the last letter.
        totalLetterNum = allLetters.length;
        // Builds the strip text with one letter per line, so each letter gets an equal share of
        // the strip's height.
        for (String letter : allLetters) {
            if (TextUtils.isEmpty(seek.getText())) {
                seek.setText(letter);
            } else {
                seek.append("\n" + letter);
            }
        }

        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // Filling a new list means that leaving out forbidden ids never touches the shared friend
        // list.
        imUserList = new ArrayList<>();
        for (IMUser imUser : IMFragment.friendList) {
            if (forbidIds != null && forbidIds.contains(imUser.getAccount())) {
                continue;
            }
            imUserList.add(imUser);
        }
        emptyView.setVisibility(imUserList.size()==0 ? View.VISIBLE : View.GONE);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        titleItemDecoration = new TitleItemDecoration(getActivity(), imUserList);
        recyclerView.addItemDecoration(titleItemDecoration);
        // Must run after the adapter and decoration exist, since showDrawColor uses both without
        // checks.
        showDrawColor(true);
        // The strip has no height until it has been laid out, so the measurement is queued to run
        // after layout.
        seek.post(new Runnable() {
            @Override
            public void run() {
                totalHeight = seek.getHeight();
            }
        });

        currentLetter.setVisibility(View.INVISIBLE);
        seek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Clamps y into the range 0 to totalHeight - 1 so that a finger dragged past
                    // either end stays on the first or last letter.
                    float f = event.getY() >= totalHeight ? totalHeight - 1 : event.getY();
                    f = f < 0 ? 0 : f;
                    // Scales y to a letter index: with 27 letters on a 540 px strip, y = 100 gives
                    // 27 * 100 / 540 = 5, the sixth letter.
                    int position = (int) (totalLetterNum * f / totalHeight);
                    if (position != currentPosition) {
                        currentPosition = position;
                    }
                    // Any index past the end maps to the last letter.
                    if (currentPosition >= allLetters.length) {
                        currentPosition = allLetters.length - 1;
                    }

                    showLetter(true);
                    showCurrentLetter(allLetters[currentPosition]);

                } else if(event.getAction()==MotionEvent.ACTION_UP){
                    showLetter(false);
                }
                // Returning true consumes the down event, so the strip keeps receiving the move
                // and up events of the same gesture.
                return true;
            }
        });
        return root;
    }

    public Map<String, String> getCheckMap() {
        return checkMap;
    }

    /**
     * Places the bubble level with the current letter by calling layout directly. With a 540 px
     * strip and 27 letters, step is 20 and baseTop is 10, so letter 5 gets its top at 5 * 20 + 10
     * = 110.
     */
    private void showLetter(boolean visible) {
        if (visible) {
            int step = totalHeight / totalLetterNum;
            int baseTop = step / 2;
            String letter = allLetters[currentPosition];
            currentLetter.setText(letter);
            currentLetter.layout(currentLetter.getLeft(), (currentPosition * step) + baseTop, currentLetter.getRight(), currentLetter.getHeight() + baseTop + (currentPosition * step));
            currentLetter.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bubble's size, which the next layout call
            // reuses through getHeight.
            currentLetter.setVisibility(View.INVISIBLE);
        }
    }

    class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            holder.check.setVisibility(View.VISIBLE);
            holder.name.setText(imUserList.get(position).getUserProfile().getNickName());
            Glide.with(getActivity()).load(imUserList.get(position).getUserProfile().getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.img);
            // The divider shows only between rows with the same first letter, so it is hidden at
            // the end of each group and on the last row.
            if (position < getItemCount() - 1 && imUserList.get(position).getFirstLetter().equals(imUserList.get(position + 1).getFirstLetter())) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }

            final TIMUserProfile user = imUserList.get(position).getUserProfile();
            // showMulti decides whether check boxes appear at all.
            if (showMulti){
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(checkMap.get(user.getIdentifier()))) {
                holder.check.setImageResource(R.drawable.check_ic_n);
            } else {
                holder.check.setImageResource(R.drawable.check_ic_p);
            }
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(checkMap.get(user.getIdentifier()))) {
                        // Adding is refused with a toast once 500 contacts are checked; unchecking
                        // is always allowed.
                        if (checkMap.size() >= 500) {
                            MyApplication.getMyApplication().toast("超过人数上限",Toast.LENGTH_SHORT);
                            return;
                        }
                        checkMap.put(user.getIdentifier(), user.getIdentifier());
                    } else {
                        checkMap.remove(user.getIdentifier());
                    }
                    notifyDataSetChanged();
                }
            });


            // Row taps go to the host only when it is an AddMemberActivity; the position used is
            // the one captured when the row was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof AddMemberActivity){
                        ((AddMemberActivity)getActivity()).onFriendClick(imUserList.get(position).getUserProfile());
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return imUserList.size();
        }

        // First position whose letter matches or sorts after the given letter, -1 if none
        public int getPositionForSection(String letter) {
            // With rows starting A and C, the letter "B" returns 1 at C. A "#" matches only a row
            // whose letter is "#", and otherwise the result is -1.
            int target = letter.charAt(0);
            for (int i = 0; i < getItemCount(); i++) {
                String sortStr = imUserList.get(i).getFirstLetter();
                if (letter.equalsIgnoreCase(sortStr)) {
                    return i;
                }
                int tmp = sortStr.charAt(0);
                if (tmp >= target && !letter.equalsIgnoreCase("#")) {
                    return i;
                }
            }
            return -1;
        }

    }

    class Holder extends RecyclerView.ViewHolder {
        TextView name;
        View line;
        ImageView img, check;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            line = itemView.findViewById(R.id.blank);
            img = itemView.findViewById(R.id.img);
            check = itemView.findViewById(R.id.check);
        }
    }

    public void showCurrentLetter(String letter) {
        // Puts the first row of the touched letter's section at the very top of the list.
        manager.scrollToPositionWithOffset(adapter.getPositionForSection(letter),0);
    }

    public void showDrawColor(boolean shouldDrawColor){
        // There are no null checks here, so this may be called only after onCreateView has created
        // the decoration and the adapter.
        titleItemDecoration.setShouldDarwColor(shouldDrawColor);
        adapter.notifyDataSetChanged();
    }

}
