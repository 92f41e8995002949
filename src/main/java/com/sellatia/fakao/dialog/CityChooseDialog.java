/*
 * Shows a bottom sheet for picking a three-level address (province, city, district). Each level is
 * a list page in a ViewPager, with a matching tab above it. The address tree is fetched once over
 * Retrofit into a static list shared by every instance, so showDialog only calls the network while
 * that list is null and otherwise shows straight away. Pages are built on demand by generateView:
 * picking an entry drops the deeper pages, builds the next page from the entry's children and
 * moves the pager to it, and refreshTitle then rewrites every tab label. OK hands the three picks
 * to the listener only when all three are set.
 */
package com.sellatia.fakao.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.SimpleViewPagerAdapter;
import com.sellatia.fakao.entry.BaseAddress;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.CityListView;
import com.sellatia.fakao.widget.RemindDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CityChooseDialog extends BottomSheetDialog {
    private String TAG = "CityChooseDialog";
    private TextView cancel,ok;
    private OnOkCLickListener onOkCLickListener;
    /**
     * Static, so the tree parsed by one dialog is reused by every later instance; it stays null
     * until a response arrives with code 0 and non-empty data.
     */
    private static List<BaseAddress> baseAddressList;
    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Pages behind the pager in level order (index 0 provinces, 1 cities, 2 districts); its size
     * is the number of levels that can currently be reached.
     */
    private List<View> viewList;
    private SimpleViewPagerAdapter viewPagerAdapter;
    Activity context;
    private CityListView cityListView1;
    private CityListView cityListView2;
    private CityListView cityListView3;
    private RemindDialog remindDialog;
    /**
     * The pending address request, kept so that a new request, dismissing the loading dialog or
     * dismissing this sheet can cancel it.
     */
    private Call<BaseResponse> getProvince;
    /**
     * Set by setDefaultProvince and cleared by the first show that builds the pages, so the
     * defaults are applied only once.
     */
    private boolean showDefault;
    private String defaultProvince;
    private String defaultCity;
    private String defaultDistrict;

    public CityChooseDialog(@NonNull Activity mContext, OnOkCLickListener onOkCLickListener) {
        super(mContext);
        context = mContext;
        this.onOkCLickListener = onOkCLickListener;
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_city_choose, null);
        setContentView(v);
        cancel = (TextView) v.findViewById(R.id.cancel);
        ok = (TextView) v.findViewById(R.id.ok);
        pager = (ViewPager) v.findViewById(R.id.pager);
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        // Makes the pager as tall as the screen is wide, which gives a square list area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.getScreenWidth(context));
        pager.setLayoutParams(params);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run from the top level down, so only the first missing level is
                // reported.
                if (selectedProvince==null) MyApplication.getMyApplication().toast("请选择省份",Toast.LENGTH_SHORT);
                else if (selectedCity==null) MyApplication.getMyApplication().toast("请选择城市",Toast.LENGTH_SHORT);
                else if (selectedDistrict==null) MyApplication.getMyApplication().toast("请选择区县",Toast.LENGTH_SHORT);
                else {
                    onOkCLickListener.onClick(selectedProvince,selectedCity,selectedDistrict);
                    dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        viewList = new ArrayList<>();
        viewPagerAdapter = new SimpleViewPagerAdapter(viewList);
        pager.setAdapter(viewPagerAdapter);
        // With autoRefresh set to true, the tabs are rebuilt from the adapter on every
        // notifyDataSetChanged and lose their custom views, which is why refreshTitle runs again
        // after each change to viewList.
        tabLayout.setupWithViewPager(pager,true);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's text grows to 16sp and the unselected tabs drop to 14sp, the
                // same sizes refreshTitle applies.
                pager.setCurrentItem(tab.getPosition());
                View view = tab.getCustomView();
                if (view instanceof TextView){
                    ((TextView) view).setTextSize(16);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView){
                    ((TextView) view).setTextSize(14);
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        remindDialog = new RemindDialog(context);
        remindDialog.setCanceledOnTouchOutside(false);
        // The loading dialog cannot be closed by touching outside it; closing it any other way
        // cancels the pending address request.
        remindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getProvince!=null) getProvince.cancel();
            }
        });
    }

    /**
     * Takes effect only if called before the first show that builds the pages; each name is
     * matched against its level ignoring case.
     */
    public void setDefaultProvince(String defaultProvince, String defaultCity, String defaultDistrict) {
        this.showDefault = true;
        this.defaultProvince = defaultProvince;
        this.defaultCity = defaultCity;
        this.defaultDistrict = defaultDistrict;
    }

    /**
     * The current pick at each level; choosing a higher level resets the lower ones to null.
     */
    BaseAddress selectedProvince,selectedCity,selectedDistrict;
    /**
     * Inflates a tab label. The 16sp size is applied only when position equals the pager's current
     * item; refreshTitle always passes 0 and then sets the size itself.
     */
    private View getTabView(String title, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tab, tabLayout,false);
        TextView textView = (TextView) view.findViewById(R.id.tab_item_textview);
        textView.setText(title);
        if (position==pager.getCurrentItem()){
            textView.setTextSize(16);
        }
        return view;
    }

    /**
     * When the cache is empty this starts the fetch instead, and the response handler calls show
     * once the data arrives.
     */
    public void showDialog(){
        if (baseAddressList==null) getProvince();
        else show();
    }

    @Override
    public void show() {
        // Pages are built only on the first show; later shows keep the existing pages and
        // selections.
        if (viewList.size()==0){
            generateView(1,baseAddressList);
            // Walks the tree level by level. Example: a default province and city that match, with
            // a district that does not, build all three pages. Province and city are checked and
            // the district is left unchecked.
            if (showDefault){
                showDefault = false;
                if (!TextUtils.isEmpty(defaultProvince)){
                    for (int i = 0; i < baseAddressList.size(); i++) {
                        BaseAddress baseAddress = baseAddressList.get(i);
                        if (defaultProvince.equalsIgnoreCase(baseAddress.getName())){
                            selectedProvince = baseAddress;
                            cityListView1.setCheckPosition(i);
                            generateView(2,baseAddress.getChild());
                            if (!TextUtils.isEmpty(defaultCity)){
                                for (int i1 = 0; i1 < baseAddress.getChild().size(); i1++) {
                                    BaseAddress baseAddress2 = baseAddress.getChild().get(i1);
                                    if (defaultCity.equalsIgnoreCase(baseAddress2.getName())){
                                        selectedCity = baseAddress2;
                                        cityListView2.setCheckPosition(i1);
                                        generateView(3,baseAddress2.getChild());

                                        if (!TextUtils.isEmpty(defaultDistrict)){
                                            for (int i2 = 0; i2 < baseAddress2.getChild().size(); i2++) {
                                                BaseAddress baseAddress3 = baseAddress2.getChild().get(i2);
                                                if (defaultDistrict.equalsIgnoreCase(baseAddress3.getName())){
                                                    selectedDistrict = baseAddress3;
                                                    cityListView3.setCheckPosition(i2);
                                                    break;
                                                }
                                            }
                                        }
                                        // Only the first city that matches is used; if no city
                                        // matches, only two pages are built.
                                        break;
                                    }
                                }
                            }
                            // Only the first province that matches is used; if no province
                            // matches, the province page stays unchecked and is the only page.
                            break;
                        }
                    }
                }
            }
            viewPagerAdapter.notifyDataSetChanged();
            // Moves to the deepest page built, e.g. index 2 when the default city matched.
            pager.setCurrentItem(viewList.size()-1);
            refreshTitle();
        }
        // Shows the window only while the owning activity is neither finishing nor destroyed.
        if (context!=null&&!context.isFinishing()&&!context.isDestroyed()){
            super.show();
            View bottomSheet = getDelegate().findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // The expand call is posted so that it runs after the newly shown sheet has been
                // attached and laid out.
                bottomSheet.post(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // When swiped hidden, the sheet dismisses itself and its state goes back
                        // to collapsed, so the next show does not start out hidden.
                        if (newState==BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss();
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        else  if (newState == BottomSheetBehavior.STATE_DRAGGING)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);//不管怎么拖动在STATE_DRAGGING态，都恢复
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
            }
        }
    }


    /**
     * Creates the list view for level 1, level 2 or any other value (treated as districts) from
     * the given list and appends it to viewList. Callers trim the deeper pages first, then notify
     * the adapter, move the pager and refresh the titles. The parameter hides the static field of
     * the same name.
     */
    private void generateView(int level, List<BaseAddress> baseAddressList) {
        if (level==1){
            cityListView1 = new CityListView(context, baseAddressList, new CityListView.OnCityClickListener() {
                @Override
                public void onClick(BaseAddress baseAddress) {
                    selectedProvince = baseAddress;
                    selectedCity = null;
                    selectedDistrict = null;

                    // Clears the checks on the old deeper views so that refreshTitle reads those
                    // levels as unselected.
                    if (cityListView2!=null)cityListView2.setCheckPosition(-1);
                    if (cityListView3!=null)cityListView3.setCheckPosition(-1);
                    // Keeps only the province page before the new city page is appended, e.g.
                    // three pages shrink to one and then grow to two.
                    while (viewList.size()>1){
                        viewList.remove(viewList.size()-1);
                    }
                    generateView(2,baseAddress.getChild());
                    viewPagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(viewList.size()-1);
                    refreshTitle();
                }
            });
            viewList.add(cityListView1);
        }else if (level==2){
            cityListView2 = new CityListView(context, baseAddressList, new CityListView.OnCityClickListener() {
                @Override
                public void onClick(BaseAddress baseAddress) {
                    selectedCity = baseAddress;
                    selectedDistrict = null;

                    if (cityListView3!=null)cityListView3.setCheckPosition(-1);
                    // Removes an existing district page so that the list grows back to exactly
                    // three pages rather than four.
                    if (viewList.size()>2)
                    viewList.remove(viewList.size()-1);
                    generateView(3,baseAddress.getChild());
                    viewPagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(viewList.size()-1);
                    refreshTitle();
                }
            });
            viewList.add(cityListView2);
        }else {
            cityListView3 = new CityListView(context, baseAddressList, new CityListView.OnCityClickListener() {
                @Override
                public void onClick(BaseAddress baseAddress) {
                    // The deepest level adds no page; it only updates the tab labels.
                    selectedDistrict = baseAddress;
                    refreshTitle();
                }
            });
            viewList.add(cityListView3);
        }
    }

    /**
     * Labels each tab by starting at the province list and following each level's check position
     * down, e.g. tab 2 with checks 3, 0, 5 resolves provinces[3].child[0].child[5]; a level with
     * no check gets the prompt text. This relies on every level above a checked one also being
     * checked, which the click handlers keep by resetting the lower levels.
     */
    private void refreshTitle() {
        CityListView[] cityListViews = {cityListView1,cityListView2,cityListView3};
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (cityListViews[i].getCheckPosition()>-1){
                BaseAddress baseAddress = baseAddressList.get(cityListViews[0].getCheckPosition());
                for (int i1 = 1; i1 <= i; i1++) {
                    baseAddress = baseAddress.getChild().get(cityListViews[i1].getCheckPosition());
                }
                if (tab.getCustomView() instanceof TextView){
                    ((TextView) tab.getCustomView()).setText(baseAddress.getName());

                }else tab.setCustomView(getTabView(baseAddress.getName(),0));

            }else {
                if (tab.getCustomView() instanceof TextView){
                    ((TextView) tab.getCustomView()).setText("请选择");
                }else tab.setCustomView(getTabView("请选择",0));
            }
            // Sets the text size again, because a newly created custom view starts at the size
            // from its layout.
            if (tab.getCustomView() instanceof TextView) {
                if (pager.getCurrentItem() == i)
                    ((TextView) tab.getCustomView()).setTextSize(16);
                else ((TextView) tab.getCustomView()).setTextSize(14);
            }
        }
    }

    /**
     * Closes the loading dialog and cancels the fetch together with the sheet, so no late response
     * calls show.
     */
    @Override
    public void dismiss() {
        remindDialog.dismiss();
        if (getProvince!=null) getProvince.cancel();
        super.dismiss();
    }

    /**
     * Hiding is turned into a full dismiss, so every way out cancels the request.
     */
    @Override
    public void hide() {
        dismiss();
    }

    /**
     * Receives the three picks, which are always non-null because the OK handler checks each one
     * first.
     */
    public interface OnOkCLickListener {
        void onClick(BaseAddress province,BaseAddress city,BaseAddress district);
    }

    /**
     * Shows the loading dialog, cancels any earlier request and enqueues a new one. A response
     * with code 0 and non-empty data is parsed as a JSON array into the static cache and followed
     * by show; a nonzero code or an HTTP error goes to ResponseDeal.
     */
    private void getProvince() {
        if (!remindDialog.isShowing()){
            remindDialog.show();
        }
        if (getProvince!=null)getProvince.cancel();
        getProvince = RestClient.getStudyApiInterface().getProvince();
        getProvince.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG,"Status Code = "+response.code());
                if(response.isSuccessful()){
                    BaseResponse result = response.body();
                    if(result!=null){
                        // A nonzero code marks a server-side error; only code 0 carries the
                        // address data.
                        if (result.getCode()!=0){
                            ResponseDeal.dealResponse(result);
                        }else {
                            // Empty data leaves the cache null and the sheet unshown, so the next
                            // showDialog fetches again.
                            if (!TextUtils.isEmpty(result.getData())){
                                baseAddressList = JSON.parseArray(result.getData(),BaseAddress.class);
                                show();
                            }

                            MyLog.d(TAG,"response = "+ JSON.toJSONString(result));
                        }
                    }else {
                        MyLog.d(TAG,"getProvince result == null");
                    }
                }else {
                    ResponseDeal.dealHttpResponse("getProvince",response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG,"onFailure");
                // A call cancelled by dismiss or by a repeat fetch returns quietly; whoever
                // cancelled it is left to close the loading dialog.
                if(call.isCanceled()){
                    return;
                }
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });

    }

}
