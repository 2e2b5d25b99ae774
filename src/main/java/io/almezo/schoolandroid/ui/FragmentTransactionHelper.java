/*
 * Pushes a fragment into the R.id.container area with slide animations. It hides the fragment
 * shown there and records the step on the back stack, so Back reverses it.
 */
package io.almezo.schoolandroid.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import io.almezo.schoolandroid.R;

public class FragmentTransactionHelper {
    private FragmentManager mManager;

    public FragmentTransactionHelper(FragmentManager manager) {
        mManager = manager;
    }

    public static FragmentTransactionHelper from(FragmentManager manager) {
        return new FragmentTransactionHelper(manager);
    }

    public void push(Fragment newFrag) {
        push(newFrag, null);
    }

    public void push(Fragment newFrag, String transactionName) {
        FragmentTransaction transaction = mManager.beginTransaction();
        // The four animations are, in order: the new fragment entering, the current one leaving,
        // and the same two reversed when the back stack is popped.
        transaction.setCustomAnimations(R.anim.move_right_in, R.anim.move_left_out, R.anim.move_left_in, R.anim.move_right_out);

        Fragment fragToHide = mManager.findFragmentById(R.id.container);

        transaction.add(R.id.container, newFrag);
        // Hiding rather than removing keeps the previous fragment and its views alive, so popping
        // the back stack shows it again as it was.
        transaction.hide(fragToHide);
        transaction.addToBackStack(transactionName);
        transaction.commit();
    }

}
