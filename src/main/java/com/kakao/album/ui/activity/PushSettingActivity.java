/*
 * Settings screen for push notifications. A checkbox stores on the local user whether push is
 * allowed. A cell that is enabled only while push is on opens a single-choice dialog for the
 * notification mode. Modes are stored as integer codes, and the tables built in onCreate translate
 * between code, dialog row and label. onResume reloads both settings from the local user each time
 * the screen comes back.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Logger;

public class PushSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

      protected static final Logger log = Logger.getLogger(PushSettingActivity.class.getSimpleName());
      private CheckBox pushCheckBox;
      private SparseArray<String> notiTypeNames;
      private TextView notiTypeText;
      private TextView notiTypeTitleText;
      private View changeCell;
      private SparseIntArray notiTypeIndexMap;
      private String[] notiTypeItems;
      private int[] notiTypeValues;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_push_setting);
            setTitle(R.string.text_push_setting);

            // Maps each mode code to its label, for the text that shows the current mode.
            notiTypeNames = new SparseArray<String>(4);
            notiTypeNames.put(-1, getString(R.string.noti_type_sound_vib));
            notiTypeNames.put(1, getString(R.string.noti_type_sound));
            notiTypeNames.put(2, getString(R.string.noti_type_vib));
            notiTypeNames.put(0, getString(R.string.noti_type_mute));

            // Maps each mode code to its dialog row. For example, code 0 maps to row 3.
            notiTypeIndexMap = new SparseIntArray(4);
            notiTypeIndexMap.put(-1,0);
            notiTypeIndexMap.put(1,1);
            notiTypeIndexMap.put(2,2);
            notiTypeIndexMap.put(0,3);

            // The items and values arrays are parallel and in the same order as the index map:
            // notiTypeValues[i] is the code for row i. notiTypeIndexMap is the inverse of
            // notiTypeValues.
            notiTypeItems = new String[] {
                        getString(R.string.noti_type_sound_vib),
                        getString(R.string.noti_type_sound),
                        getString(R.string.noti_type_vib),
                        getString(R.string.noti_type_mute)};
            notiTypeValues = new int[] {
                        -1,
                        1,
                        2,
                        0};

            pushCheckBox = (CheckBox)findViewById(R.id.push_setting_checkbox);
            pushCheckBox.setOnCheckedChangeListener(this);
            notiTypeTitleText  = (TextView)findViewById(R.id.push_setting_txt_noti_type_title);
            notiTypeText = (TextView)findViewById(R.id.push_setting_txt_noti_type);
            changeCell = findViewById(R.id.push_setting_cell_change);
            // Starts disabled; onResume sets it from the stored push flag.
            changeCell.setEnabled(false);
            changeCell.setOnClickListener(this);
      }

      @Override
      protected void onResume() {
            super.onResume();
            // setChecked fires no change when the box already shows the stored value (the layout's
            // default on the first resume), so the cell is set from it here too.
            if (pushCheckBox.isChecked() == GlobalApplication.getInstance().getLocalUser().isPushAllowed()) {
                  onCheckedChanged(pushCheckBox, pushCheckBox.isChecked());
            }
            pushCheckBox.setChecked(GlobalApplication.getInstance().getLocalUser().isPushAllowed());
            // For a code that is not in the table, SparseArray.get returns null.
            notiTypeText.setText(notiTypeNames.get(GlobalApplication.getInstance().getLocalUser().getNotiType()));
      }

      @Override
      public void onClick(View v) {
            new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.noti_mode_setting))
                        .setSingleChoiceItems(notiTypeItems, notiTypeIndexMap.get(GlobalApplication.getInstance().getLocalUser().getNotiType()),
                                    new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                    // The choice is stored on the local user, where onResume
                                    // reads the type.
                                    getLocalUser().setNotiType(notiTypeValues[which]);
                                    notiTypeText.setText(notiTypeItems[which]);
                                    dialog.dismiss();
                              }
                        }).show();

      }

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Runs both for user taps and for the calls triggered by onResume. The bounce plays
            // and the flag is written in those cases too.
            UIUtil.playBounceAnimation(buttonView);
            GlobalApplication.getInstance().getLocalUser().setPushAllowed(isChecked);
            // While push is on, the mode cell can be tapped and its texts use the active colours.
            // Otherwise both texts turn gray and taps are ignored.
            if(isChecked) {
                  changeCell.setEnabled(true);
                  notiTypeText.setTextColor(getResources().getColor(R.color.text_6364c0));
                  notiTypeTitleText.setTextColor(getResources().getColor(R.color.text_black));

            }else {
                  changeCell.setEnabled(false);
                  notiTypeText.setTextColor(getResources().getColor(R.color.text_gray));
                  notiTypeTitleText.setTextColor(getResources().getColor(R.color.text_gray));
            }

      }


}
