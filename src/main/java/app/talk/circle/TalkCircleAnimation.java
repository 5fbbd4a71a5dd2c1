/*
 * Draws a full-screen overlay around a pressed anchor view for press-to-talk: an expanding ring,
 * pulsing arrows, a recording circle with the elapsed time, a lock icon and a tooltip. The class
 * is itself the Animation that drives the overlay. The state field chooses what
 * applyTransformation interpolates, and onAnimationEnd chains the expand into repeated pulses and
 * the shrink into a reset. Touches flow through onTouch into press, onMove and onRelease, which
 * start talking when the finger reaches the ring, track the lock zone, and either finish or keep
 * talking on release. A Handler ticker polls the SttRecord every 500 ms for duration and state,
 * and shows hints and countdowns. attachTo must run before press, because parent and circleView
 * are used throughout.
 */
package app.talk.circle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttRecord;

/**
 * Serves as its own animation listener and as the touch listener for the overlay view, so a single
 * object holds all the shared state below.
 */
public class TalkCircleAnimation extends Animation implements
		Animation.AnimationListener, View.OnTouchListener {
	private final static String TAG = "SttAnimationCircle";

	public interface Callback {
		void onInteraction();
		void onPressStart();

		SttRecord getTalkService();

		void setRecording(boolean enabled);

		void setAnchorLocation(int[] location);
		Rect getSafeInsets();

		void onTalkReset();
		void onLayoutChanged();
	}

	/**
	 * Set by the constructor; most paths call it without a null check, so it must be non-null.
	 */
	Callback callback = null;

	/**
	 * Radii are in pixels. maxRadius is half the anchor's larger side, and ringRadius and
	 * shrinkRadius are measured outward from that edge, so the rings are drawn at maxRadius plus
	 * these values.
	 */
	int baseRadius;
	int maxRadius;
	int strokeWidth;
	int ringRadius;
	int ringColor;
	int fillColor;
	int shrinkRadius;
	int innerArrowColor, outerArrowColor;
	int dimAlpha, fromDim, toDim;
	int alpha, fromAlpha, toAlpha;
	int fromRadius, toRadius;
	int centerX, centerY;
	/**
	 * States 4 and 5 only fade the tooltip in or out. The ring values stay as they were, and
	 * isRunning treats every non-zero state as running.
	 */
	int state = 0; // 0=idle 1=expand 2=pulse 3=shrink 4=tooltip in 5=tooltip out
	boolean inLockZone = false;
	boolean tapMode = false;
	/**
	 * Stays -1 while the finger is down. onRelease sets it to the elapsed seconds at release, and
	 * the ticker uses that to start the stop countdown.
	 */
	int angle = -1;
	boolean active = false, moved = false;
	int lastShownSeconds = 0;
	int elapsedSeconds = 0;
	String timeText = "";
	int pulseCount = 0;
	/**
	 * Tooltip visibility from 0 to 1. It scales the tooltip alpha in onDraw and is only raised or
	 * lowered by the matching animation states.
	 */
	float progress = 0f;
	boolean lockTipShown = false;
	boolean pttLocked = false;
	boolean autoStart = false;

	SttRecord talkService = null;
	long pressStartTime = 0;
	ViewGroup parent = null;
	CircleView circleView = null;

	View anchorView = null;

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	Handler handler = new Handler();
	Runnable ticker = new UpdateTicker();

	/**
	 * Runs every 500 ms from beginPress until the animation returns to idle, then removes itself
	 * instead of rescheduling.
	 */
	class UpdateTicker implements Runnable {
		@Override
		public void run() {
			try {
				Context context = parent.getContext();
				if ((context == null) || !isRunning()) {
					handler.removeCallbacks(ticker);
					return;
				}

				if (isActive()) {
					Resources res = context.getResources();
					// Duration
					boolean redraw = false;
					// Updates the text only when the formatted value changes, so the view is
					// invalidated at most once per visible change.
					if (talkService != null) {
						long seconds = talkService.getDuration();
						elapsedSeconds = (int) seconds;
						String text = MyApp.formatDuration(context, seconds);
						if (!TextUtils.equals(timeText, text)) {
							timeText = text;
							redraw = true;
						}
					}

					// Lock hint
					long now = System.currentTimeMillis();
					// Shows the lock hint once, and only if the finger has been held for more than
					// 8 seconds outside tap mode. onRelease also sets lockTipShown, so a release
					// before 8 s suppresses the hint.
					if (angle < 0 && pressStartTime > 0
							&& ((now - pressStartTime) > 8000) && !tapMode
							&& !lockTipShown) {
						lockTipShown = true;
						circleView.buildTooltip(res
								.getString(pttLocked ? R.string.tip_talk_lock_ptt
										: R.string.tip_talk_lock));
						startRelease(true);
					}

					// Stop limit countdown
					if (angle >= 0) {
						// The limit is 180 seconds past the moment of release. For example, a
						// release at 30 s gives a limit of 210, the countdown tooltip appears from
						// 190 s, and the talk finishes at 210 s.
						int timeLimit = 180 + angle;
						int limitRemaining = timeLimit - elapsedSeconds;
						if (limitRemaining <= 0)
							finishTalk();
						else if ((limitRemaining <= 20)
								&& (limitRemaining != lastShownSeconds)) {
							lastShownSeconds = limitRemaining;
							redraw = true;
							circleView.buildTooltip(Html.fromHtml(res
									.getString(
											pttLocked ? R.string.tip_talk_stop_ptt
													: R.string.tip_talk_stop,
											limitRemaining)));
							// The release animation is started only when the tooltip is not
							// already fading in.
							if (state != 4) {
								startRelease(true);
								if (talkService != null)
									talkService.release();
							}
						}
					}

					// Redraw
					if (redraw && (circleView != null))
						circleView.invalidate();
				}

				// Refresh
				refreshState();
				// Reschedules before notifying the callback, so an exception in onInteraction does
				// not stop the ticker.
				handler.postDelayed(this, 500);
				callback.onInteraction();
			} catch (Exception e) {
				MyApp.logError(TAG, e);
			}
		}
	}

	/**
	 * The anchor's padding, copied in beginPress, insets the microphone icon inside the anchor
	 * circle.
	 */
	Rect padding = new Rect();

	class CircleView extends View {
		private int width = 0;
		private int height = 0;

		private Path arrowPath = null;
		private Path arrowPathBack = null;

		private Paint paint;
		private TextPaint textPaint;
		private StaticLayout tooltipLayout = null;
		private RectF tooltipRect = null;
		private int tooltipX = 0, tooltipWidth = 0;
		private int tooltipY = 0;
		private int tooltipBgColor = 0, tooltipFgColor = 0;
		private final int padding;
		private final int iconSize, cornerRadius;
		private final Bitmap micIcon, lockIcon;
		private Rect micRect = null, lockRect = null;
		private boolean tooltipAbove = false;
		private int tipTopSpace = 0, tipBottomSpace = 0;
		private final int recColor, textSize;

		/**
		 * Recomputes the layout from the parent size and the anchor center. It bails out before a
		 * layout pass or before beginPress has set anchorView. tipTopSpace and tipBottomSpace are
		 * the room left above and below the fully expanded ring after the safe insets.
		 */
		void updateBounds() {
			width = (parent != null) ? parent.getWidth() : 0;
			height = (parent != null) ? parent.getHeight() : 0;
			if ((callback == null) || (anchorView == null) || (width == 0)
					|| (height == 0))
				return;
			tooltipLayout = null;
			tooltipRect = null;

			Resources res = getResources();
			Rect insets = (callback != null) ? callback.getSafeInsets() : null;
			tipTopSpace = centerY - maxRadius - baseRadius;
			tipBottomSpace = height - centerY - maxRadius - baseRadius;
			if (insets != null) {
				tipTopSpace -= insets.top;
				tipBottomSpace -= insets.bottom;
			}
			// This side choice also places the lock icon and the duration text, so they sit on the
			// same side as the tooltip.
			tooltipAbove = (tipTopSpace > 0);

			buildArrows();
			if (!tapMode)
				buildTooltip(res.getString(R.string.tip_talk));

			Rect anchorPadding = TalkCircleAnimation.this.padding;
			micRect = new Rect(centerX - maxRadius + anchorPadding.left, centerY
					- maxRadius + anchorPadding.top, centerX + maxRadius
					- anchorPadding.right, centerY + maxRadius - anchorPadding.bottom);
			// The lock icon is 30 dp square and centered two thirds of baseRadius beyond the
			// anchor edge. With baseRadius 300 px it sits 200 px above or below the anchor.
			int lockY, lockHalfSize = MyApp.dpToPx(res, 15);
			if (tooltipAbove)
				lockY = centerY - maxRadius - ((baseRadius * 2) / 3);
			else
				lockY = centerY + maxRadius + ((baseRadius * 2) / 3);
			lockRect = new Rect(centerX - lockHalfSize, lockY - lockHalfSize,
					centerX + lockHalfSize, lockY + lockHalfSize);
		}

		/**
		 * Builds two sets of four triangles that point outward from the center, left, right, up
		 * and down. arrowPath sits near the ring edge, and arrowPathBack sits 1.7 triangle sizes
		 * further in.
		 */
		void buildArrows() {
			Resources res = getResources();
			arrowPath = new Path();
			arrowPathBack = new Path();

			final int triangleSize = MyApp.dpToPx(res, 18);
			final int triangleWidth = MyApp.dpToPx(res, 8);
			final int triangleThickness = (int) (triangleSize * 1.7);
			// Keeps each outer tip 1.3 triangle sizes inside the full ring radius, baseRadius plus
			// maxRadius.
			final int outerLength = (baseRadius + maxRadius) - (int) (triangleSize * 1.3);
			final int innerLength = outerLength - triangleThickness;

			arrowPath.moveTo(centerX - outerLength, centerY);
			arrowPath.lineTo(centerX - outerLength + triangleSize, centerY
					- triangleWidth);
			arrowPath.lineTo(centerX - outerLength + triangleSize, centerY
					+ triangleWidth);
			arrowPath.close();

			arrowPathBack.moveTo(centerX - innerLength, centerY);
			arrowPathBack.lineTo(centerX - innerLength + triangleSize, centerY
					- triangleWidth);
			arrowPathBack.lineTo(centerX - innerLength + triangleSize, centerY
					+ triangleWidth);
			arrowPathBack.close();

			arrowPath.moveTo(centerX + outerLength, centerY);
			arrowPath.lineTo(centerX + outerLength - triangleSize, centerY
					- triangleWidth);
			arrowPath.lineTo(centerX + outerLength - triangleSize, centerY
					+ triangleWidth);
			arrowPath.close();

			arrowPathBack.moveTo(centerX + innerLength, centerY);
			arrowPathBack.lineTo(centerX + innerLength - triangleSize, centerY
					- triangleWidth);
			arrowPathBack.lineTo(centerX + innerLength - triangleSize, centerY
					+ triangleWidth);
			arrowPathBack.close();

			arrowPath.moveTo(centerX, centerY - outerLength);
			arrowPath.lineTo(centerX - triangleWidth, centerY - outerLength
					+ triangleSize);
			arrowPath.lineTo(centerX + triangleWidth, centerY - outerLength
					+ triangleSize);
			arrowPath.close();

			arrowPathBack.moveTo(centerX, centerY - innerLength);
			arrowPathBack.lineTo(centerX - triangleWidth, centerY - innerLength
					+ triangleSize);
			arrowPathBack.lineTo(centerX + triangleWidth, centerY - innerLength
					+ triangleSize);
			arrowPathBack.close();

			arrowPath.moveTo(centerX, centerY + outerLength);
			arrowPath.lineTo(centerX - triangleWidth, centerY + outerLength
					- triangleSize);
			arrowPath.lineTo(centerX + triangleWidth, centerY + outerLength
					- triangleSize);
			arrowPath.close();

			arrowPathBack.moveTo(centerX, centerY + innerLength);
			arrowPathBack.lineTo(centerX - triangleWidth, centerY + innerLength
					- triangleSize);
			arrowPathBack.lineTo(centerX + triangleWidth, centerY + innerLength
					- triangleSize);
			arrowPathBack.close();
		}

		/**
		 * Lays out the tooltip text. It is placed either across the full width above or below the
		 * ring, or beside the ring on the wider side, and tooltipRect is the text box grown by
		 * padding on all sides.
		 */
		void buildTooltip(CharSequence text) {
			try {
				if ((callback == null) || (anchorView == null) || (width == 0)
						|| (height == 0))
					return;

				Resources res = getResources();
				Rect insets = (callback != null) ? callback.getSafeInsets()
						: null;
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(MyApp.dpToPx(res, 16));
				final int maxWidth = MyApp.dpToPx(res, 360);

				int leftSpace = centerX - baseRadius - maxRadius;
				int rightSpace = width - centerX - baseRadius - maxRadius;
				tooltipX = iconSize;
				if (insets != null) {
					tooltipX += insets.left;
					leftSpace -= insets.left;
					rightSpace -= insets.right;
				}

				// The full-width layout is used when even the wider side cannot hold 360 dp. For
				// example, 300 px left and 500 px right against a 360 dp limit of 1080 px at 3x
				// density picks full width.
				boolean tooWide = ((int) maxWidth) >= Math.max(leftSpace,
						rightSpace);
				if (tooWide) {
					tooltipWidth = width - (iconSize * 2);
					if (insets != null) {
						tooltipWidth -= (insets.left + insets.right);
						tooltipX += insets.left;
					}
				} else {
					if (leftSpace > rightSpace) {
						tooltipWidth = centerX - baseRadius - maxRadius
								- (iconSize * 2);
						if (insets != null)
							tooltipWidth -= insets.left;
					} else {
						tooltipWidth = width - centerX - baseRadius - maxRadius
								- (iconSize * 2);
						if (insets != null)
							tooltipWidth -= insets.right;
					}

					if (tooltipWidth > maxWidth)
						tooltipWidth = (int) maxWidth;
				}

				tooltipLayout = new StaticLayout(text, textPaint, tooltipWidth,
						Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
				int textHeight = tooltipLayout.getHeight();
				if (tooWide) {
					if (tipTopSpace > iconSize + padding + textHeight)
						tooltipY = centerY - maxRadius - baseRadius - iconSize
								- textHeight;
					else
						tooltipY = centerY + maxRadius + baseRadius + iconSize;
				} else {
					// In the side layout the text top aligns with the ring top when there is room
					// above, and otherwise the text bottom aligns with the ring bottom.
					if (tipTopSpace > (padding * 2))
						tooltipY = centerY - maxRadius - baseRadius;
					else
						tooltipY = centerY + maxRadius + baseRadius - textHeight;
					if (leftSpace > rightSpace)
						tooltipX = centerX - maxRadius - baseRadius - iconSize
								- tooltipWidth;
					else
						tooltipX = centerX + maxRadius + baseRadius + iconSize;
				}

				tooltipRect = new RectF(tooltipX - padding, tooltipY - padding,
						tooltipX + tooltipLayout.getWidth() + padding,
						tooltipY + tooltipLayout.getHeight() + padding);
			} catch (Exception e) {
				MyApp.logError(TAG, e);
			}
		}

		/**
		 * Paints in a fixed order, each layer over the one before: dim background, recording
		 * circle and time, anchor outline, ring, shrink disc, microphone, lock, arrows, tooltip.
		 * Nothing is drawn until buildArrows has run.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				if ((arrowPath != null) && (arrowPathBack != null)) {
					/* Dim screen */
					canvas.drawColor(Color.argb(dimAlpha, 0, 0, 0));

					/* Recording background and duration */
					if (pressStartTime > 0) {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(recColor);
						canvas.drawCircle(centerX, centerY, maxRadius, paint);

						// The time text is hidden while the overlay shrinks away.
						if (state != 3) {
							paint.setTextSize(textSize);
							paint.setTypeface(Typeface.DEFAULT_BOLD);
							paint.setTextAlign(Paint.Align.CENTER);
							canvas.drawText(timeText, centerX,
									tooltipAbove ? (centerY - maxRadius - textSize)
											: (centerY + maxRadius + (textSize * 2)),
									paint);
						}
					}

					/* Anchor outline */
					paint.setColor(ringColor);
					paint.setStrokeWidth((float) (strokeWidth / 2.0));
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(centerX, centerY, maxRadius, paint);

					/* Expanding circle */
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(fillColor);
					canvas.drawCircle(centerX, centerY, maxRadius + ringRadius,
							paint);
					paint.setColor(ringColor);
					paint.setStrokeWidth(strokeWidth);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(centerX, centerY, maxRadius + ringRadius,
							paint);

					/* Shrinking circle */
					if (!isActive()) {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(fillColor);
						canvas.drawCircle(centerX, centerY, maxRadius
								+ shrinkRadius, paint);
					}

					/* Microphone */
					paint.setColor(Color.WHITE);
					canvas.drawBitmap(micIcon, null, micRect, paint);

					if (pressStartTime > 0 && inLockZone && state != 3) {
						paint.setColor(ringColor);
						canvas.drawBitmap(lockIcon, null, lockRect, paint);
					}

					/* Arrows */
					if (!isActive() && (state == 2)) {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(outerArrowColor);
						canvas.drawPath(arrowPathBack, paint);
						paint.setColor(innerArrowColor);
						canvas.drawPath(arrowPath, paint);
					}

					/* Tooltip */
					if ((tooltipLayout != null) && (tooltipRect != null)
							&& (progress > 0)) {
						// Tooltip alpha is the color's own alpha times progress. For example,
						// alpha 200 at progress 0.5 is drawn at 100.
						paint.setColor(Color.argb(
								(int) (progress * Color.alpha(tooltipBgColor)),
								Color.red(tooltipBgColor),
								Color.green(tooltipBgColor),
								Color.blue(tooltipBgColor)));
						paint.setStyle(Paint.Style.FILL);
						canvas.drawRoundRect(tooltipRect, cornerRadius,
								cornerRadius, paint);

						canvas.save();
						canvas.translate(tooltipX, tooltipY);
						textPaint.setColor(Color.argb(
								(int) (progress * Color.alpha(tooltipFgColor)),
								Color.red(tooltipFgColor),
								Color.green(tooltipFgColor),
								Color.blue(tooltipFgColor)));
						tooltipLayout.draw(canvas);
						canvas.restore();
					}
				}
			} catch (Throwable e) {
				MyApp.logError(TAG, e);
			}
		}

		public CircleView(Context context) {
			super(context);
			setId(R.id.circle_view);
			Resources res = context.getResources();
			this.padding = MyApp.dpToPx(res, 4);
			this.iconSize = MyApp.dpToPx(res, 20);
			this.cornerRadius = MyApp.dpToPx(res, 3);
			this.textSize = MyApp.dpToPx(res, 22);
			final int tooltipBg = res.getColor(R.color.color_talk_btn_tooltip_bg);
			final int tooltipFg = res.getColor(R.color.color_talk_btn_tooltip_fg);
			this.tooltipBgColor = tooltipBg;
			this.tooltipFgColor = tooltipFg;
			this.recColor = res.getColor(R.color.colorCircleRec);
			this.micIcon = BackgroundTinter.tint(context,
					R.drawable.ic_menu_mic, Color.WHITE);
			this.lockIcon = BackgroundTinter.tint(context, R.drawable.ic_lock,
					recColor);
			this.paint = new Paint();
			this.textPaint = new TextPaint();
		}
	}

	public TalkCircleAnimation(Callback callback) {
		setAnimationListener(this);
		this.callback = callback;
	}

	/**
	 * Ends at once without the shrink animation. It notifies the service only if talking had
	 * started, then resets to idle.
	 */
	public void stopTalking() {
		try {
			if (active && (talkService != null))
				try {
					talkService.isEnabled(3);
				} catch (Exception e) {
					MyApp.logError(TAG, e);
				}
			resetState();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	/**
	 * Called by the animation framework with normalized progress, and by beginPress with 1.0 for
	 * an immediate expand; the transform is unused. The parameter progress shadows the tooltip
	 * field, which is reached as this.progress.
	 */
	@Override
	public void applyTransformation(float progress, Transformation transform) {
		try {
			Resources res = parent.getResources();

			if ((state == 1) || (state == 3)) {
				// Linear interpolation. Expanding from 6 px to 300 px, a progress of 0.5 gives 6 +
				// 147 = 153 px.
				ringRadius = fromRadius
						+ ((int) ((toRadius - fromRadius) * progress));
				// Keeps the shrink disc no larger than the shrinking ring.
				if ((state == 3) && (ringRadius < shrinkRadius))
					shrinkRadius = ringRadius;

				dimAlpha = fromDim + ((int) ((toDim - fromDim) * progress));

				alpha = fromAlpha + ((int) ((toAlpha - fromAlpha) * progress));
				ringColor = Color.argb(alpha, Color.red(ringColor),
						Color.green(ringColor), Color.blue(ringColor));
				// While shrinking, the tooltip fades with 1 - progress, but only downward, so a
				// tooltip already fainter never brightens.
				if ((state == 3) && (this.progress > 0)
						&& ((1f - progress) < this.progress)) {
					this.progress = (1f - progress);
				}
			} else if (state == 2) {
				// Both arrow sets run one full fade-in and fade-out in the first half of the 2.5 s
				// pulse, then stay dark. The second set lags by 0.04, which is 100 ms. Intensity
				// is (1 - cos 2πp) / 2, peaking at 1 when p is 0.5.
				float progress2 = (progress < 0.04f) ? 0.0f
						: ((progress < 0.54f) ? (progress - 0.04f) * 2.0f
								: 1.0f);
				float progress1 = (progress < 0.5f) ? progress * 2.0f : 1.0f;
				double intensity1 = (1.0 + Math.sin((progress1 * 2 * Math.PI)
						- (Math.PI / 2))) / 2;
				double intensity2 = (1.0 + Math.sin((progress2 * 2 * Math.PI)
						- (Math.PI / 2))) / 2;

				final int iconTint = res.getColor(R.color.colorCircle);
				outerArrowColor = Color.argb((int) (intensity1 * 255),
						Color.red(iconTint), Color.green(iconTint),
						Color.blue(iconTint));
				innerArrowColor = Color.argb((int) (intensity2 * 255),
						Color.red(iconTint), Color.green(iconTint),
						Color.blue(iconTint));

				if (!this.active) {
					if (pulseCount == 1) {
						// On the first pulse the tooltip fades in from 12.5 % of the pulse if the
						// finger has not moved, reaching full at 62.5 %. For example, a pulse
						// progress of 0.375 gives 0.5. Once visible it keeps growing even after a
						// move. It never decreases here.
						if ((!moved && (progress > 0.125)) || (this.progress > 0)) {
							float value = (float) Math.min(
									(progress - 0.125) * 2, 1d);
							if (value > this.progress)
								this.progress = value;
						}
					} else if ((pulseCount == 2) && (intensity1 > this.progress))
						this.progress = (float) intensity1;
				}
			} else if (state == 4) {
				if (progress > this.progress)
					this.progress = progress;
			} else if (state == 5) {
				if ((1f - progress) < this.progress)
					this.progress = 1f - progress;
			}

			if (circleView != null)
				circleView.invalidate();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	/**
	 * Polls the service. The first time isPaused reports true while not saving, it stamps
	 * pressStartTime and switches the rings to the recording color. Any false result from isPaused
	 * finishes the talk, and finishTalk ignores repeat calls.
	 */
	public void refreshState() {
		try {
			boolean redraw = false;

			if (talkService != null) {
				boolean press = talkService.isPaused();
				boolean saving = talkService.isSaving();
				if (press) {
					if ((pressStartTime <= 0) && !saving) {
						pressStartTime = System.currentTimeMillis();
						redraw = true;
						updateRingColors();
					}
				} else {
					finishTalk();
				}
			}

			if (redraw && (circleView != null))
				circleView.invalidate();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Chains states. A finished expand starts pulsing and sets recording on, unless talking
	 * already started or it is tap mode. Each finished pulse starts the next until talking starts.
	 * A finished shrink returns to idle.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			if (state == 1) {
				if (!active && !tapMode) {
					callback.setRecording(true);
					startPulse();
				}
			} else if (state == 2) {
				if (!active)
					startPulse();
			} else if (state == 3) {
				resetState();
			}
			refreshState();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	/**
	 * Creates the overlay only once per attach, sized to fill a ConstraintLayout or FrameLayout
	 * parent. Other parent types get default layout params from addView.
	 */
	public void attachTo(ViewGroup parent) {
		try {
			if (circleView == null) {
				this.parent = parent;
				circleView = new CircleView(this.parent.getContext());
				circleView.setVisibility(View.INVISIBLE);
				circleView.setOnTouchListener(this);
				circleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View view, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						if (callback != null)
							callback.onLayoutChanged();
					}
				});
				if (parent instanceof ConstraintLayout) {
					ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					circleView.setLayoutParams(layoutParams);
				} else if (parent instanceof FrameLayout) {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					circleView.setLayoutParams(layoutParams);
				}
				this.parent.addView(circleView);
			}
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
	}

	public boolean isPttLocked() {
		return pttLocked;
	}

	/**
	 * Always returns true, even when an exception is logged. If already talking with a tooltip
	 * showing, a repeat press only fades the tooltip out.
	 */
	public boolean press(View anchor, boolean autoFinish, boolean immediate) {
		try {
			angle = -1;
			lastShownSeconds = 0;
			tapMode = autoFinish;
			if (!active) {
				beginPress(anchor, immediate);
				// Tap mode or a locked push-to-talk starts talking at once instead of waiting for
				// a drag to the ring.
				if (tapMode || pttLocked)
					startTalking();
			} else if (progress > 0) {
				startRelease(false);
			}
			return true;
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
		return true;
	}

	/**
	 * Expects coordinates in a box of side 2 * maxRadius centered on the anchor. ringSize is the
	 * distance past the anchor edge. For example, with maxRadius 50, a point at (50, 200) is 150
	 * from the center, giving a ringSize of 100.
	 */
	public void onMove(float x, float y) {
		try {
			angle = -1;
			float dx = x - maxRadius, dy = y - maxRadius;
			int distance = Math.round((float) Math.sqrt(dx * dx + dy * dy));
			int ringSize = (distance < maxRadius) ? 0 : ((int) (distance - maxRadius));
			boolean redraw = false;
			// A drag beyond the stroke width counts as movement and stops the first-pulse tooltip
			// from appearing on its own.
			if (ringSize > strokeWidth)
				moved = true;
			// The lock zone is checked only once the service has reported a press and the ring is
			// fully expanded. Pulling the finger back inside the ring enters the zone, and
			// pttLocked inverts that.
			if ((pressStartTime > 0) && (ringRadius >= baseRadius)) {
				boolean insideLock = (ringSize < ringRadius);
				if (pttLocked)
					insideLock = !insideLock;
				if (inLockZone != insideLock) {
					redraw = true;
					inLockZone = insideLock;
				}
			}
			if (!active && ((state == 1) || (state == 2))) {
				int newRingSize = (ringSize > ringRadius) ? ringRadius : ringSize;
				if (shrinkRadius != newRingSize) {
					redraw = true;
					shrinkRadius = newRingSize;
				}
				// Reaching the ring, with shrinkRadius at baseRadius, starts talking.
				if (shrinkRadius >= baseRadius) {
					startTalking();
					redraw = true;
				}
			}
			if (redraw)
				circleView.invalidate();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			callback.onInteraction();
			// Once talking in tap mode, touches are ignored until onRelease sets angle. Before
			// talking, touches on the overlay itself are swallowed.
			if (!active || (angle != -1) || !tapMode) {
				boolean fab = (v == circleView);
				if (fab && !active)
					return true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					if (!press(v, false, false))
						return false;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					float x = event.getAxisValue(MotionEvent.AXIS_X);
					float y = event.getAxisValue(MotionEvent.AXIS_Y);
					// Touches on the overlay are in its own coordinates, so they are shifted into
					// the anchor-centered box that onMove expects.
					if (fab) {
						x -= centerX - maxRadius;
						y -= centerY - maxRadius;
					}
					onMove(x, y);
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: {
					onRelease();
					break;
				}
				}
			}
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
		return true;
	}

	/**
	 * Records the release time for the ticker's stop countdown. If talking and in the lock zone,
	 * it keeps talking and only fades the tooltip; otherwise it finishes.
	 */
	public void onRelease() {
		try {
			angle = elapsedSeconds;
			lockTipShown = true;
			if (active && inLockZone) {
				if (progress > 0)
					startRelease(false);
			} else {
				finishTalk();
			}
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
	}

	public boolean isTapMode() {
		return tapMode;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isRunning() {
		return (state != 0);
	}

	/**
	 * hasEnded keeps a pulse from restarting the animation while one is still running.
	 */
	void startPulse() {
		if (isRunning() && hasEnded()) {
			state = 2;
			++pulseCount;
			setDuration(2500);
			circleView.startAnimation(this);
		}
	}

	/**
	 * An erase value of true fades the tooltip in through state 4, and false fades it out through
	 * state 5. Either way the pulse stops, so onAnimationEnd will not chain another one.
	 */
	void startRelease(boolean erase) {
		if (isRunning() && (state != 3)) {
			state = erase ? 4 : 5;
			setDuration(300);
			circleView.startAnimation(this);
		}
	}

	/**
	 * If the callback has no service, the overlay shrinks away instead. The vibration marks a drag
	 * reaching the ring, and tap mode skips it.
	 */
	void startTalking() {
		try {
			SttRecord talkService0 = callback.getTalkService();
			if (talkService0 != null) {
				talkService = talkService0;
				active = true;

				clearRingAnimation();
				if (progress > 0)
					startRelease(false);
				refreshState();
				
				if (!tapMode) {
	    			Vibrator vibrator = (Vibrator) (MyApp.getInstance()
	    					.getSystemService(Context.VIBRATOR_SERVICE));
	    			if (vibrator != null)
	    				vibrator.vibrate(40);
	    		}
			} else
				finishTalk();
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	void beginPress(View anchor, boolean immediate) {
		try {
			// Ignored while an animation cycle is still running, so a second press during a shrink
			// does nothing.
			if (isRunning() || (circleView == null))
				return;
			callback.onPressStart();
			callback.onInteraction();
			Resources res = parent.getResources();

			baseRadius = MyApp.dpToPx(res, 100);
			strokeWidth = MyApp.dpToPx(res, 2);

			state = 1;
			this.anchorView = anchor;
			active = false;
			setDuration(150);
			int[] location = new int[2];
			anchor.getLocationInWindow(location);
			callback.setAnchorLocation(location);
			padding.left = anchor.getPaddingLeft();
			padding.top = anchor.getPaddingTop();
			padding.right = anchor.getPaddingRight();
			padding.bottom = anchor.getPaddingBottom();
			// The anchor is treated as a circle of half its larger side, centered on its window
			// position, so the overlay assumes it shares the anchor's window origin.
			maxRadius = Math.max(anchor.getWidth(), anchor.getHeight()) / 2;
			centerX = location[0] + (anchor.getWidth() / 2);
			centerY = location[1] + (anchor.getHeight() / 2);

			ringRadius = strokeWidth;
			fromRadius = ringRadius;
			toRadius = baseRadius;
			alpha = 0;
			fromAlpha = alpha;
			toAlpha = 255;
			dimAlpha = 0;
			fromDim = dimAlpha;
			// The expand takes 150 ms, growing the ring to baseRadius, fading it in fully, and
			// dimming the screen to alpha 80.
			toDim = 80;

			circleView.setVisibility(View.VISIBLE);
			circleView.updateBounds();
			updateRingColors();
			if (immediate)
				applyTransformation(1.0f, null);
			else
				circleView.startAnimation(this);
			circleView.setKeepScreenOn(true);
			handler.postDelayed(ticker, 500);
		} catch (Exception e) {
			MyApp.logError(TAG, e);
		}
	}

	/**
	 * Reverses the expand from whatever values are current, so a half-expanded ring shrinks from
	 * where it is. The state 3 guard keeps a repeat call from restarting the shrink.
	 */
	public void finishTalk() {
		try {
			if (isRunning() && (state != 3)) {
				state = 3;
				setDuration(150);
				clearRingAnimation();
				callback.setRecording(false);
				if (active && (talkService != null))
					try {
						talkService.isEnabled(2);
					} catch (Exception e) {
						MyApp.logError(TAG, e);
					}
				fromRadius = ringRadius;
				toRadius = strokeWidth;
				fromAlpha = alpha;
				toAlpha = 0;
				fromDim = dimAlpha;
				toDim = 0;
				circleView.startAnimation(this);
			}
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
	}

	/**
	 * The early return makes repeat calls harmless. tapMode, pttLocked and the geometry fields
	 * keep their values until the next press.
	 */
	void resetState() {
		try {
			if (state == 0)
				return;
			if (circleView != null) {
				circleView.setKeepScreenOn(false);
				circleView.setVisibility(View.INVISIBLE);
			}
			anchorView = null;
			state = 0;
			active = false;
			moved = false;
			inLockZone = false;
			talkService = null;
			elapsedSeconds = 0;
			timeText = "";
			progress = 0f;
			lockTipShown = false;
			pulseCount = 0;
			pressStartTime = 0;
			angle = -1;
			callback.onTalkReset();
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
	}
	
	/**
	 * Clears only a running pulse. Other animations, such as a tooltip fade, keep running.
	 */
	void clearRingAnimation() {
		if (state == 2)
			circleView.clearAnimation();
		innerArrowColor = 0;
		circleView.invalidate();
	}

	/**
	 * Stops any active talk before removing the overlay, so a later attachTo builds a new view.
	 */
	public void detachView() {
		try {
			if (circleView != null) {
				if (isRunning())
					stopTalking();
				parent.removeView(circleView);
				circleView = null;
			}
		} catch (Throwable e) {
			MyApp.logError(TAG, e);
		}
	}

	void updateRingColors() {
		final int iconColor = parent.getResources().getColor(
				(pressStartTime > 0) ? R.color.colorCircleRec
						: R.color.colorCircle);
		ringColor = iconColor;
		// Adding 0x40000000 changes only the top byte of the color int, its alpha, and leaves the
		// RGB bytes unchanged.
		fillColor = iconColor + 0x40000000;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setPttLocked(boolean pttLocked) {
		this.pttLocked = pttLocked;
	}
}
