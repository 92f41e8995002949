package com.sellatia.fakao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.ChangeTypeActivity;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.util.SharedPreferencesUtil;

/**
 * One page of the first-run guide. The last page's button ends the guide: the first-run flag is
 * cleared, and the user signs in and chooses the exam type.
 */
public class FirstFragment extends Fragment {
    public static final int lastIndex = 2;

    public static FirstFragment newInstance(int imgRes, int index) {
        FirstFragment fragment = new FirstFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("img", imgRes);
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        ((ImageView) view.findViewById(R.id.guide_img)).setImageResource(getArguments().getInt("img"));
        View start = view.findViewById(R.id.guide_start);
        if (getArguments().getInt("index") == lastIndex) {
            start.setVisibility(View.VISIBLE);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesUtil.saveIsFirst(getActivity(), false);
                    // The type is kept per user, so a new user signs in first and is asked for it then.
                    if (MyApplication.getMyApplication().checkIsLogin()) {
                        ChangeTypeActivity.startInstanceActivity(getActivity(), ChangeTypeActivity.typeFirst);
                    } else {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        LoginActivity.startInstanceActivity(getActivity());
                    }
                    getActivity().finish();
                }
            });
        }
        return view;
    }
}
