/*
 * Screen that shows and edits the technician name and the email address. Both fields start from
 * shared state: the name from the DeviceInfo held by FileTransfer, the email from UserSettings. An
 * edit button enables its field, focuses it and toggles the soft keyboard. Pressing Enter (on
 * key-up) or the keyboard's Done action commits the edit and disables the field again. A committed
 * name is written into the shared DeviceInfo and re-registered on a background thread; a committed
 * email is stored in UserSettings and saved at once. Closing saves UserSettings and pops the
 * screen.
 */
package com.rennebex.v_connect.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.R;
import com.rennebex.v_connect.RServer.RServerFragment;
import com.rennebex.v_connect.UserSettings;

public class UserProfileFragment extends BaseFragment {

    private ImageView closeBtn;
    private ImageView techNameEditBtn, emailEditBtn;
    private EditText techNameField, emailField;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_user_profile, container, false);
        initViews(view);
        initListener();
        initDatas();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDatas() {
        // Reads from the same DeviceInfo object that the commit handlers later mutate.
        techNameField.setText(FileTransfer.getInstance().deviceInfo.TechnicianName);
        emailField.setText(UserSettings.getInstance().email);
    }

    private void initListener() {
        techNameEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is editable only between this click and a commit, which disables it
                // again.
                techNameField.setEnabled(true);
                techNameField.requestFocus();
                InputMethodManager imm = (InputMethodManager) techNameField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so it opens when hidden but would
                // close if it is already showing.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        techNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter commits, so one press does not commit twice on down and
                // up; every other key returns false and the field handles it normally.
                if ((keyCode == event.KEYCODE_ENTER) && (event.getAction() == event.ACTION_UP)) {
                    techNameField.clearFocus();
                    techNameField.setEnabled(false);
                    // This fragment is created only to call register and is never attached to the
                    // screen.
                    final RServerFragment rServerFragment = new RServerFragment();
                    DeviceInfo deviceInfo = FileTransfer.getInstance().deviceInfo;
                    // The name is written into the shared instance, so any other reader of
                    // FileTransfer's deviceInfo sees it before registration has finished.
                    deviceInfo.TechnicianName = techNameField.getEditableText().toString();
                    // register runs on its own thread, so the UI thread does not wait for it; each
                    // commit starts a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            rServerFragment.register(deviceInfo);
                        }
                    }).start();
                    return true;
                }
                return false;
            }
        });

        techNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Performs the same commit as the Enter key handler for the soft keyboard's Done
                // action; the two blocks must be kept identical when either changes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    techNameField.clearFocus();
                    techNameField.setEnabled(false);
                    final RServerFragment rServerFragment = new RServerFragment();
                    DeviceInfo deviceInfo = FileTransfer.getInstance().deviceInfo;
                    deviceInfo.TechnicianName = techNameField.getEditableText().toString();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            rServerFragment.register(deviceInfo);
                        }
                    }).start();
                    return true;
                }
                return false;
            }
        });

        emailEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.setEnabled(true);
                emailField.requestFocus();
                InputMethodManager imm = (InputMethodManager) emailField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Stores the email in UserSettings and saves it immediately, instead of waiting
                // for the close button.
                if ((keyCode == event.KEYCODE_ENTER) && (event.getAction() == event.ACTION_UP)) {
                    emailField.clearFocus();
                    emailField.setEnabled(false);
                    UserSettings.getInstance().email = emailField.getEditableText().toString();
                    UserSettings.getInstance().save();
                    return true;
                }
                return false;
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Mirrors the Enter key handler above for the soft keyboard's Done action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailField.clearFocus();
                    emailField.setEnabled(false);
                    UserSettings.getInstance().email = emailField.getEditableText().toString();
                    UserSettings.getInstance().save();
                    return true;
                }
                return false;
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves even when nothing was edited; an edit that was never committed is not
                // stored, because the email is copied into UserSettings only by the commit
                // handlers.
                UserSettings.getInstance().save();
                pop();
            }
        });


    }

    private void initViews(View v) {
        // Each ID must exist in fragment_settings_user_profile, since initListener calls methods
        // on every field bound here.
        closeBtn = v.findViewById(R.id.closeBtn);
        techNameField = v.findViewById(R.id.techNameField);
        techNameEditBtn = v.findViewById(R.id.techNameEditBtn);
        emailField = v.findViewById(R.id.emailField);
        emailEditBtn = v.findViewById(R.id.emailEditBtn);
    }
}
