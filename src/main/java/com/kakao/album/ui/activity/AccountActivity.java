/*
 * Shows the account screen: a list with a logout row and a leave-service row, plus a footer whose
 * terms and privacy links open TermActivity. On create, a background BaseTask fetches the user's
 * email, stores it in the email field and refreshes the adapter so the logout row can show it.
 * Tapping a row opens a confirmation dialog. Confirming runs a task that calls the server, clears
 * local user data and the GCM registration, then starts SplashActivity with an accountReset flag,
 * applying UIUtil.clearTask to the intent before finishing this screen.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.account.KakaoManager;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

public class AccountActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected static final Logger logger = Logger.getLogger("AccountActivity");
    /**
     * Row indexes shared by getView and onItemClick; the adapter's fixed count of 2 must stay in
     * step with these two values.
     */
    private static int LOGOUT_POSITION = 0;
    private static int LEAVE_POSITION = 1;
    /**
     * Starts empty, so the logout row shows a blank description until the email request succeeds.
     * It is written from the fetch task and read in getView.
     */
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        setTitle(R.string.text_account);

        View footerView = View.inflate(this, R.layout.footer_account, null);
        ListView accountListView = (ListView) findViewById(R.id.account_list);
        // The footer is added as not selectable, so it does not go through onItemClick. Its two
        // links get their own click listener on the next lines.
        accountListView.addFooterView(footerView, null, false);
        accountListView.setAdapter(adapter);
        accountListView.setOnItemClickListener(this);
        findViewById(R.id.footer_account_txt_terms).setOnClickListener(this);
        findViewById(R.id.footer_account_txt_privacy).setOnClickListener(this);

        // The task's execute step does the request, and onSuccess refreshes the list so the new
        // email appears.
        new BaseTask<Void>(this, new BaseTask.FullTask<Void>() {

            @Override
            public Void execute() throws Exception {
                // The response is read as a String and copied into the activity field on the next
                // line, which is the value getView reads.
                String email = getSession().requestWithArgs(AppConfig.authHost + "/v1/users/email", String.class, null);
                AccountActivity.this.email = email;
                return null;
            }

            @Override
            public void onSuccess(Void result) {
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows each time the screen comes back, so the logout row shows the current
        // value of email.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == LOGOUT_POSITION) {
            tracker.addEvent("A.Account.Logout");
            new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_logout)
                    .setPositiveButton(getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Server logout, account logout and local cleanup run in one task;
                            // navigation happens in its callbacks.
                            new BaseTask<Void>(AccountActivity.this, new BaseTask.FullTask<Void>() {
                                @Override
                                public boolean isCancelable() {
                                    return false;
                                }

                                @Override
                                public Void execute() throws Exception {
                                    Log2.info(logger, "--start logout from kakako album");
                                    // The server call and KakaoManager.logout share one try, so an
                                    // exception is only logged and the local cleanup below still
                                    // runs. If the server call throws, the account logout is
                                    // skipped.
                                    try {
                                        getSession().postForObject(AppConfig.logoutUrl, null, Void.class);
                                        Log2.info(logger, "--start logout from kakao account");

                                        KakaoManager.logout();
                                        Log2.info(logger, "--finish logout from kakao account");
                                    } catch (Exception e) {
                                        Log2.error(logger, e);
                                    }

                                    // Passes false, unlike the leave flow, which passes true and
                                    // also clears the data source.
                                    getLocalUser().clear(false);
                                    GcmRegistrar.unregister(getApplicationContext());
                                    // The stored registration flag is reset right after
                                    // unregistering, so the saved state matches the unregistered
                                    // device.
                                    GcmRegistrar.setRegistered(getApplicationContext(), false);
                                    Log2.info(logger, "--finish logout from kakako album");
                                    return null;
                                }

                                @Override
                                public void onSuccess(Void result) {
                                    // The same restart sequence is used by logout, the logout
                                    // error path and leave: SplashActivity with accountReset true,
                                    // the task cleared, then this activity finished.
                                    Intent intent = new Intent(AccountActivity.this, SplashActivity.class);
                                    intent.putExtra("accountReset", true);
                                    UIUtil.clearTask(intent, AccountActivity.this);
                                    startActivity(intent);
                                    finish();
                                }

                                // On failure the user is still sent back to the splash screen
                                @Override
                                public boolean shouldShowError() {
                                    Intent intent = new Intent(AccountActivity.this, SplashActivity.class);
                                    intent.putExtra("accountReset", true);
                                    UIUtil.clearTask(intent, AccountActivity.this);
                                    startActivity(intent);
                                    finish();
                                    // Navigation runs first, and the default result still decides
                                    // whether the error is displayed.
                                    return super.shouldShowError();
                                }
                            }).execute();
                        }
                    }).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (position == LEAVE_POSITION) {
            tracker.addEvent("A.Account.Unregister");
            new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_quit)
                    .setPositiveButton(getString(R.string.dialog_btn_quit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike logout, the server delete is not wrapped in a try. If
                            // removeForObject throws, the local clearing steps in execute do not
                            // run, and this task has no shouldShowError override to navigate away.
                            new BaseTask<Void>(AccountActivity.this, new BaseTask.FullTask<Void>() {
                                @Override
                                public boolean isCancelable() {
                                    return false;
                                }

                                @Override
                                public Void execute() throws Exception {
                                    Log2.info(logger, "--start quit from kakako album");
                                    getSession().removeForObject(AppConfig.usersUrl, Void.class);

                                    // clear(true) and clearAll on the data source remove more
                                    // local state than logout's clear(false).
                                    getLocalUser().clear(true);
                                    GlobalApplication.getInstance().getDataSource().clearAll();
                                    GcmRegistrar.unregister(getApplicationContext());
                                    GcmRegistrar.setRegistered(getApplicationContext(), false);
                                    Log2.info(logger, "--finish quit from kakako album");
                                    return null;
                                }

                                @Override
                                public void onSuccess(Void result) {
                                    Intent intent = new Intent(AccountActivity.this, SplashActivity.class);
                                    intent.putExtra("accountReset", true);
                                    UIUtil.clearTask(intent, AccountActivity.this);
                                    startActivity(intent);
                                    finish();
                                }
                            }).execute();
                        }
                    }).setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        }
    }

    @Override
    public final String getScreenName() {
        return "A.Account";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The intent is built before the switch. The default case returns without starting it, so
        // only the two footer ids open TermActivity, each with a title and a URL under
        // agreementsUrl.
        Intent intent = new Intent(this, TermActivity.class);
        switch (v.getId()) {
            case R.id.footer_account_txt_terms:
                intent.putExtra("title", getString(R.string.line_terms));
                intent.putExtra("url", AppConfig.agreementsUrl+"/terms");
                break;
            case R.id.footer_account_txt_privacy:
                intent.putExtra("title", getString(R.string.line_service_privacy));
                intent.putExtra("url", AppConfig.agreementsUrl+"/privacy");
                break;
            default:
                return;
        }
        startActivity(intent);
    }


    /**
     * Two-row adapter with no backing data: getItem returns null, and each row's content comes
     * from its position and the email field.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated only when none is recycled. Its ItemViewHolder is kept in the
            // tag, so the findViewById lookups run once per inflated view.
            if (convertView == null) {
                convertView = View.inflate(AccountActivity.this, R.layout.item_account, null);
                convertView.setTag(new ItemViewHolder(convertView));
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            if (position == LOGOUT_POSITION) {
                holder.titleView.setText(R.string.logout);
                // Visibility is set in both branches because a recycled view may come from the
                // other row in the opposite state.
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(email);
            } else if (position == LEAVE_POSITION) {
                holder.titleView.setText(R.string.leave_service);
                holder.descriptionView.setVisibility(View.GONE);
            }
            return convertView;
        }

        final class ItemViewHolder {
            public final TextView titleView;
            public final TextView descriptionView;

            public ItemViewHolder(final View itemView) {
                this.titleView = (TextView)itemView.findViewById(R.id.item_account_txt_title);
                this.descriptionView = (TextView)itemView.findViewById(R.id.item_account_txt_description);
            }
        }
    };


}
