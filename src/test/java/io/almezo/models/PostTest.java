/*
 * Checks that a Post written to a Parcel and read back through Post.CREATOR keeps its apiID and
 * its comma-joined pictureList.
 */
package io.almezo.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A post passed through an Intent or Bundle comes back whole. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @Test
    public void parcelKeepsThePictures() {
        Post post = new Post();
        post.apiID = "post-1";
        post.pictureList = "/pictures/a.jpg,/pictures/b.jpg";
        Parcel parcel = Parcel.obtain();
        post.writeToParcel(parcel, 0);
        // Rewinding to the start is required, or CREATOR would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Post back = Post.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("post-1", back.apiID);
        assertEquals("/pictures/a.jpg,/pictures/b.jpg", back.pictureList);
    }
}
