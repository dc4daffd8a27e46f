/*
 * Stand-in for SlidingMenu of the SlidingMenu library (com.slidingmenu.lib), which no package
 * registry serves. Written from its callers in this tree (RootActivity with its two menu listeners, and
 * SlidingActivityHelper): a content view ("above") that slides aside to show a menu view
 * ("behind"). OnOpenListener is told when the menu starts to open and OnOpenedListener once it is
 * open; toggle() opens or closes the menu, showContent() shows the content again and
 * isMenuShowing() tells whether the menu is showing.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Listener told when the menu starts to open. */
	public interface OnOpenListener {
		void onOpen();
	}

	/** Listener told once the menu is fully open. */
	public interface OnOpenedListener {
		void onOpened();
	}

	private static final int TOUCHMODE_MARGIN = 0;
	private static final int TOUCHMODE_FULLSCREEN = 1;
	private static final int DURATION = 250;
	/** Width of the left edge that starts a drag in margin mode, in dp. */
	private static final int MARGIN_DP = 24;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final Paint fadePaint = new Paint();

	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	private boolean menuShowing;
	private float offset;
	private ValueAnimator animator;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;

	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	private boolean dragAllowed, dragging, openNotified;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		fadePaint.setColor(Color.BLACK);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** The part of the content that stays visible while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.rightMargin = behindOffset;
		behind.setLayoutParams(params);
		if (menuShowing && animator == null) {
			setOffset(openWidth());
		}
	}

	/** How dark the menu is drawn while it is still covered, from 0 (never) to 1 (black). */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		invalidate();
	}

	/** 0: a drag from the left edge opens the menu; 1: a drag anywhere on the content; 2: none. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	/** Toggles the menu. */
	public void toggle() {
		if (menuShowing) {
			showContent(true);
		} else {
			showMenu(true);
		}
	}

	/** Shows the content, closing the menu. */
	public void showContent() {
		showContent(true);
	}

	/** Whether the menu is showing. */
	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu(boolean animate) {
		boolean wasShowing = menuShowing;
		menuShowing = true;
		if (!wasShowing && !openNotified && openListener != null) {
			openListener.onOpen();
		}
		openNotified = false;
		slideTo(openWidth(), animate, !wasShowing || offset != openWidth());
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		openNotified = false;
		slideTo(0, animate, false);
	}

	private int openWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void slideTo(float target, boolean animate, final boolean notifyOpened) {
		ValueAnimator running = animator;
		animator = null;
		if (running != null) {
			running.cancel();
		}
		if (!animate || getWidth() == 0 || offset == target) {
			setOffset(target);
			if (notifyOpened && openedListener != null) {
				openedListener.onOpened();
			}
			return;
		}
		final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
		slide.setDuration(DURATION);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A slide cancelled by a newer one leaves the listeners to the newer one.
				if (animation != animator) {
					return;
				}
				animator = null;
				if (notifyOpened && menuShowing && openedListener != null) {
					openedListener.onOpened();
				}
			}
		});
		animator = slide;
		slide.start();
	}

	private void setOffset(float x) {
		offset = x;
		above.setTranslationX(x);
		behind.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (animator == null && !dragging) {
			setOffset(menuShowing ? openWidth() : 0);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == behind && offset > 0) {
			// The still covered part of the menu is darkened, and the shadow falls on its edge.
			int open = openWidth();
			float closed = open > 0 ? 1f - Math.min(1f, offset / open) : 0f;
			int alpha = (int) (fadeDegree * closed * 255);
			if (alpha > 0) {
				fadePaint.setAlpha(alpha);
				canvas.drawRect(0, 0, offset, getHeight(), fadePaint);
			}
			if (shadow != null && shadowWidth > 0) {
				shadow.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
				shadow.draw(canvas);
			}
		}
		return more;
	}

	private boolean startsDrag(float x) {
		if (menuShowing) {
			return x >= offset;
		}
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			return x <= MARGIN_DP * getResources().getDisplayMetrics().density;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				dragging = false;
				dragAllowed = startsDrag(downX);
				// While the menu is open, touches on the visible content belong to the menu.
				return menuShowing && dragAllowed;
			case MotionEvent.ACTION_MOVE:
				checkDragStart(ev);
				break;
			default:
				break;
		}
		return dragging;
	}

	private void checkDragStart(MotionEvent ev) {
		if (!dragAllowed || dragging) {
			return;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
				&& ((!menuShowing && dx > 0) || (menuShowing && dx < 0))) {
			dragging = true;
			lastX = ev.getX();
			ValueAnimator running = animator;
			animator = null;
			if (running != null) {
				running.cancel();
			}
			if (!menuShowing && openListener != null) {
				openListener.onOpen();
				openNotified = true;
			}
			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				dragging = false;
				dragAllowed = startsDrag(downX);
				return dragAllowed;
			case MotionEvent.ACTION_MOVE:
				checkDragStart(ev);
				if (dragging) {
					float x = Math.max(0, Math.min(openWidth(), offset + ev.getX() - lastX));
					lastX = ev.getX();
					setOffset(x);
				}
				return dragAllowed;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (dragging) {
					dragging = false;
					boolean open = velocity > minFlingVelocity
							|| (velocity > -minFlingVelocity && offset > openWidth() / 2f);
					if (open) {
						showMenu(true);
					} else {
						showContent(true);
					}
				} else if (menuShowing && dragAllowed && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					// A tap on the visible part of the content closes the menu.
					showContent(true);
				}
				return true;
			default:
				return dragAllowed;
		}
	}
}
