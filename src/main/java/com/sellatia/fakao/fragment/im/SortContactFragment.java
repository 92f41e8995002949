/*
 * Shows the friend list shared with IMFragment as a contact list grouped by first letter, with
 * avatars and nicknames, and lets the host switch it into a select mode. While showSiliao is off,
 * tapping a row opens a one-to-one chat and tapping the avatar opens a name card. While it is on,
 * check boxes appear and the choices are kept in checkMap. Each change to the selection rebinds
 * the whole list and calls refreshAll on the hosting ContactActivity. The rows are redrawn on each
 * resume and when a local broadcast reports that friends have finished loading.
 */
package com.sellatia.fakao.fragment.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.im.ChatActivity;
import com.sellatia.fakao.activity.im.ContactActivity;
import com.sellatia.fakao.activity.im.NameCardActivity;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.TitleItemDecoration;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMUserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortContactFragment extends BaseFragment {
    RecyclerView recyclerView;
    Adapter adapter;
    /**
     * This is the same list object as IMFragment.friendList, not a copy, so changes made there
     * show up here after notifyDataSetChanged without reassigning the field.
     */
    List<IMUser> imUserList;
    TitleItemDecoration titleItemDecoration;
    boolean showSiliao;
    LinearLayoutManager manager;
    /**
     * Selected contacts, keyed by id with the id as the value; a key counts as checked only while
     * its value is non-empty.
     */
    Map<String, String> checkMap = new HashMap<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is shared with IMFragment, so once friends have been fetched a redraw is
            // all that is needed.
            if ("com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE".equals(intent.getAction())) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sort_contact, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        imUserList = IMFragment.friendList;
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        titleItemDecoration=new TitleItemDecoration(getActivity(),imUserList);
        recyclerView.addItemDecoration(titleItemDecoration);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE");
        // The receiver is registered here and removed in onDestroy, so it only fires while this
        // fragment exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Entering select mode starts from an empty selection, and the full rebind shows every check
     * box.
     */
    public void showSiliao() {
        showSiliao = true;
        checkMap.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaving select mode drops the selection and hides the check boxes in the same rebind.
     */
    public void hideSiliao() {
        showSiliao = false;
        checkMap.clear();
        adapter.notifyDataSetChanged();
    }

    public Map<String, String> getCheckMap() {
        return checkMap;
    }

    /**
     * Toggles select-all: when every contact is already checked the selection is cleared,
     * otherwise every account is added. With 3 contacts and 3 checked the map empties; with 2 of 3
     * checked, all 3 end up checked. An empty list never counts as all checked, so it falls
     * through to a loop that adds nothing.
     */
    public void chooseAll() {
        if (checkMap.size() == imUserList.size() && checkMap.size() > 0) {
            checkMap.clear();
        } else {
            for (IMUser imUser : imUserList) {
                checkMap.put(imUser.getAccount(), imUser.getAccount());
            }
        }
        adapter.notifyDataSetChanged();
        // getActivity returns null once the fragment is detached; otherwise the host is cast to
        // ContactActivity so it can react to the new selection.
        if (getActivity() != null) {
            ((ContactActivity) getActivity()).refreshAll();
        }
    }

    public boolean isShowSiliao() {
        return showSiliao;
    }

    class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.item_contact, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final TIMUserProfile userProfile = imUserList.get(position).getUserProfile();
            holder.name.setText(userProfile.getNickName());
            Glide.with(getActivity()).load(imUserList.get(position).getUserProfile().getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.img);
            // The divider shows only when the next row has the same first letter, so it is hidden
            // at the end of each letter group and on the last row. With letters A, A, B, row 0
            // shows it and rows 1 and 2 hide it.
            if (position < getItemCount() - 1 && imUserList.get(position).getFirstLetter().equals(imUserList.get(position + 1).getFirstLetter())) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode, row taps do nothing and only the check box reacts.
                    if (!showSiliao){
                        ChatActivity.startInstanceActivity(getActivity(), TIMConversationType.C2C, userProfile.getIdentifier(),userProfile.getNickName(),userProfile.getFaceUrl());
                    }
                }
            });

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showSiliao) {
                        NameCardActivity.startInstanceActivity(getActivity(), userProfile.getIdentifier(), null,true);
                    }
                }
            });

            holder.check.setVisibility(showSiliao ? View.VISIBLE : View.GONE);
            // The icon follows checkMap, so a rebind restores the right state on recycled views.
            if (!TextUtils.isEmpty(checkMap.get(userProfile.getIdentifier()))) {
                holder.check.setImageResource(R.drawable.check_ic_p);
            } else {
                holder.check.setImageResource(R.drawable.check_ic_n);
            }
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles this contact: an absent or empty entry becomes checked, and
                    // a present one is removed.
                    if (TextUtils.isEmpty(checkMap.get(userProfile.getIdentifier()))) {
                        checkMap.put(userProfile.getIdentifier(), userProfile.getIdentifier());
                    } else {
                        checkMap.remove(userProfile.getIdentifier());
                    }
                    // Rebinds every row rather than one so that all check icons match checkMap,
                    // then lets the host refresh.
                    notifyDataSetChanged();
                    if (getActivity() != null) {
                        ((ContactActivity) getActivity()).refreshAll();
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
            // With rows starting A and C, the letter "B" skips A because 'A' sorts below 'B', then
            // returns 1 at C. For "#" the ordering test is off, so only a row whose letter equals
            // "#" is returned.
            int target = letter.charAt(0);
            for (int i = 0; i < getItemCount(); i++) {
                String sortStr = imUserList.get(i).getFirstLetter();
                if(letter.equalsIgnoreCase(sortStr)){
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
        // Puts the first row of that letter's section at the very top of the list.
        manager.scrollToPositionWithOffset(adapter.getPositionForSection(letter),0);
    }

    /**
     * The null checks let this be called before onCreateView has built the decoration and adapter.
     */
    public void showDrawColor(boolean shouldDrawColor){
        if (titleItemDecoration!=null){
            titleItemDecoration.setShouldDarwColor(shouldDrawColor);
        }
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

}
