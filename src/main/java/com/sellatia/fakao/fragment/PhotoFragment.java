package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.itheima.library.PhotoView;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.PhotosActivity;

/**
 * One page of PhotosActivity: the image at its index of the activity's list, a local path or an
 * address, zoomable; a tap closes the viewer, as in PhotoActivity.
 */
public class PhotoFragment extends BaseFragment {

    public static PhotoFragment getFragment(int position) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo, container, false);
        PhotoView photoView = v.findViewById(R.id.img);
        String image = ((PhotosActivity) getActivity()).getImgList().get(getArguments().getInt("position", 0));
        Glide.with(this).load(image).into(photoView);
        photoView.enable();
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return v;
    }
}
