/*
 * Lists the agreements passed in the "agreement_set" extra, one row per agreement with a button
 * that opens its full text and an accept toggle. checkedStates keeps one flag per agreement in
 * list order: getView reads it to draw each toggle, and onAcceptToggled writes it. Ticking the
 * last row only holds when every row is already ticked. Then a background task runs: if the local
 * user has no tokens, it registers the user, fetches tokens and app-check data, and opens
 * ProfileActivity; otherwise it sends the agreements to the server and opens RootActivity. Each
 * task's shouldShowError clears every flag, so the user has to accept again.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.request.AgreementRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.auth.TokenResponse;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.model2.Agreement;
import com.kakao.album.model2.AgreementSet;
import com.kakao.album.model2.AppCheckResult;
import com.kakao.album.model2.User;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Agreement page with an accept toggle for each term. Leads to ProfileActivity on registration,
 * otherwise to RootActivity.
 */
public class TermsActivity extends BaseActivity implements OnClickListener {
	protected static final Logger logger = Logger.getLogger("TermsActivity");

	/**
	 * Read from the intent in onCreate, which needs the extra to be present because it reads the
	 * agreement count straight away.
	 */
	AgreementSet agreementSet;

	/**
	 * Indexed by list position, so entry i belongs to agreementSet.agreements.items.get(i).
	 * onCreate rebuilds it with every entry false.
	 */
	List<Boolean> checkedStates;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		setTitle(R.string.terms);

		// Hides the home icon and the up arrow, so the action bar offers no way to navigate away.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		agreementSet = getIntent().getParcelableExtra("agreement_set");
		// The capacity argument leaves the list empty, so the loop must add one false per
		// agreement before set(position, ...) can be called on any index.
		checkedStates = new ArrayList<Boolean>(agreementSet.agreements.items.size());
		for (int i = 0; i < agreementSet.agreements.items.size(); i++) {
			checkedStates.add(false);
		}

		ListView keywordListView = (ListView)findViewById(R.id.terms_list_terms);
		keywordListView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds every row from checkedStates, for example after coming back from TermActivity.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds rows straight from agreementSet.agreements.items; the item id is simply the position.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(TermsActivity.this, R.layout.item_terms, null);
				convertView.setTag(new TermsItemHolder(convertView));
			}

			TermsItemHolder holder = (TermsItemHolder)convertView.getTag();
			Agreement agreementModel = agreementSet.agreements.items.get(position);

			holder.readTermsButton.setText(agreementModel.title);
			holder.readTermsButton.setOnClickListener(TermsActivity.this);
			// Recycled rows keep old tags, so the position is stored again on every bind for
			// onClick to find the agreement.
			holder.readTermsButton.setTag(position);

			holder.termsText.setText(agreementModel.shortText);

			holder.acceptButton.setOnClickListener(TermsActivity.this);
			holder.acceptButton.setTag(position);

			// A recycled toggle may still show another row's state, so it is brought in line with
			// checkedStates.
			boolean isChecked = checkedStates.get(position);
			if (holder.acceptButton.isChecked() != isChecked) {
				holder.acceptButton.setChecked(isChecked);
			}
			// check02 marks an accepted row and check01 an unaccepted one; onAcceptToggled uses
			// the same pairing.
			applyCheckIcon(holder.acceptButton, isChecked ? R.drawable.term_icon_check02 : R.drawable.term_icon_check01);
			holder.acceptButton.setText(R.string.accept);
			// ToggleButton swaps its label to textOn or textOff when its state changes, so both
			// are set to the same text to keep the label fixed.
			holder.acceptButton.setTextOn(getText(R.string.accept));
			holder.acceptButton.setTextOff(getText(R.string.accept));
			Locale locale = getResources().getConfiguration().locale;

			// Equality is exact, so only the locales "ko" and "ko_KR" match. The type test ignores
			// case, and Html.fromHtml renders the markup in the string resource.
			if ((locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA))
					&& agreementModel.type.equalsIgnoreCase("terms")) {
				holder.locationLayout.setVisibility(View.VISIBLE);
				holder.locationText.setText(Html.fromHtml(getString(R.string.description_location_terms)));
			} else {
				holder.locationLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return agreementSet.agreements.items.get(position);
		}

		@Override
		public int getCount() {
			return agreementSet.agreements.items.size();
		}

		// Caches the child views of one inflated row so each bind skips the findViewById lookups.
		final class TermsItemHolder {

			public final Button readTermsButton;

			public final TextView termsText;

			public final ToggleButton acceptButton;

			public final View locationLayout;
			
			public final TextView locationText;

			public TermsItemHolder(View v) {
				readTermsButton = (Button)v.findViewById(R.id.item_terms_btn_read_terms);
				termsText = (TextView)v.findViewById(R.id.item_terms_txt_terms);
				acceptButton = (ToggleButton)v.findViewById(R.id.item_terms_btn_accept);
				locationLayout = v.findViewById(R.id.item_terms_layout_for_location);
				locationText = (TextView)v.findViewById(R.id.item_terms_txt_terms_location);
			}
		}
	};


	@Override
	public void onClick(View v) {
		// The read button opens TermActivity with the tapped agreement. FLAG_ACTIVITY_SINGLE_TOP
		// stops a second copy of it from stacking when it is already on top.
		if (v.getId() == R.id.item_terms_btn_read_terms) {
			Integer position = (Integer)v.getTag();
			Agreement agreement = agreementSet.agreements.items.get(position);
			Intent intent = new Intent(TermsActivity.this, TermActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("agreement", agreement);
			startActivity(intent);
		} else if (v.getId() == R.id.item_terms_btn_accept) {
			onAcceptToggled((ToggleButton)v);
		}

	}

	/**
	 * setCompoundDrawables draws a drawable within the bounds it already has, so the bounds are
	 * set here from the two dimension resources. A fresh drawable is loaded on each call.
	 */
	@SuppressWarnings("deprecation")
	private void applyCheckIcon(ToggleButton acceptButton, int drawable) {
		Drawable checkIcon = getResources().getDrawable(drawable);
		checkIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.w_img_terms_check),
				getResources().getDimensionPixelSize(R.dimen.h_img_terms_check));
		acceptButton.setCompoundDrawables(checkIcon, null, null, null);
	}

	private void onAcceptToggled(ToggleButton btn) {
		// A ToggleButton flips its own state before its click listener runs, so isChecked() here
		// is already the new state.
		Integer position = (Integer)(btn.getTag());
		checkedStates.set(position, btn.isChecked());

		if (btn.isChecked()) {
			// Only the last row triggers the check. Example with 3 agreements: rows 0 and 1
			// ticked, then ticking row 2 counts 3, which is not below 3, so the flow goes on. With
			// only row 0 ticked the count is 2, and the tick is undone.
			if (agreementSet.agreements.items.size() - 1 == position) {
				Log2.debug(logger, "last checked  idx : " + position);
				int numCheckedAgreements = 0;
				for (Boolean isAgree : checkedStates) {
					if (isAgree)
						numCheckedAgreements += 1;
				}

				// Not every agreement is accepted yet, so the last toggle, its flag and its icon
				// go back to unchecked.
				if (numCheckedAgreements < checkedStates.size()) {
					btn.setChecked(false);
					checkedStates.set(position, false);
					applyCheckIcon(btn, R.drawable.term_icon_check01);
				} else {
					btn.setChecked(true);
					checkedStates.set(position, true);
					applyCheckIcon(btn, R.drawable.term_icon_check02);

					// Without stored tokens the user is treated as not yet registered, and the
					// registration path runs instead of a plain agreement submit.
					if (!GlobalApplication.getInstance().getLocalUser().hasTokens()) {
						Log2.debug(logger, "is not resgistered on alubm service");
						BaseTask<Object> task = new BaseTask<Object>(this, new BaseTask.FullTask() {
							@Override
							public Object execute() throws Exception {
								Log2.debug(logger, "start registering agreement");
								DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();

								Log2.debug(logger, "--start register new user");
								// register the user with the Kakao access token
								OAuthClient oauthService = GlobalApplication.getInstance().getAlbumOAuthService();
								User user = oauthService.registerUser(localUser.getKakaoAccessToken());
								localUser.saveProfile(user);
								
								// request accessToken
								TokenResponse tokenResponse = oauthService.requestAccessToken(localUser.getKakaoAccessToken());

								// request app check info and keep it on the local user
								AlbumApi api = GlobalApplication.getInstance().getApiService();
								api.setToken(tokenResponse);

								AppCheckResult result = api.requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, null);

								GlobalApplication.getInstance().getLocalUser().setAppNoticeUpdateTime(result.appNoticeUpdateTime);
								GlobalApplication.getInstance().getLocalUser().setNewAppVersion(result.newAppVersion);
								GlobalApplication.getInstance().getLocalUser().setEmergencyNotice(result.emergencyNotice);
								GlobalApplication.getInstance().getLocalUser().setEmergencyNoticeDate(result.emergencyNoticeDate);
								Log2.debug(logger, "--finish register new user " + user);
								return null;
							}

							@Override
							public void onSuccess(final Object result) {
								// clearTask is applied to the intent, and finish() then closes
								// this screen once ProfileActivity is started with isRegister set.
								Intent intent = new Intent(TermsActivity.this, ProfileActivity.class);
								intent.putExtra("isRegister", true);
								UIUtil.clearTask(intent, TermsActivity.this);
								startActivity(intent);
								finish();
							}

							@Override
							public boolean shouldShowError() {
								boolean result = super.shouldShowError();
								for (int i=0; i < checkedStates.size(); i++) {
									checkedStates.set(i, false);
								}
								adapter.notifyDataSetChanged();
								return result;
							}

							@Override
							public boolean isCancelable() {
								return false;
							}

						});
						// GCM setup runs right after the task is started, on this thread, without
						// waiting for the task's result. Any exception it throws is ignored, so it
						// never changes the terms flow.
						task.execute();
						try {
							GcmRegistrar.prepare(this.getApplicationContext());
							GcmRegistrar.checkState(this.getApplicationContext());
							GcmRegistrar.register(this.getApplicationContext(), AppConfig.gcmSenderId);
						} catch (Exception e) {
						}
					} else {
						Log2.debug(logger, "request accept");
						BaseTask<Object> task = new BaseTask<Object>(this, new BaseTask.FullTask() {

							@Override
							public Object execute() throws Exception {
								// Sends the whole agreements list to agreementsUrl with a PUT; the
								// response body is not read.
								getSession().putForObject(AppConfig.agreementsUrl, new AgreementRequest(agreementSet.agreements), Void.class);
								return null;
							}

							@Override
							public void onSuccess(final Object result) {
								Intent intent = new Intent(TermsActivity.this, RootActivity.class);
								UIUtil.clearTask(intent, TermsActivity.this);
								startActivity(intent);
							}

							@Override
							public boolean shouldShowError() {
								boolean result = super.shouldShowError();
								for (int i=0; i < checkedStates.size(); i++) {
									checkedStates.set(i, false);
								}
								adapter.notifyDataSetChanged();
								return result;
							}

						});
						task.execute();
					}
				}

				// Redraws after the last-row decision and returns, which skips the plain tick and
				// untick handling below.
				adapter.notifyDataSetChanged();
				return;
			}
			// Any row except the last is simply recorded as accepted.
			btn.setChecked(true);
			checkedStates.set(position, true);
			applyCheckIcon(btn, R.drawable.term_icon_check02);
		} else {
			// Unticking any row, including the last, only clears its flag and icon.
			btn.setChecked(false);
			checkedStates.set(position, false);
			applyCheckIcon(btn, R.drawable.term_icon_check01);
		}

		adapter.notifyDataSetChanged();
	}
}
