/*
 * Lets the user pick where to forward a message and hands that choice back through the activity
 * result. On open it builds a list of the local group and one-to-one IM conversations, one row per
 * peer id, and shows it in a ListView. Profiles for peers that are not in the friend cache are
 * fetched asynchronously and filled in later. Tapping a row asks for confirmation and returns the
 * conversation type and peer id. The friend, group and search buttons open other pickers, and an
 * OK result from any of them is relayed back with the original "data" extra copied in.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.entry.NormalConversation;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.sns.TIMFriendshipProxy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TransSendActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    View chooseFriend, chooseGroup;
    /**
     * Backing list shared by the adapter, the row click handler and the profile callbacks; a
     * ListView position indexes straight into it.
     */
    List<NormalConversation> normalConversationList = new LinkedList<>();
    ListView listView;
    Adapter adapter;

    /**
     * The caller must handle request code 1008; the "data" string is carried through unchanged and
     * comes back in every result this screen sets.
     */
    public static void startInstanceActivity(Activity activity, String data) {
        Intent intent = new Intent(activity, TransSendActivity.class);
        intent.putExtra("data", data);
        activity.startActivityForResult(intent, 1008);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_send);
        titleView = findViewById(R.id.title_view);
        chooseFriend = findViewById(R.id.choose_friend);
        chooseGroup = findViewById(R.id.choose_group);
        listView = findViewById(R.id.list_view);
        titleView.setTitle("选择转发对象");
        titleView.setBackListener(this);
        chooseGroup.setOnClickListener(this);
        chooseFriend.setOnClickListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Runs after the adapter is attached because this method and its profile callback both
        // call notifyDataSetChanged on it.
        getLocalConversation();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                DialogUtil.showHint(TransSendActivity.this, "确认发送到该聊天吗", new BaseHintDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        // Reuses the launching intent as the result, so the original "data" extra
                        // travels back beside type and id without being copied.
                        Intent intent = getIntent();
                        NormalConversation normalConversation = normalConversationList.get(position);
                        intent.putExtra("type", normalConversation.getTimConversation().getType());
                        intent.putExtra("id", normalConversation.getTimConversation().getPeer());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, null);

            }
        });
        titleView.setRight1(R.drawable.ic_search_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchMyFriendActivity.startInstanceActivity(TransSendActivity.this, 1013);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the friend picker (1011), the group picker (1012) or the search
        // screen (1013) are relayed; a cancelled sub-picker leaves this screen open. The
        // sub-picker's intent becomes the result, with "data" added so the caller reads the same
        // key whichever route was taken.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1011 || requestCode == 1012 || requestCode == 1013)) {
            data.putExtra("data", getIntent().getStringExtra("data"));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_friend:
                AddMemberActivity.startInstanceActivity(this, 1011, null);
                break;
            case R.id.choose_group:
                MyGroupActivity.startInstanceActivity(this, 1012);
                break;
            case R.id.back_:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Reads normalConversationList live on every call; getItem and getItemId both return the
     * position, and the row click handler looks the conversation up by that position.
     */
    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return normalConversationList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.name.setText(normalConversationList.get(position).getName());
            // One-to-one conversations load with the person avatar options; any other type uses
            // the group avatar options.
            if (normalConversationList.get(position).getTimConversation().getType() == TIMConversationType.C2C) {
                Glide.with(parent.getContext()).load(normalConversationList.get(position).getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
            } else {
                Glide.with(parent.getContext()).load(normalConversationList.get(position).getFaceUrl()).apply(GlideOption.getGroupAvatarOpt()).into(holder.avatar);
            }
            // Hides the divider under the last row only; with 3 items, rows 0 and 1 show it and
            // row 2 does not.
            holder.line.setVisibility(position == normalConversationList.size() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    class Holder {

        TextView name;
        ImageView avatar;
        View line;

        public Holder(View root) {
            name = root.findViewById(R.id.name);
            avatar = root.findViewById(R.id.img);
            line = root.findViewById(R.id.blank);
        }
    }

    /**
     * Rebuilds the list from the SDK's local conversations, keeping only Group and C2C types. For
     * each one it reads recent messages (10 for a group, 1 for C2C) to set the last custom
     * message. It also collects C2C peers that the friend cache does not know. Those peers are
     * then resolved by getStranger, and the adapter is refreshed.
     */
    private void getLocalConversation() {
        normalConversationList.clear();
        List<TIMConversation> list = TIMManagerExt.getInstance().getConversationList();
        MyLog.d("im", "本地会话" + list.size());
        List<String> stranger = new ArrayList<>();
        for (TIMConversation conversation : list) {
            if (conversation.getType() == TIMConversationType.Group || conversation.getType() == TIMConversationType.C2C) {
                // Looking up by peer id keeps one row per peer; if the SDK lists a peer twice, the
                // existing entry is reused and only its message data is updated.
                NormalConversation normalConversation = getConversationById(conversation.getPeer());
                if (normalConversation == null) {
                    normalConversation = new NormalConversation(conversation);
                    normalConversationList.add(normalConversation);
                }
                if (conversation.getType() != TIMConversationType.System) {
                    TIMConversationExt conversationExt = new TIMConversationExt(conversation);
                    List<TIMMessage> timMessages;
                    if (conversation.getType() == TIMConversationType.Group) {
                        timMessages = conversationExt.getLastMsgs(10);
                    } else {
                        timMessages = conversationExt.getLastMsgs(1);
                    }
                    for (TIMMessage timMessage : timMessages) {
                        // Only the first element of each message is checked, and the loop stops at
                        // the first custom message in the returned order.
                        if (timMessage.getElement(0).getType() == TIMElemType.Custom) {
                            normalConversation.setLastMessage(new CustomMessage(timMessage));
                            break;
                        }
                    }
                    if (conversation.getType() == TIMConversationType.C2C) {
                        List<String> ids = new ArrayList<>();
                        ids.add(conversation.getPeer());
                        // A null or empty friend-cache result marks this peer as a stranger whose
                        // profile must be fetched.
                        List<TIMUserProfile> tmpList = TIMFriendshipProxy.getInstance().getFriendsById(ids);
                        if (tmpList == null || tmpList.size() == 0) {
                            stranger.add(conversation.getPeer());
                        }
                    }
                }
            }
        }
        getStranger(stranger);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan by peer id that returns null when no row matches. Because it runs once per
     * conversation, building the list costs time quadratic in the number of conversations.
     */
    private NormalConversation getConversationById(String id) {
        for (NormalConversation conversation : normalConversationList) {
            if (conversation.getTimConversation().getPeer().equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Works in two stages. First it asks the friend cache again for all ids, attaches any profiles
     * found and removes those ids. Then it requests the remaining ids from the server
     * asynchronously. onError leaves the rows as they are.
     */
    private void getStranger(List<String> ids) {
        List<TIMUserProfile> timUserProfiles = TIMFriendshipProxy.getInstance().getFriendsById(ids);
        if (timUserProfiles != null) {
            for (TIMUserProfile res : timUserProfiles) {
                NormalConversation normalConversation = getConversationById(res.getIdentifier());
                if (normalConversation != null) {
                    // Removing a resolved id narrows the server request to the peers the cache
                    // could not answer.
                    ids.remove(res.getIdentifier());
                    normalConversation.setImUser(new IMUser(res));
                }
            }
            adapter.notifyDataSetChanged();
        }
        TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int i, String s) {

            }


            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                // Profiles are matched by identifier against the current list, so a profile for a
                // peer that has no row is dropped.
                for (TIMUserProfile res : timUserProfiles) {
                    NormalConversation normalConversation = getConversationById(res.getIdentifier());
                    if (normalConversation != null) {
                        normalConversation.setImUser(new IMUser(res));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
