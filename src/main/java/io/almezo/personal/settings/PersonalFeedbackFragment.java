/*
 * Lets the user write a feedback text, attach pictures in four slots and send both to the server
 * from the commit menu action. A text watcher copies the typed text into the shared FeedBack
 * object. Each slot launches an image picker; the picked file is compressed, uploaded on a
 * background executor, and the returned URL is stored in mImgList at the slot's position. A
 * successful upload also makes the next slot visible. On commit the URLs are joined with commas
 * into the FeedBack and posted, and success shows a toast and pops this fragment off the back
 * stack.
 */
package io.almezo.personal.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.PermissionUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.models.AssetResult;
import io.almezo.models.FeedBack;
import io.almezo.personal.R;

import java.util.ArrayList;

import static android.app.Activity.RESULT_OK;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PersonalFeedbackFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PersonalFeedbackFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PersonalFeedbackFragment";
    private EditText mContentEt;
    private ImageView mUpImage1, mUpImage2, mUpImage3, mUpImage4;
    /**
     * Request codes sent with the picker intent, one per slot; onActivityResult maps each one back
     * to its slot's view and its 1-based index.
     */
    private static final int RC_PIC1 = 12301, RC_PIC2 = 12302, RC_PIC3 = 12303, RC_PIC4 = 12304;
    /**
     * Code for the storage permission request made from the first slot; onRequestPermissionsResult
     * matches it to open the picker for that slot.
     */
    private static int mRequestCode = 1;
    /**
     * Request body built up while the screen is open: the text watcher sets content and the commit
     * action sets pictureList.
     */
    private FeedBack mFeedBack;
    /**
     * Uploaded picture URLs, which uploadAndSet places at the position of their slot minus one.
     */
    ArrayList<String> mImgList;





    @Override
    public String getTitle() {
        return "售后服务";
    }

    public PersonalFeedbackFragment() {
        // Required empty public constructor
    }

    public static PersonalFeedbackFragment newInstance() {
        PersonalFeedbackFragment fragment = new PersonalFeedbackFragment();
        // The arguments bundle stays empty; nothing here reads it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The feedback object and URL list are created here rather than in onCreateView, so they
        // belong to the fragment instance and not to its view.
        this.mFeedBack = new FeedBack();
        this.mImgList = new ArrayList<String>();
        super.onCreate(savedInstanceState);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked, and the commit action never
        // appears.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_personal_feedback, container, false);

        mContentEt = (EditText) rootView.findViewById(R.id.content_et);
        mUpImage1 = (ImageView) rootView.findViewById(R.id.img_0);
        mUpImage2 = (ImageView) rootView.findViewById(R.id.img_1);
        mUpImage3 = (ImageView) rootView.findViewById(R.id.img_2);
        mUpImage4 = (ImageView) rootView.findViewById(R.id.img_3);
        // Listeners are attached only after all five views are found, because initListener
        // dereferences each of them.
        initListener();

        return rootView;
    }

    private void initListener() {

        mUpImage1.setOnClickListener(this);
        mUpImage2.setOnClickListener(this);
        mUpImage3.setOnClickListener(this);
        mUpImage4.setOnClickListener(this);
        mContentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing content before every change means an edit that leaves the field empty
                // keeps it null; for example, deleting the last character gives length 0,
                // afterTextChanged sets nothing, and commit is refused.
                mFeedBack.content = null;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim() != null){
                    // Only a non-empty field sets content, and the untrimmed text of s is what
                    // gets stored.
                    if (s.length() > 0){
                        mFeedBack.content = s.toString();
                    }

                }else {
                    mFeedBack.content = null;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the commit action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_personal_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_commit){
            // Commit stops here with a toast while content is null or empty, which holds until the
            // user types something.
            if (TextUtils.isEmpty(mFeedBack.content)){
                Toast.makeText(getContext(), "请先输入内容", Toast.LENGTH_SHORT).show();
                return result;
            }
            // Joins the URLs with commas, for example [a, b] gives "a,b"; with no uploads
            // pictureList is left as it was.
            if (mImgList.size() > 0){
                String pictures = "";
                for (int i=0;i<mImgList.size();i++){
                    if (i == 0){
                        pictures = pictures + mImgList.get(i);
                    }else {
                        pictures = pictures + "," + mImgList.get(i);
                    }
                }
                mFeedBack.pictureList = pictures;
            }
            // Posts the filled FeedBack; a success reply closes the screen by popping the back
            // stack.
            AlmezoVolleyClient.with(getContext()).postFeedBack(mFeedBack, new AlmezoApiHandler<FeedBack>() {
                @Override
                public void onSuccess(int statusCode, FeedBack response) {
                    // Nothing to show or close when the user has already left the screen.
                    if (getActivity() == null) return;
                    Toast.makeText(getContext(), "提交成功，感谢您的支持！", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }

        // Every item reaches the base class, including a commit that was just posted, and the base
        // class's answer is what this method returns.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onClick(View v) {
        // The permission check happens only in this first slot's branch; when checkPermissions
        // returns false the tap stops here, and onRequestPermissionsResult opens the picker for
        // this slot if the grant comes back under mRequestCode.
        if (v.getId() == R.id.img_0){
            if(!PermissionUtil.checkPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, mRequestCode, this)){
                return;
            }
            // The picker is reached through an implicit action string, and its result comes back
            // in onActivityResult under RC_PIC1.
            Intent intent = new Intent("io.almezo.personal.image");
            startIntentForResult(intent,RC_PIC1);
        }
        if (v.getId() == R.id.img_1){
            Intent intent = new Intent("io.almezo.personal.image");
            startIntentForResult(intent,RC_PIC2);
        }
        if (v.getId() == R.id.img_2){
            Intent intent = new Intent("io.almezo.personal.image");
            startIntentForResult(intent,RC_PIC3);
        }
        if (v.getId() == R.id.img_3){
            Intent intent = new Intent("io.almezo.personal.image");
            startIntentForResult(intent,RC_PIC4);
        }

    }


    @Override
    public void onDestroyView() {
        // Hides the soft keyboard that the text field may have opened, before the view goes away.
        KeyboardUtil.hideKeyboard(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == mRequestCode){
            // Reads only the first result because a single permission is requested; on a grant the
            // picker opens for slot 1, the slot that asked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent("io.almezo.personal.image");
                startIntentForResult(intent,RC_PIC1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Every slot is handled the same way: the first path in the "Images" list is uploaded and
        // shown in that slot with its 1-based index, and cancelled results or empty lists change
        // nothing.
        if (requestCode == RC_PIC1 && resultCode == RESULT_OK){
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size()>0){
                String filePath = list.get(0);
                uploadAndSet(filePath,mUpImage1,1);
            }

        }
        if (requestCode == RC_PIC2 && resultCode == RESULT_OK){
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size()>0){
                String filePath = list.get(0);
                uploadAndSet(filePath,mUpImage2,2);
            }

        }
        if (requestCode == RC_PIC3 && resultCode == RESULT_OK){
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size()>0){
                String filePath = list.get(0);
                uploadAndSet(filePath,mUpImage3,3);
            }

        }
        if (requestCode == RC_PIC4 && resultCode == RESULT_OK){
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size()>0){
                String filePath = list.get(0);
                uploadAndSet(filePath,mUpImage4,4);
            }

        }
    }

    /**
     * Compresses the picked file through ImgUtil and uploads the compressed copy. On a non-null
     * result it shows the original file in imageView and stores the URL for slot index, which runs
     * from 1 to 4.
     */
    private void uploadAndSet(final String file, final ImageView imageView, final int index){
        ImgUtil imgUtil = new ImgUtil(getActivity());
        String compressPath = imgUtil.getImgPath(file);

        // The upload endpoint is built from the app-wide base URL.
        final UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL +
                "/upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<AssetResult>() {
            @Override
            public void onPostExecute(AssetResult result){
                // With a null result the slot keeps its look and no URL is stored.
                if (result !=null){
                    Log.i(TAG, "上载文件成功 " + result.url);
                    // The preview loads the original local file, not the uploaded URL, so it
                    // appears without another download; there is none once the screen was left.
                    if (getActivity() != null)
                        Glide.with(PersonalFeedbackFragment.this).load("file:" + file).into(imageView);
                    // A slot picked again replaces its picture: the add below puts the new one
                    // back at the slot's position.
                    if (mImgList.size() >= index) mImgList.remove(index - 1);
                    // Each slot inserts at index minus one. For example, the first upload into
                    // slot 1 sees size 0, skips the remove, adds at 0 and reveals slot 2. Picking
                    // slot 1 again with two URLs removes position 0, adds the new URL back at 0,
                    // and the list stays two long.
                    if (index==1){
                        mImgList.add(0,result.url);
                        mUpImage2.setVisibility(View.VISIBLE);
                    }
                    if (index==2){
                        mImgList.add(1,result.url);
                        mUpImage3.setVisibility(View.VISIBLE);
                    }
                    if (index==3){
                        mImgList.add(2,result.url);
                        mUpImage4.setVisibility(View.VISIBLE);
                    }
                    // The last slot has no further slot to reveal.
                    if (index==4){
                        mImgList.add(3,result.url);
                    }
                }
            }

        });
        // Runs on the shared thread pool, so uploads for several slots can be in flight at the
        // same time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }
}
