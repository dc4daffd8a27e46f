/*
 * Three-page start guide shown in a pager with the action bar hidden. GuidePagerAdapter builds
 * each page from a title, a message and an image. onPageSelected keeps the radio indicator and the
 * next and create buttons in step with the page. Next advances one page, and create, shown only on
 * the last page, starts UploadingMetadataActivity with an intent passed through UIUtil.clearTask.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.ui.widget.HeightMesureViewPager;
import com.kakao.common.log.Logger;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    protected static final Logger LOG = Logger.getLogger("GuideActivity");
    private GuidePagerAdapter adapter;
    private View createButton;
    /**
     * Page shown first; it is read only in onCreate and not updated on page changes.
     */
    private int currentPage = 0;
    private View nextButton;
    private HeightMesureViewPager pager;

    /**
     * Pages are built on demand and removed on destroy; each page's view is also its key object,
     * so isViewFromObject compares by identity.
     */
    public final class GuidePagerAdapter extends PagerAdapter {
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View page = View.inflate(GuideActivity.this, R.layout.item_guide, null);
            TextView title = (TextView) page.findViewById(R.id.item_guide_txt_title);
            TextView msg = (TextView) page.findViewById(R.id.item_guide_txt_msg);
            ImageView img = (ImageView) page.findViewById(R.id.item_guide_img);
            // Positions 0 to 2 map to guides 1 to 3; any other position falls back to the first
            // guide's content, though getCount never yields one.
            switch (position) {
                case 0:
                    // Titles go through Html.fromHtml, so markup in the title strings is rendered,
                    // while messages are set as plain text.
                    title.setText(Html.fromHtml(GuideActivity.this.getString(R.string.msg_start_guide_title_1)));
                    msg.setText(GuideActivity.this.getString(R.string.msg_start_guide_msg_1));
                    img.setImageResource(R.drawable.start_image01);
                    break;
                case 1:
                    title.setText(Html.fromHtml(GuideActivity.this.getString(R.string.msg_start_guide_title_2)));
                    msg.setText(GuideActivity.this.getString(R.string.msg_start_guide_msg_2));
                    img.setImageResource(R.drawable.start_image02);
                    break;
                case 2:
                    title.setText(Html.fromHtml(GuideActivity.this.getString(R.string.msg_start_guide_title_3)));
                    msg.setText(GuideActivity.this.getString(R.string.msg_start_guide_msg_3));
                    img.setImageResource(R.drawable.start_image03);
                    break;
                default:
                    title.setText(Html.fromHtml(GuideActivity.this.getString(R.string.msg_start_guide_title_1)));
                    msg.setText(GuideActivity.this.getString(R.string.msg_start_guide_msg_1));
                    img.setImageResource(R.drawable.start_image01);
                    break;
            }
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public final int getCount() {
            // Must match the three cases above and the three radio buttons handled in
            // onPageSelected.
            return 3;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        getSupportActionBar().hide();
        this.adapter = new GuidePagerAdapter();
        this.pager = (HeightMesureViewPager) findViewById(R.id.guide_pager);
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        // currentPage is 0, so the pager opens on the first guide page.
        this.pager.setCurrentItem(this.currentPage);
        this.nextButton = findViewById(R.id.guide_layout_btn_next);
        this.nextButton.setOnClickListener(this);
        this.createButton = findViewById(R.id.guide_layout_btn_create);
        this.createButton.setOnClickListener(this);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 2 leave the indicator unchanged.
        RadioGroup indicator = (RadioGroup) findViewById(R.id.guide_radio_group);
        switch (position) {
            case 0:
                indicator.check(R.id.guide_radio_0);
                break;
            case 1:
                indicator.check(R.id.guide_radio_1);
                break;
            case 2:
                indicator.check(R.id.guide_radio_2);
                break;
        }
        // The last page shows the create button instead of next
        if (position == 2) {
            this.nextButton.setVisibility(View.GONE);
            this.createButton.setVisibility(View.VISIBLE);
            return;
        }
        this.nextButton.setVisibility(View.VISIBLE);
        this.createButton.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_layout_btn_next) {
            // Advances one page; next is hidden on page 2, so it is pressed only from pages 0 and
            // 1.
            this.pager.setCurrentItem(this.pager.getCurrentItem() + 1);
        } else if (v.getId() == R.id.guide_layout_btn_create) {
            // Create leads to UploadingMetadataActivity, and the intent goes through
            // UIUtil.clearTask before it is started.
            Intent intent = new Intent(this, UploadingMetadataActivity.class);
            UIUtil.clearTask(intent, this);
            startActivity(intent);
        }
    }
}
