/*
 * Shows a four-digit PIN screen. It either checks the entry against the stored lock or, in setting
 * mode, takes a new PIN twice and saves it. Each digit field gets a mask, a listener that clears
 * it on focus, and a watcher that moves focus on; the last field's watcher joins all four fields
 * and submits them. attemptCount and firstPassword carry the first entry of a new PIN between
 * submissions, and onResume resets both. The static isShowing flag is true from onCreate until
 * finish runs.
 */
package com.kakao.album.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.Events;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PasswordActivity extends BaseActivity {
    public static boolean isShowing = false;

    /**
     * 0 while waiting for the first entry of a new PIN, 1 after storeFirstEntry; only setting mode
     * uses it.
     */
    private int attemptCount = 0;
    /**
     * Taken from the "to_setting_mode" extra: register a new PIN instead of checking the stored
     * one.
     */
    private boolean settingMode = false;
    /**
     * Taken from the "to_info" extra: after a correct PIN, open PasswordInfoActivity instead of
     * unlocking.
     */
    private boolean infoMode = false;
    private String firstPassword = null;

    List<EditText> passwordFields;

    private TextView guideText;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        isShowing = true;
        // At launch the action bar is hidden and the lock icon's top margin becomes the sum of two
        // margin dimensions.
        if (getIntent().getBooleanExtra("is_launch", false)) {
            getSupportActionBar().hide();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.password_img_lock).getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.m_large_large_large) + getResources().getDimensionPixelSize(R.dimen.m_large);
        }

        settingMode = getIntent().getBooleanExtra("to_setting_mode", false);
        infoMode = getIntent().getBooleanExtra("to_info", false);

        setTitle(getString(R.string.input_password));

        guideText = (TextView) findViewById(R.id.password_txt_guide);

        // Order matters: index 0 is the first digit, and the last entry carries the submit
        // watcher.
        passwordFields = new ArrayList<EditText>(4);
        passwordFields.add((EditText) findViewById(R.id.password_edittext_word_1));
        passwordFields.add((EditText) findViewById(R.id.password_edittext_word_2));
        passwordFields.add((EditText) findViewById(R.id.password_edittext_word_3));
        passwordFields.add((EditText) findViewById(R.id.password_edittext_word_4));

        // 마지막 필드에 패스워드 제출 처리기 연결
        passwordFields.get(passwordFields.size() - 1).addTextChangedListener(new PinSubmitWatcher());

        // 이전 필드 텍스트 변경 시 다음 필드에 focus 주는 처리기 연결
        for (int i = 0; i < passwordFields.size() - 1; i++) {
            // Field i hands focus to field i+1 once it gets a character, giving three such
            // watchers for four fields.
            passwordFields.get(i).addTextChangedListener(
                new FocusAdvanceWatcher(passwordFields.get(i + 1)));
        }

        // 입력한 값을 ●으로 바꿔주는 처리기 연결 및 포커스 갖출 시 클리어
        for (int i = 0; i < passwordFields.size(); i++) {
            passwordFields.get(i).setTransformationMethod(new MaskTransformation());
            // Gaining focus empties the field, so going back to an earlier field means retyping
            // that digit.
            passwordFields.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ((EditText) v).setText("");
                    }
                }
            });
        }

        // 첫 번째 필드에 키패드 표시
        passwordFields.get(0).postDelayed(new Runnable() {
            // The keyboard for the first field is requested 200 ms after setup rather than at
            // once.
            @Override public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(passwordFields.get(0), 0);
            }
        }, 200);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered only while resumed, so ShowKeyboardEvent reaches this screen only while it is
        // in front.
        EventBus.getDefault().register(this);
        // Resuming starts any new-PIN entry over and empties the fields.
        attemptCount = 0;
        firstPassword = null;

        clearFields();

        passwordFields.get(0).postDelayed(new Runnable() {
            @Override public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(passwordFields.get(0), 0);
            }
        }, 500);

    }

    @Override public void onPause() {
        super.onPause();
        // Unregisters to match onResume, and hides the keyboard for the first field's window.
        EventBus.getDefault().unregister(this);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(passwordFields.get(0).getWindowToken(), 0);

    }

    // 새 비밀번호의 첫 입력 저장
    public final void storeFirstEntry(String pw) {
        // Moves setting mode to its confirm step: attemptCount becomes 1, the PIN is kept, and the
        // guide asks for it once more.
        attemptCount++;
        firstPassword = pw;
        guideText.setText(getString(R.string.password_guide_onemore));
        clearFields();
    }


    /**
     * Shows the error text for the current mode and empties the fields, returning focus to the
     * first one.
     */
    private void showWrongPassword() {
        // 정보에서 입력
        if (settingMode) {
            guideText.setText(getString(R.string.password_guide_wrong_setting));
        } else {
            guideText.setText(getString(R.string.password_guide_wrong));
        }
        clearFields();

        // 비밀번호 새로 등록에서 하나라도 틀리는 경우 처음부터
        if (settingMode) {
            attemptCount = 0;
            firstPassword = null;
        }
    }

    /**
     * Setting text to "" fires the watchers with empty text, which they ignore, so clearing
     * neither moves focus nor submits.
     */
    private void clearFields() {
        for (EditText field : passwordFields) {
            field.setText("");
        }
        passwordFields.get(0).requestFocus();
    }

    /**
     * isShowing is cleared only when finish is called.
     */
    @Override public void finish() {
        super.finish();
        isShowing = false;
    }

    @Override public void onBackPressed() {
        // Outside setting and info modes this is the unlock screen: back turns debugMode off and
        // calls UIUtil.clearTask instead of just closing.
        if (!settingMode && !infoMode) {
            GlobalApplication.debugMode = false;
            UIUtil.clearTask(null, this);
        } else {
            finish();
        }
    }

    /**
     * Up in the action bar follows the same rule as back, returning true after clearing.
     */
    @Override protected final boolean interceptsHomeUp() {
        if (!settingMode && !infoMode) {
            GlobalApplication.debugMode = false;
            UIUtil.clearTask(null, this);
            return true;
        } else {
            return super.interceptsHomeUp();
        }
    }


    /**
     * EventBus calls this on the main thread for ShowKeyboardEvent; it reopens the keyboard on the
     * first field after 300 ms.
     */
    public void onEventMainThread(Events.ShowKeyboardEvent event) {
        if (event != null) {
            passwordFields.get(0).postDelayed(new Runnable() {
                @Override public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(passwordFields.get(0), 0);
                }
            }, 300);
        }
    }


    /**
     * Displays every character as maskChar while the underlying text stays unchanged, so getText
     * still returns the digits.
     */
    private final class MaskTransformation implements TransformationMethod {
        private char maskChar = '●';

        @Override public CharSequence getTransformation(final CharSequence input, final View view) {
            return new MaskedText(input);
        }

        @Override
        public void onFocusChanged(final View view, final CharSequence source, final boolean focused, final int direction,
                                   final Rect previouslyFocusedRect) {

        }

        /**
         * Keeps the source's length with every position reading as the mask, e.g. "42" shows as
         * two mask characters.
         */
        private final class MaskedText implements CharSequence {
            private final CharSequence text;


            public MaskedText(CharSequence text) {
                this.text = text;
            }

            @Override public char charAt(final int index) {
                return MaskTransformation.this.maskChar;
            }

            @Override public int length() {
                return text.length();
            }

            @Override public CharSequence subSequence(final int start, final int end) {
                return new MaskedText(text.subSequence(start, end));
            }

        }
    }

    // 이전 글자 입력 시 다음 항목으로 포커스 주기
    private final class FocusAdvanceWatcher implements TextWatcher {
        private final View targetView;


        public FocusAdvanceWatcher(View targetView) {
            this.targetView = targetView;
        }

        /**
         * Any non-empty text moves focus to the next field; a deletion that leaves the field empty
         * does nothing.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() != 0) {
                this.targetView.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
        }

        @Override public void afterTextChanged(final Editable s) {
        }

    }

    // 입력 완료 시 비밀번호 확인
    private final class PinSubmitWatcher implements TextWatcher {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on any non-empty change of the last field and builds the PIN by joining all
            // four fields in order.
            if (s.toString().length() != 0) {
                String pw = "";
                for (EditText field : passwordFields) {
                    pw += field.getText().toString();
                }
                if (settingMode) {
                    // Setting mode waits until the joined text has one character per field; 3
                    // characters with 4 fields returns without acting.
                    if (pw.length() < passwordFields.size()) {
                        return;
                    }
                    if (attemptCount == 0) {
                        storeFirstEntry(pw);
                    } else {
                        // Second entry: a match saves the PIN as the local user's lock and closes.
                        // A mismatch goes through showWrongPassword and starts over: store 1234,
                        // enter 1243, and the next full entry is stored as the new first entry.
                        if (firstPassword.equals(pw)) {
                            GlobalApplication.getInstance().getLocalUser().setLock(pw);
                            finish();
                        } else {
                            showWrongPassword();
                        }
                    }
                } else {
                    // Check mode compares with the stored lock; a match either opens the lock
                    // settings (info mode) or sets debugMode and closes.
                    if (getLocalUser().getLock().equals(pw)) {
                        if (infoMode) {
                            startActivity(
                                new Intent(getApplicationContext(), PasswordInfoActivity.class));
                            finish();
                        } else {
                            GlobalApplication.debugMode = true;
                            finish();
                        }
                    } else {
                        showWrongPassword();
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
        }

        @Override public void afterTextChanged(final Editable s) {
        }

    }

}
