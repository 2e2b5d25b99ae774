/*
 * Shows an about screen whose version line is the app's own version name read from the package
 * manager with a "V" prefix. The views are looked up in onCreateView before setVersionName runs,
 * because it writes to mVersion.
 */
package io.almezo.personal.about;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.api.AlmezoVolleyClient;
import io.almezo.api.QmImageHandler;
import io.almezo.common.BaseFragment;
import io.almezo.personal.R;

public class PersonalAboutFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "PersonalAboutFragment";
    private TextView mVersion;
    private ImageView mImage;

    @Override
    public String getTitle() {
        return "关于我们";
    }

    public PersonalAboutFragment() {
    }

    public static PersonalAboutFragment newInstance() {
        PersonalAboutFragment fragment = new PersonalAboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal_about, container, false);
        mVersion = (TextView)rootView.findViewById(R.id.version_tv);
        mImage = (ImageView)rootView.findViewById(R.id.image);

        setVersionName();
        mImage.setOnClickListener(this);
        return rootView;
    }

    public void setVersionName(){
        try {
            PackageManager pm=getContext().getPackageManager();
            // Reads the version name of this app's package, e.g. "1.2" is shown as "V1.2". Any
            // exception, such as the package lookup failing, is printed and the text keeps its
            // layout value.
            String version=pm.getPackageInfo(getContext().getPackageName(),PackageManager.GET_CONFIGURATIONS).versionName;
            mVersion.setText("V"+version);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void test() {
        AlmezoVolleyClient.with(getContext()).imageLoader("http://img.photos.example/2017/01/20/a4743d35-f5a0-442c-9e84-e4fc9ca415f4.jpg", new QmImageHandler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap response) {
                mImage.setImageBitmap(response);
            }

            @Override
            public void onFailure(String response) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == mImage) {
        }
    }

}
