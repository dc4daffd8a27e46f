/*
 * Lets the user set a display name and a profile picture, either while registering or when editing
 * an existing profile, as chosen by the "isRegister" argument. The picture flow is a chain of
 * activity results. Clicking the image offers camera or gallery, and either result goes to the
 * system crop activity. The cropped bitmap is written to a JPEG in the temp directory, uploaded,
 * and sent with the stored nickname in a user update. Saving the name sends the typed name with
 * the stored image URL. Both background tasks store the returned User locally, and outside
 * registration each posts an InvalidateEvent.
 */
package com.kakao.album.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kakao.album.R;
import com.kakao.album.AppConfig;
import com.kakao.album.api.request.UserRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.InvalidateEvent;
import com.kakao.album.model2.User;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.activity.GuideActivity;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringUtils;

public final class ProfileFragment extends BaseFragment implements
		View.OnClickListener, TextView.OnEditorActionListener {
	
	protected static final Logger LOG = Logger.getLogger("ProfileFragment");
	// Upload image
	private Uri tempImageUri;
	/**
	 * Read from the arguments in onCreateView. When true, it changes the button label, suppresses
	 * the toast after a name save, and makes a successful name save open the guide instead of
	 * posting an InvalidateEvent.
	 */
	boolean isRegister ;
	EditText nameInput;
	/**
	 * Shows "n/20" for the name field and is updated on every text change.
	 */
	private TextView lengthCounter;
	
	/**
	 * The mode is stored in the argument bundle rather than passed to a constructor, so Android
	 * can restore it when it recreates the fragment.
	 */
	public static Fragment newInstance(boolean isRegister) {
		Fragment fragmnet = new ProfileFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isRegister", isRegister);
		fragmnet.setArguments(bundle);
		return fragmnet;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		setHasOptionsMenu(true);
		lengthCounter = (TextView) v.findViewById(R.id.profile_txt_length_state);
		nameInput = (EditText) v.findViewById(R.id.profile_edittext_name);
		
		ImageView profileImageView = (ImageView) v.findViewById(R.id.profile_img_profile);
		// Focus is placed on the image rather than on the name field when the screen first
		// appears.
		profileImageView.setFocusable(true);
		profileImageView.setFocusableInTouchMode(true);
		profileImageView.requestFocus();
		
		// StringUtils.isEmpty treats both null and "" as empty, so either case shows the bundled
		// placeholder.
		if (!StringUtils.isEmpty(GlobalApplication.getInstance().getLocalUser().getProfileImageUrl())) {
			getRepository().display(GlobalApplication.getInstance().getLocalUser().getProfileImageUrl(), profileImageView);
		} else {
			profileImageView.setImageResource(R.drawable.noprofile_215);
		}

		nameInput.setOnEditorActionListener(this);
		InputFilter[] FilterArray = new InputFilter[1];
		// The filter truncates input past 20 characters, which matches the "/20" counter below.
		FilterArray[0] = new InputFilter.LengthFilter(20);
		nameInput.setFilters(FilterArray);
		nameInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, typing "Alex" shows "4/20".
				lengthCounter.setText(s.length()+"/20");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The text is set after the watcher is attached, so onTextChanged fires and the counter
		// reflects the stored nickname immediately.
		nameInput.setText(GlobalApplication.getInstance().getLocalUser().getNickname());
		v.findViewById(R.id.profile_layout_profile_image).setOnClickListener(this);
		
		isRegister = getArguments().getBoolean("isRegister");
		Button btnEdit = (Button)v.findViewById(R.id.profile_btn_edit);
		if (isRegister ) {
			btnEdit.setText(getString(R.string.finish_regist_profile));
		} else {
			btnEdit.setText(getString(R.string.edit_profile));
		}
		btnEdit.setOnClickListener(this);
		return v;
	}
	
	
	/**
	 * Deletes the camera capture file if a capture was requested, then forgets its URI. The crop
	 * output file is deleted separately by the upload task.
	 */
	@Override
	public void onDestroy() {
		if (tempImageUri != null) {
			File tempFile = new File(tempImageUri.getPath());
			Log2.debug(LOG, "temp file Path = "+tempFile.getAbsolutePath());
			if (tempFile.exists()) {
				tempFile.delete();
			}
			tempImageUri = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Upload profile image
		case R.id.profile_layout_profile_image:
			DialogInterface.OnClickListener photoListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The camera writes the full-size capture to temp.jpg through EXTRA_OUTPUT.
					// The URI is kept in the field so the request-1234 result can crop that file.
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					tempImageUri = Uri.fromFile(new File(getTempDirectory()
							.getAbsolutePath(), "temp.jpg"));

					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							tempImageUri);
					// If no camera app can handle the intent, startActivityForResult throws and
					// the user sees a toast instead.
					try {
						startActivityForResult(captureIntent, 1234);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								R.string.text_not_available_camera,
								Toast.LENGTH_LONG).show();
					}
				}
			};

			DialogInterface.OnClickListener galleryListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The picked image's content URI comes back in the data of the request-5678
					// result.
					Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK);
					selectPhotoIntent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					selectPhotoIntent.setType("vnd.android.cursor.dir/image");
					startActivityForResult(selectPhotoIntent, 5678);
				}

			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			};

			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.choose_upload_image))
					.setPositiveButton(getString(R.string.take_picture),
							photoListener)
					.setNeutralButton(getString(R.string.choose_from_gallery),
							galleryListener)
					.setNegativeButton(getString(R.string.text_cancel),
							cancelListener).show();
			break;

		case R.id.profile_btn_edit:
			saveProfileName();
			
			break;

		default:
			break;
		}
	}

	/**
	 * Uses a folder on external storage when it is mounted, otherwise the activity's cache
	 * directory, and creates the folder if it is missing. Both the camera capture and the crop
	 * upload files are placed here.
	 */
	final File getTempDirectory() {
		File file = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sd = Environment.getExternalStorageDirectory();
			file = new File(sd, "Kakao_Album/temp");
		} else {
			file = getActivity().getCacheDir();
		}

		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	
	/**
	 * Hands the intent to UIUtil.clearTask before launching the guide, then finishes the hosting
	 * activity.
	 */
	protected void openGuide() {
		Intent intent = new Intent(getActivity().getApplicationContext(), GuideActivity.class);
		UIUtil.clearTask(intent, getActivity());
		startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * Asks the crop activity for a 160x160 square image (aspect 1:1, scaled). Because return-data
	 * is true, the bitmap comes back inline in the "data" extra of the request-4321 result.
	 */
	private void cropImage(Uri source) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		cropIntent.setDataAndType(source, "image/*");
		cropIntent.putExtra("outputX", 160);
		cropIntent.putExtra("outputY", 160);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", true);
		startActivityForResult(cropIntent, 4321);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for all three requests.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 5678: // from gallery
				Uri makeImageUri = data.getData(); // original contentUri
				cropImage(makeImageUri);
				break;
			case 1234: // From camera
				// The camera result is read from the file given in EXTRA_OUTPUT, not from the
				// returned intent.
				if (tempImageUri != null) {
					cropImage(tempImageUri);
				}
				break;

			case 4321: // Crop
			{
				// A crop result with no extras, or with no bitmap in them, ends the flow without a
				// message.
				final Bitmap croppedBitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().getParcelable(
						"data");
				if (croppedBitmap == null) {
					break;
				}
				Log2.debug(LOG, "[onActivityResult] crop image  w : " + croppedBitmap.getWidth() + "/ h : "
						+ croppedBitmap.getHeight());
				((ImageView) getView().findViewById(R.id.profile_img_profile)).setImageBitmap(croppedBitmap);
				// execute does the file writing and network calls, and onSuccess only reports the
				// result to the user.
				new BaseTask<>(getBaseActivity(), new BaseTask.FullTask() {

					@Override
					public Object execute() throws Exception {
						String nickname = GlobalApplication.getInstance().getLocalUser().getNickname();

						// The bitmap is saved as a quality-100 JPEG named crop.jpg, kept separate
						// from the camera's temp.jpg.
						File croppedTempFile = new File(getTempDirectory()
								.getAbsolutePath(), "crop.jpg");
						croppedTempFile.createNewFile();
						FileOutputStream out = new FileOutputStream(
								croppedTempFile);
						croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						// The upload returns a path that is appended to AppConfig.mediaHost to
						// form the full URL saved with the profile.
						String profileImageUrl = AppConfig.mediaHost + getAlbumSession().uploadFile(croppedTempFile);
						// The update carries the stored nickname, not the text currently in the
						// name field, so an unsaved name edit is not sent with the picture.
						User userResponseData = getAlbumSession().putForObject(AppConfig.usersUrl, new UserRequest(nickname, profileImageUrl), User.class);
						GlobalApplication.getInstance().getLocalUser().saveProfile(userResponseData);
						croppedTempFile.delete();
						return null;
					}

					@Override
					public void onSuccess(Object ret) {
						Toast.makeText(getActivity(), getString(R.string.edit_complete), Toast.LENGTH_LONG).show();
						// During registration no event is posted here, because the name save
						// drives navigation.
						if (!isRegister) {
							de.greenrobot.event.EventBus.getDefault().post(new InvalidateEvent());
						}
					}
				}).execute();
				break;
			}

			default:
				break;
			}

		}
	}
	
	
	/**
	 * Rejects a blank or whitespace-only name with a toast. Otherwise it sends the name together
	 * with the stored profile image URL, so the picture stays as it is.
	 */
	private void saveProfileName() {
		final String name = nameInput.getText().toString();
		if (name == null || name.trim().length() <= 0) {
			Toast.makeText(getActivity(),getString(R.string.plaese_input_name), Toast.LENGTH_LONG).show();
			return;
		}
		new BaseTask<>(getBaseActivity(), new BaseTask.FullTask() {

			@Override
			public Object execute() throws Exception {
				String photoPath = GlobalApplication.getInstance().getLocalUser().getProfileImageUrl();
				User userResponseData = getAlbumSession().putForObject(AppConfig.usersUrl, new UserRequest(name, photoPath), User.class);
				GlobalApplication.getInstance().getLocalUser().saveProfile(userResponseData);
				return null;
			}

			@Override
			public void onSuccess(Object ret) {
				if (!isRegister) {
					Toast toast = Toast.makeText(getActivity(), getString(R.string.edit_complete),Toast.LENGTH_LONG);
					toast.show();
				}
				// Hides the keyboard and keeps it hidden for the window before navigating or
				// refreshing.
				nameInput.clearFocus();
				InputMethodManager mgr = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
		        mgr.hideSoftInputFromWindow(nameInput.getWindowToken(),0);
		        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		        
				// A new user goes on to the guide screen, which also finishes this activity.
				if (isRegister) {
					openGuide();
				} else {
					//기존 유저 프로파일 변경일 경우
					de.greenrobot.event.EventBus.getDefault().post(new InvalidateEvent());
				}
			}
		}).execute();
	}
	
	/**
	 * Uses the same keyboard hiding as after a save, so the keyboard does not stay open once the
	 * screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		nameInput.clearFocus();
		InputMethodManager mgr = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        mgr.hideSoftInputFromWindow(nameInput.getWindowToken(),0);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's Done key saves the same way the button does. Returning false lets
		// TextView's default Done handling, which closes the keyboard, run as well.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			saveProfileName();
		}
		
		return false;
	}
	
	@Override
	public boolean isTrackingEnabled() {
		return true;
	}
	
	@Override
	public String getScreenName() {
		// The name this screen is reported under, since isTrackingEnabled returns true.
		return "A.Profile";
	}
}
